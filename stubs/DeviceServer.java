// Stand-in for the app's server, which can't be had here: a small working replacement of its
// GET /api/device, the only call the app makes of it. Not the real server.
// Start: java stubs/DeviceServer.java <port> <known device id>...
// HTTPS instead of HTTP: java -Dkeystore=<file> -Dkeystore.password=<password> stubs/DeviceServer.java ...
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/DeviceServer.java <port> <known device id>...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        List<String> knownIds = Arrays.asList(args).subList(1, args.length);
        String keystore = System.getProperty("keystore");
        InetSocketAddress address = new InetSocketAddress(port);
        HttpServer server;
        if (keystore != null) {
            char[] password = System.getProperty("keystore.password", "").toCharArray();
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/api/device", exchange -> {
            String deviceId = exchange.getRequestHeaders().getFirst("DeviceId");
            int status = knownIds.contains(deviceId) ? 200 : 403;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " DeviceId=" + deviceId + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println((keystore != null ? "https" : "http") + " device server on port " + port
                + ", known ids: " + knownIds);
    }
}
