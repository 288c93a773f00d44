package com.evvonex.im.client.pool;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 文件名: ConnectionPoolTest<br>
 * 功能：连接池测试，连接到本测试在127.0.0.1上打开的端口<br>
 */

public class ConnectionPoolTest {
    private ServerSocket server;
    private Thread acceptor;
    /**
     * Guarded by its own monitor because the acceptor thread adds sockets while the test thread
     * counts them.
     */
    private final List<Socket> accepted = new ArrayList<Socket>();
    private ConnectionPool pool;

    @Before
    public void setUp() throws Exception {
        listen(0);
        pool = new ConnectionPool(new ConnectionParam("127.0.0.1", server.getLocalPort()));
    }

    /** Opens the test's server on the port, 0 for a free one, and accepts in the background. */
    private void listen(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            try {
                // The loop ends only when accept throws, which closing the server socket causes.
                while (true) {
                    Socket socket = server.accept();
                    synchronized (accepted) {
                        accepted.add(socket);
                    }
                }
            } catch (Exception e) {
                // server closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Closes the test's server, and waits until its accepting thread no longer holds the port open. */
    private void stopListening() throws Exception {
        server.close();
        acceptor.join();
    }

    /** Number of connections the server has accepted, once the backlog is drained. */
    private int acceptedCount() throws InterruptedException {
        Thread.sleep(200);
        synchronized (accepted) {
            return accepted.size();
        }
    }

    @Test(timeout = 10000)
    public void growsToMaximumThenWaitsForReturn() throws Exception {
        ConnectionParam param = pool.getParam();
        pool.createPool();
        // createPool must open exactly the minimum, 2 sockets by default.
        assertEquals(param.getMinConnectNum(), acceptedCount());

        Set<TTransport> handedOut = new HashSet<TTransport>();
        // minConnectNum + 1 borrows, 3 by default, exceed the initial sockets, so the pool must
        // grow once: 2 + 2 = 4 accepted.
        for (int i = 0; i <= param.getMinConnectNum(); i++) {
            TTransport transport = pool.getConnection();
            assertTrue(transport.isOpen());
            handedOut.add(transport);
        }
        assertEquals(param.getMinConnectNum() + param.getIncrementalConnectionNum(), acceptedCount());

        // Set.add returning true proves each borrow is a distinct transport until maxConnectNum,
        // 10, are lent; growth must stop there.
        while (handedOut.size() < param.getMaxConnectNum()) {
            assertTrue(handedOut.add(pool.getConnection()));
        }
        assertEquals(param.getMaxConnectNum(), acceptedCount());

        final TTransport freed = handedOut.iterator().next();
        // With all ten lent, getConnection must block until this thread returns one after 500 ms,
        // then hand out that same transport without opening a new socket.
        Thread returner = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            pool.returnConnection(freed);
        });
        long start = System.currentTimeMillis();
        returner.start();
        assertSame(freed, pool.getConnection());
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertEquals(param.getMaxConnectNum(), acceptedCount());
    }

    @Test
    public void closedIdleTransportIsReplaced() throws Exception {
        pool.createPool();
        TTransport first = pool.getConnection();
        pool.returnConnection(first);
        // Closing the transport after returning it leaves an idle entry that is no longer open.
        first.close();

        TTransport next = pool.getConnection();
        // The pool must replace the closed entry with a fresh open transport, opening exactly one
        // more socket: 2 + 1 = 3.
        assertNotSame(first, next);
        assertTrue(next.isOpen());
        assertEquals(pool.getParam().getMinConnectNum() + 1, acceptedCount());
    }

    @Test(timeout = 10000)
    public void entryWhoseReopenFailsIsUsedAgainLater() throws Exception {
        pool.createPool();
        TTransport first = pool.getConnection();
        pool.returnConnection(first);
        first.close();
        // With the idle entry closed and the server down, reopening fails and getConnection must
        // throw TTransportException.
        stopListening();
        try {
            pool.getConnection();
            fail("expected TTransportException");
        } catch (TTransportException e) {
            // the server is down
        }

        // Restarting on the same port and borrowing maxConnectNum times requires every one of the
        // ten entries to yield an open transport, including the one whose reopen failed.
        listen(pool.getParam().getPort());
        for (int i = 0; i < pool.getParam().getMaxConnectNum(); i++) {
            assertTrue(pool.getConnection().isOpen());
        }
    }

    @Test(timeout = 4000)
    public void closeWaitsOnlyUntilBorrowedConnectionIsReturned() throws Exception {
        pool.createPool();
        TTransport borrowed = pool.getConnection();
        // closeConnectionPool runs on its own thread because it blocks while a connection is
        // borrowed; the borrowed transport must stay open until returned, then be closed.
        Thread closer = new Thread(() -> {
            try {
                pool.closeConnectionPool();
            } catch (Exception e) {
                // interrupted
            }
        });
        closer.start();
        Thread.sleep(500);
        assertTrue(borrowed.isOpen());
        pool.returnConnection(borrowed);
        closer.join();
        assertFalse(borrowed.isOpen());
    }

    @Test
    public void closedPoolHandsOutNothing() throws Exception {
        pool.createPool();
        // After close the pool reports no connections and getConnection returns null instead of
        // throwing.
        assertTrue(pool.isHaveConnections());
        pool.closeConnectionPool();
        assertFalse(pool.isHaveConnections());
        assertNull(pool.getConnection());
    }

    @Test(expected = TTransportException.class)
    public void createPoolWithNothingListeningThrows() throws Exception {
        // With nothing listening, createPool must fail with TTransportException.
        stopListening();
        pool.createPool();
    }
}
