package com.evvonex.im.client;

import static org.junit.Assert.*;

import com.evvonex.im.client.pool.ClientHandler;
import com.evvonex.im.service.ConfigException;
import com.evvonex.im.service.ConfigService;
import com.evvonex.im.utils.PropertiesUtil;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Test;

/**
 * 文件名: ClientCallTest<br>
 * 功能：通过客户端句柄调用本测试在127.0.0.1上启动的ConfigService<br>
 */

public class ClientCallTest {
    /**
     * Each test must call startServer first, because tearDown stops this server unconditionally.
     */
    private TThreadPoolServer server;
    /** The raw transports the server has accepted, so a test can close the server's side. */
    private final List<TTransport> accepted = new CopyOnWriteArrayList<TTransport>();

    /** Starts a framed ConfigService holding greeting=hello and lang=zh; port 0 picks a free one. */
    private int startServer(int port) throws Exception {
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
        ConfigService.Iface handler = key -> {
            if ("greeting".equals(key)) {
                return "hello";
            } else if ("lang".equals(key)) {
                return "zh";
            }
            throw new ConfigException("no config for key " + key);
        };
        // The factory wraps each accepted socket in framed transport to match the client,
        // recording the raw socket first so a test can later close it from the server side.
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket)
                .transportFactory(new TFramedTransport.Factory() {
                    @Override
                    public TTransport getTransport(TTransport base) {
                        accepted.add(base);
                        return super.getTransport(base);
                    }
                })
                .processor(new ConfigService.Processor<ConfigService.Iface>(handler)));
        // serve() blocks, so it runs on a daemon thread that cannot keep the JVM alive after the
        // tests finish.
        Thread serving = new Thread(server::serve);
        serving.setDaemon(true);
        serving.start();
        return serverSocket.getServerSocket().getLocalPort();
    }

    /** A client with a list parameter, as generated code has one; a null key fails unchecked, as writing it would. */
    public static class ListClient extends ConfigService.Client {
        public ListClient(TProtocol protocol) {
            super(protocol);
        }

        /**
         * Makes one remote getConfig per key in list order and concatenates the results, so
         * [greeting, lang] gives hello + zh = hellozh; a null key makes key.trim() throw
         * NullPointerException.
         */
        public String getConfigs(List<String> keys) throws TException {
            String values = "";
            for (String key : keys) {
                values += getConfig(key.trim());
            }
            return values;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configServerAnswersAndDeclaredExceptionComesThroughByType() throws Exception {
        // The server listens on config.port, where the test expects the handler from
        // ConfigServerUtil to reach it.
        startServer(PropertiesUtil.getConfigPort());
        ClientHandler handler = ConfigServerUtil.getConfigServiceClient();
        assertEquals("hello", handler.invokeHandler("getConfig", new Object[]{"greeting"}));
        assertEquals("zh", handler.invokeHandler("getConfig", new Object[]{"lang"}));
        try {
            handler.invokeHandler("getConfig", new Object[]{"missing"});
            fail("expected ConfigException");
        } catch (ConfigException e) {
            assertEquals("no config for key missing", e.getMessage());
        }
        // A call after the declared failure must still succeed.
        assertEquals("hello", handler.invokeHandler("getConfig", new Object[]{"greeting"}));
    }

    @Test
    public void handlerIsCachedPerAddressUntilItsPoolIsClosed() throws Exception {
        int port = startServer(0);
        ClientHandler handler = ServerUtil.getServiceClient(ConfigService.Client.class, "127.0.0.1", port);
        // The same client class and address must return the identical handler instance.
        assertSame(handler, ServerUtil.getServiceClient(ConfigService.Client.class, "127.0.0.1", port));

        // Closing the handler's pool makes the next lookup build a new handler, and that handler
        // must still work.
        handler.getPool().closeConnectionPool();
        ClientHandler rebuilt = ServerUtil.getServiceClient(ConfigService.Client.class, "127.0.0.1", port);
        assertNotSame(handler, rebuilt);
        assertEquals("zh", rebuilt.invokeHandler("getConfig", new Object[]{"lang"}));
    }

    @Test(timeout = 10000)
    public void failedCallsThrowAndFreeTheirConnections() throws Exception {
        int port = startServer(0);
        ClientHandler handler = ServerUtil.getServiceClient(ConfigService.Client.class, "127.0.0.1", port);
        // Loops maxConnectNum + 1 times, 11 with the default of 10, so if each failed call kept
        // its connection the last attempt would find the pool exhausted; the timeout turns such a
        // hang into a failure.
        for (int i = 0; i <= handler.getPool().getParam().getMaxConnectNum(); i++) {
            try {
                // ConfigService.Client has no getConfigs method, so the handler's exception must
                // carry a NoSuchMethodException as its cause.
                handler.invokeHandler("getConfigs", new Object[]{"greeting"});
                fail("expected an exception");
            } catch (Exception e) {
                assertTrue(e.getCause() instanceof NoSuchMethodException);
            }
        }
        // A normal call after all the failures must still get a connection.
        assertEquals("hello", handler.invokeHandler("getConfig", new Object[]{"greeting"}));
    }

    @Test
    public void listArgumentIsPassedAndUncheckedFailureIsThrown() throws Exception {
        int port = startServer(0);
        ClientHandler handler = ServerUtil.getServiceClient(ListClient.class, "127.0.0.1", port);
        // The list travels as one argument and reaches ListClient.getConfigs.
        assertEquals("hellozh", handler.invokeHandler("getConfigs", new Object[]{Arrays.asList("greeting", "lang")}));
        try {
            handler.invokeHandler("getConfigs", new Object[]{Arrays.asList("greeting", null)});
            fail("expected an exception");
        } catch (Exception e) {
            // The NullPointerException from trim is expected two cause levels down in the thrown
            // exception.
            assertTrue(e.getCause().getCause() instanceof NullPointerException);
        }
    }

    @Test(timeout = 20000)
    public void callReconnectsOnceAfterServerDropsConnections() throws Exception {
        int port = startServer(0);
        ClientHandler handler = ServerUtil.getServiceClient(ConfigService.Client.class, "127.0.0.1", port);
        assertEquals("hello", handler.invokeHandler("getConfig", new Object[]{"greeting"}));
        // Closing the server side of every accepted socket leaves the client's pooled connections
        // dead without the client knowing.
        for (TTransport transport : accepted) {
            transport.close();
        }
        long start = System.currentTimeMillis();
        assertEquals("zh", handler.invokeHandler("getConfig", new Object[]{"lang"}));
        // The bound keeps the call under the pool's default 5000 ms socket timeout, so the dead
        // connection must be detected and replaced rather than waited on.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
