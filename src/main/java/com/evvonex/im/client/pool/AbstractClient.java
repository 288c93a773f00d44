/*
 * Caches one ClientHandler per address in a static map. When the entry is missing, has no pool, or
 * its pool is empty or closed, it builds a new handler with a fresh connection pool.
 */
package com.evvonex.im.client.pool;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件名: AbstractClient<br>
 * 功能：抽象Client相关操作<br>
 */

public abstract class AbstractClient {
    /**
     * The key holds only the IP and port, so client classes at one address share an entry, and the
     * stored handler keeps whichever class built it.
     */
    private static ConcurrentHashMap<String, ClientHandler> clientMap = new ConcurrentHashMap<String, ClientHandler>();

    /**
     * 功能：获取客户端处理类
     * @throws Exception
     */
    public static ClientHandler getClientHandler(Class objectClass, String ip, int port) throws Exception {
        ClientHandler client = null;
        // The lock is the client class, so two different classes asking for the same address do
        // not block each other.
        synchronized (objectClass) {
            client = clientMap.get(constructPoolKey(ip, port));
            if (client == null || client.getPool() == null || !client.getPool().isHaveConnections()) {
                ConnectionPool pool = null;
                try {
                    client = new ClientHandler();
                    pool = new ConnectionPool(new ConnectionParam(ip, port));
                    pool.createPool();
                    client.setObjectClass(objectClass);
                    client.setPool(pool);
                    // The entry is replaced only after createPool succeeds. After a failure the
                    // old entry stays in the map.
                    clientMap.put(constructPoolKey(ip, port), client);
                } catch (Exception e) {
                    // Closes the connections opened before the failure.
                    if (pool != null) {
                        pool.closeConnectionPool();
                    }
                    throw e;
                }
            }
        }
        return client;
    }

    private static String constructPoolKey(String ip, int port) {
        return new StringBuffer().append(ip).append("-").append(port).toString();
    }

}
