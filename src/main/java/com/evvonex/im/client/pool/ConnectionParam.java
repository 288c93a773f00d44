/*
 * Holds one pool's server address and sizing: the host and port from the constructor plus fixed
 * defaults of two initial connections, growth by two and a ceiling of ten, with no setters to
 * change them.
 */
package com.evvonex.im.client.pool;

/**
 * 文件名: ConnectionParam<br>
 * 功能：连接池参数<br>
 */

public class ConnectionParam {
    private String ip;
    private int port;
    private int minConnectNum = 2;
    /**
     * One borrow past the minimum makes the pool open this many more; the pool tests expect 2 + 2
     * = 4 sockets at that point.
     */
    private int incrementalConnectionNum = 2;
    private int maxConnectNum = 10;
    /**
     * Socket timeout in milliseconds.
     */
    private int timeout = 5000;

    public ConnectionParam(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getMinConnectNum() {
        return minConnectNum;
    }

    public int getIncrementalConnectionNum() {
        return incrementalConnectionNum;
    }

    public int getMaxConnectNum() {
        return maxConnectNum;
    }

    public int getTimeout() {
        return timeout;
    }
}
