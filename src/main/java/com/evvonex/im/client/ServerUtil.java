/*
 * Passes any Thrift client class and address unchanged to the AbstractClient handler cache, which
 * returns a cached handler or a newly pooled one.
 */
package com.evvonex.im.client;

import com.evvonex.im.client.pool.AbstractClient;
import com.evvonex.im.client.pool.ClientHandler;

/**
 * 文件名: ServerUtil<br>
 * 功能： 获取服务器客户端句柄<br>
 */

public class ServerUtil extends AbstractClient {

    /**
     * 功能: 获取指定服务器的客户端句柄
     */
    public static ClientHandler getServiceClient(Class clientClass, String ip, int port) throws Exception {
        return getClientHandler(clientClass, ip, port);
    }
}
