package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins of StandIns on this machine (not a real service): every HOSTS handler on
 * 127.0.0.1:443 (HTTPS, with the key pair the build makes, see scripts/stub_certificate.py) and on
 * 127.0.0.1:80 (HTTP), chosen by the request's Host header; each PORTS handler as HTTP on its port.
 * Also the small HTTP and JSON helpers that the stand-ins share.
 */
public final class StubServers {

    /** A JVM-wide mark, the time the stand-ins started: Robolectric loads this class again in each of its sandboxes. */
    private static final String STARTED = "stubs.started";

    private StubServers() {
    }

    /** Starts every stand-in once per JVM; later calls do nothing. */
    public static void startAll() {
        synchronized (System.class) {
            if (System.getProperty(STARTED) == null) {
                long time = System.currentTimeMillis();
                start();
                System.setProperty(STARTED, String.valueOf(time));
            }
        }
    }

    private static void start() {
        try {
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", StubServers::byHost);
                server.setExecutor(executor);
                server.start();
            }
            for (Map.Entry<Integer, HttpHandler> entry : StandIns.PORTS.entrySet()) {
                HttpServer server = HttpServer.create(new InetSocketAddress(loopback, entry.getKey()), 0);
                server.createContext("/", entry.getValue());
                server.setExecutor(executor);
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static void byHost(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        // A key may name a host and a path prefix ("host/path"), where several stand-ins share a host:
        // the longest matching key answers.
        String key = host.toLowerCase() + exchange.getRequestURI().getPath();
        HttpHandler handler = null;
        while (handler == null && !key.isEmpty()) {
            handler = StandIns.HOSTS.get(key);
            key = key.substring(0, Math.max(key.lastIndexOf('/'), 0));
        }
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            handler.handle(exchange);
        }
    }

    /** The key pair lies beside the truststore that the JVM is given (-Djavax.net.ssl.trustStore). */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        File keyFile = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "key.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The request's query string as a map, its values URL-decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                map.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** "lat,lng" (more may follow) as two numbers, or null. */
    public static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON string literal. */
    public static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\');
            }
            json.append(c);
        }
        return json.append('"').toString();
    }

    /** Answers JSON with the status code and closes the exchange. */
    public static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json);
    }

    /** Answers the body as the content type (in UTF-8) with the status code and closes the exchange. */
    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
