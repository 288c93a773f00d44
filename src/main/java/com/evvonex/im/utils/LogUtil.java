/*
 * Static wrappers over java.util.logging that log under a logger named by the tag: d at FINE with
 * a throwable, i at INFO, e at SEVERE.
 */
package com.evvonex.im.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 文件名: LogUtil<br>
 * 功能：日志输出工具类<br>
 */

public class LogUtil {

    public static void d(String tag, String msg, Throwable t) {
        Logger.getLogger(tag).log(Level.FINE, msg, t);
    }

    public static void i(String tag, String msg) {
        Logger.getLogger(tag).info(msg);
    }

    public static void e(String tag, String msg) {
        Logger.getLogger(tag).severe(msg);
    }
}
