// Stand-in for the app's backend, https://backend.example/server, which can't be had here: an HTTPS server
// on 127.0.0.1:443 that holds users and editions in memory and answers the calls EnterAppActivity makes.
// Its key comes from javax.net.ssl.keyStore (the build makes it); the test JVM maps backend.example to
// this machine through its hosts file (see pom.xml).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> maxEditions = new ConcurrentHashMap<>();
    /** The session ids that login2 has issued, oldest first. */
    public final List<String> sessions = new CopyOnWriteArrayList<>();
    /** The running server; a test may take a context away to make that call fail. */
    public HttpsServer server;

    public BackendStub user(String name, String password) {
        passwords.put(name, password);
        return this;
    }

    public BackendStub edition(String type, int number) {
        maxEditions.merge(type, number, Math::max);
        return this;
    }

    public BackendStub start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] keyPassword = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, keyPassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, keyPassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/server/Edition/selectMaxEditionNumber", exchange -> {
            Integer number = maxEditions.get(query(exchange).get("editionType"));
            answer(exchange, 200, "{\"maxEdition\":" + (number == null ? "null" : "{\"editionnumber\":\"" + number + "\"}") + "}");
        });
        server.createContext("/server/checkUser/", exchange -> {
            String name = query(exchange).get("username");
            answer(exchange, 200, "{\"username\":\"" + (passwords.containsKey(name) ? name : "chine") + "\"}");
        });
        server.createContext("/server/login2", exchange -> {
            Map<String, String> query = query(exchange);
            String password = passwords.get(query.get("UserName"));
            if (password == null || !password.equals(query.get("PassWord"))) {
                answer(exchange, 403, "");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            answer(exchange, 200, session);
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
