/*
 * Stand-in for the config server, another program that cannot be had here. It serves ConfigService
 * over framed transport on the port of its first argument, with the values of the key=value
 * arguments that follow; getConfig throws ConfigException for a key it does not hold.
 *
 *     java -cp "target/classes:$(cat target/classpath.txt)" stubs/ConfigServer.java 9090 greeting=hello lang=zh
 */

import com.evvonex.im.service.ConfigException;
import com.evvonex.im.service.ConfigService;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

public class ConfigServer {

    public static void main(String[] args) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            values.put(pair[0], pair[1]);
        }
        ConfigService.Iface handler = key -> {
            if (!values.containsKey(key)) {
                throw new ConfigException("no config for key " + key);
            }
            return values.get(key);
        };
        TServerSocket serverSocket = new TServerSocket(Integer.parseInt(args[0]));
        // A thread pool server, because the client's pool keeps several connections open at once.
        new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket)
                .transportFactory(new TFramedTransport.Factory())
                .processor(new ConfigService.Processor<ConfigService.Iface>(handler))).serve();
    }
}
