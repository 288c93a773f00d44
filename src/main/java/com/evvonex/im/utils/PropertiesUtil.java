/*
 * Loads config.properties from the classpath once, when the class is first used, and serves the
 * config server's address from it; an IOException while reading is only logged, so later lookups
 * see whatever was loaded.
 */
package com.evvonex.im.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 文件名: PropertiesUtil<br>
 * 功能：读取classpath上的config.properties<br>
 */

public class PropertiesUtil {
    private static final String tag = PropertiesUtil.class.getName();
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            LogUtil.e(tag, " 读取config.properties失败！ " + e.getMessage());
        }
    }

    /**
     * 功能：配置服务器IP
     */
    public static String getConfigIP() {
        // Returns null when config.ip is absent.
        return properties.getProperty("config.ip");
    }

    /**
     * 功能：配置服务器端口
     */
    public static int getConfigPort() {
        // A missing or non-numeric config.port makes Integer.parseInt throw NumberFormatException
        // on every call.
        return Integer.parseInt(properties.getProperty("config.port"));
    }
}
