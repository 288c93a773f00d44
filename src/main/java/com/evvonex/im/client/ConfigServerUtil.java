/*
 * Returns the pooled handler for ConfigService.Client at the IP and port read through
 * PropertiesUtil. It reuses the AbstractClient cache entry for that address while its pool still
 * holds connections.
 */
package com.evvonex.im.client;

import com.evvonex.im.client.pool.AbstractClient;
import com.evvonex.im.client.pool.ClientHandler;
import com.evvonex.im.service.ConfigService;
import com.evvonex.im.utils.PropertiesUtil;

/**
 * 文件名: ConfigServerUtil<br>
 * 功能： 获取配置服务器客户端句柄<br>
 */

public class ConfigServerUtil extends AbstractClient {

    /**
     * 功能: 获取配置服务器客户端句柄
     */
    public static ClientHandler getConfigServiceClient() throws Exception {
        String ip = PropertiesUtil.getConfigIP();
        int port = PropertiesUtil.getConfigPort();
        return getClientHandler(ConfigService.Client.class, ip, port);
    }
}
