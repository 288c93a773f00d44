/*
 * The library's example: prints the config server's value for each key given as an argument.
 *
 *     java -cp "target/classes:$(cat target/classpath.txt)" example/ConfigExample.java greeting lang missing
 */

import com.evvonex.im.client.ConfigServerUtil;
import com.evvonex.im.client.pool.ClientHandler;

public class ConfigExample {

    public static void main(String[] args) throws Exception {
        ClientHandler handler = ConfigServerUtil.getConfigServiceClient();
        for (String key : args) {
            try {
                System.out.println(key + " = " + handler.invokeHandler("getConfig", new Object[]{key}));
            } catch (Exception e) {
                System.out.println(key + ": " + e);
            }
        }
    }
}
