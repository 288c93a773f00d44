/*
 * Holds a Vector of TransportConnection entries, each a framed Thrift socket transport with a busy
 * flag. createPool opens the minimum count. getConnection marks the first free entry busy, grows
 * the pool by the increment up to the maximum, or waits. returnConnection clears the flag by
 * matching the transport's identity. closeConnectionPool closes every entry and sets the vector to
 * null so createPool can run again. createPool, getConnection and closeConnectionPool share the
 * instance lock; returnConnection and isHaveConnections do not take it.
 */
package com.evvonex.im.client.pool;

import com.evvonex.im.utils.LogUtil;

import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 文件名: ConnectionPool<br>
 * 功能：网络连接池处理类<br>
 */

public class ConnectionPool {
    private static final String tag = ConnectionPool.class.getName();
    private ConnectionParam param;
    /**
     * Null means the pool is not created or has been closed. createPool, getConnection and
     * isHaveConnections all test this.
     */
    private Vector connections = null;

    public void setParam(ConnectionParam param) {
        this.param = param;
    }

    public ConnectionParam getParam() {
        return param;
    }

    public ConnectionPool(ConnectionParam param) {
        this.param = param;
    }

    // 连接池初始化
    public synchronized void createPool() throws Exception {
        // A pool is built only once until closeConnectionPool sets the vector back to null, which
        // is the sequence invokeHandler uses to rebuild.
        if (connections != null) { // 如果已经创建，则返回。
            return;
        }
        // The vector is assigned before any socket opens, so after a failed open the entries
        // already opened stay and closeConnectionPool can close them.
        connections = new Vector();
        createConnections(param.getMinConnectNum()); // 创建最小连接
        LogUtil.i(tag, "IP=" + param.getIp() + ",PORT=" + param.getPort() + ", transport连接池创建成功！ ");
    }

    private void createConnections(int numConnections) throws Exception {
        for (int x = 0; x < numConnections; x++) {
            // 判断是否超过最大连接数
            if (param.getMaxConnectNum() > 0 && connections.size() >= param.getMaxConnectNum()) {
                break;
            }
            try {
                // The first failed open stops the loop and the exception is rethrown. Entries
                // added earlier are kept.
                connections.addElement(new TransportConnection(newConnection()));
            } catch (TTransportException e) {
                LogUtil.e(tag, " 创建transport连接失败！ " + e.getMessage());
                throw e;
            } catch (SocketException e) {
                LogUtil.e(tag, " 创建transport连接失败！ " + e.getMessage());
                throw e;
            }
        }
    }

    private TTransport newConnection() throws TTransportException, SocketException {
        TSocket socket = new TSocket(param.getIp(), param.getPort());
        socket.getSocket().setKeepAlive(true);
        socket.getSocket().setTcpNoDelay(true);
        socket.getSocket().setSoLinger (false, 0); 
        // The configured timeout applies to socket reads and to the connect done by open below.
        socket.setTimeout(param.getTimeout());
        TTransport transport = new TFramedTransport(socket);
        transport.open();
        LogUtil.i(tag, " transport连接己创建 ......");
        return transport;
    }

    /**
     * 功能：从连接池中获取可用的连接
     */
    public synchronized TTransport getConnection() throws Exception {
        if (connections == null) {
            return null;
        }
        TTransport conn = getFreeConnection(); // 获得一个可用的连接
        // Waits in 250 ms steps with no limit while holding the pool lock. A slot is freed by
        // returnConnection, which is not synchronized, or here when its reopening fails.
        while (conn == null) {// 没有可用连接时
            Thread.sleep(250);
            conn = getFreeConnection(); // 重新再试，直到获得可用的连接
        }
        return conn;// 返回获得的可用的连接
    }
    /**
     * 功能：从List中获取一个空闲连接，如果不存在空闲连接则 新建少量连接, 并设置连接为busy状态 返回的空闲连接
     */
    private TTransport getFreeConnection() throws Exception {
        // 获得一个可用的连接
        TTransport conn = findFreeConnection();
        // When every entry is busy the pool grows by the increment. At the maximum nothing is
        // added, null is returned, and getConnection keeps waiting.
        if (conn == null) {// 如果现在没有可连接,再创建一些连接
            createConnections(param.getIncrementalConnectionNum());
            conn = findFreeConnection();// 重新再试
            if (conn == null) {// 如果创建连接后仍获得不到可用的连接，则返回null
               return null;
            }
        }
        return conn;
    }

    /**
     * 功能：从List中获取连接，并设置连接为busy状态
     */
    private TTransport findFreeConnection() throws Exception {
        TTransport conn = null;
        TransportConnection pConn = null;
        // Entries are scanned in vector order, and the first one not busy is taken.
        Enumeration enumerate = connections.elements();
        while (enumerate.hasMoreElements()) {
            pConn = (TransportConnection) enumerate.nextElement();
            if (!pConn.isBusy()) { // 如果此连接不忙，则获取该连接
                conn = pConn.getTransport();
                pConn.setBusy(true);
                // A closed transport is replaced in place. If reopening fails, the entry is freed
                // again and null is returned, so a later call tries to reopen it.
                if (!testConnection(conn) ) {
                    try {
                        conn = newConnection(); // 重新建立一个新的连接
                    } catch (Exception e) {
                        LogUtil.e(tag, " 创建transport连接失败！ " + e.getMessage());
                        pConn.setBusy(false);
                        return null;
                    }
                    pConn.setTransport(conn);
                }
                break; // 跳出循环
            }
        }
        return conn; // 返回获得的可用的连接
    }

    private boolean testConnection(TTransport conn) {
        // Only the local open state is checked, with no data exchanged with the server.
        if (conn != null && conn.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * 功能：归还一个连接,使得此连接为空闲状态
     */
    public void returnConnection(TTransport conn) {
        // Read once, as closeConnectionPool may set the field to null meanwhile.
        Vector connections = this.connections;
        if (connections == null) {
            LogUtil.i(tag, " 连接池不存在，无法返回此连接到连接池中 !");
            return;
        }
        TransportConnection pConn = null;
        Enumeration enumerate = connections.elements();
        while (enumerate.hasMoreElements()) {
            pConn = (TransportConnection) enumerate.nextElement();
            // Entries are matched by identity, so a transport from an entry that is no longer in
            // the vector, for example after a rebuild, matches nothing and is ignored.
            if (conn == pConn.getTransport()) {
                pConn.setBusy(false);
                break;
            }
        }
    }

    /**
     * 功能：关闭连接池中所有连接
     */
    public synchronized void closeConnectionPool() throws Exception {
        if (connections == null) {
            LogUtil.i(tag, "连接池不存在，无法关闭 !");
            return;
        }
        TransportConnection pConn = null;
        // 遍历副本，避免删除元素时跳过后续连接
        Enumeration enumerate = new Vector(connections).elements();
        while (enumerate.hasMoreElements()) {
            pConn = (TransportConnection) enumerate.nextElement();
            // A busy connection is closed once it has been returned.
            while (pConn.isBusy()) {
                Thread.sleep(250);
            }
            closeConnection(pConn.getTransport());
            connections.removeElement(pConn);
        }
        // A null vector makes isHaveConnections false, so AbstractClient builds a new handler, and
        // it lets createPool run again.
        connections = null;
    }

    /**
     * 功能：是否存在连接池
     */
    public boolean isHaveConnections() {
        // An empty vector also counts as no pool. With a minimum of zero, AbstractClient therefore
        // rebuilds the handler on every request until an entry exists.
        if (connections == null || connections.isEmpty()) {
            return false;
        }
        return true;
    }

    // 关闭一个连接。
    private void closeConnection(TTransport conn) {
        try {
            // A close error is only logged, so closeConnectionPool goes on with the remaining
            // entries.
            conn.close();
        } catch (Exception e) {
            LogUtil.e(tag, " 关闭transport连接出错： " + e.getMessage());
        }
    }
}
