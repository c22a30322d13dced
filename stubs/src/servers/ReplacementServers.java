package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Replacement, in stubs/, for the outside servers that the app calls, served over HTTPS on
 * 127.0.0.1 with the key store that the JVM's javax.net.ssl.keyStore names. The hosts file in
 * stubs/ maps the servers' names here, so the app's URLs stay as they are.
 * - www.speed-files.example: POST /speed-test/test_64kb.zip, test_8mb.zip and test_80mb.zip answer
 *   that many bytes; POST /speed-test/Upload_test.php reads the whole body. rateLimit, when above
 *   0, caps the downloads in bytes per second.
 * - www.vendor-lookup.example: GET /vendors/Get_device_name.php?mac=... answers the vendor of the
 *   MAC's first three octets from stubs/vendors.txt, or 404 for an unknown one.
 * - vendor.example: ad icons under /platform/sails-server/assets/images/icon-hq/ and icon-lq/ (one
 *   placeholder PNG, stubs/icon.png: the ad service is not rebuilt), and, on port 1337, POST
 *   /putAnalytics, whose form parameters are printed and kept.
 * Every request is kept in log as "METHOD path bytes", with the form for analytics.
 */
public class ReplacementServers {
    public static volatile long rateLimit;
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static final List<Map<String, String>> analytics = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Long> SPEED_FILES = new HashMap<>();
    private static final int CHUNK = 8 * 1024;
    private static HttpsServer main;
    private static HttpsServer analyticsServer;

    static {
        SPEED_FILES.put("/speed-test/test_64kb.zip", 64L * 1024);
        SPEED_FILES.put("/speed-test/test_8mb.zip", 8L * 1024 * 1024);
        SPEED_FILES.put("/speed-test/test_80mb.zip", 80L * 1024 * 1024);
    }

    public static synchronized void start() throws IOException, NoSuchAlgorithmException {
        if (main != null)
            return;
        main = create(443);
        main.createContext("/speed-test/", ReplacementServers::speedFiles);
        main.createContext("/vendors/Get_device_name.php", ReplacementServers::vendor);
        main.createContext("/platform/sails-server/assets/images/", ReplacementServers::icon);
        main.start();
        analyticsServer = create(1337);
        analyticsServer.createContext("/putAnalytics", ReplacementServers::analytics);
        analyticsServer.start();
    }

    public static synchronized void stop() {
        if (main != null) {
            main.stop(0);
            analyticsServer.stop(0);
            main = null;
            analyticsServer = null;
        }
    }

    private static HttpsServer create(int port) throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    private static void speedFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        long received = 0;
        byte[] buffer = new byte[CHUNK];
        try (InputStream in = exchange.getRequestBody()) {
            int len;
            while ((len = in.read(buffer)) != -1)
                received += len;
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        Long size = post ? SPEED_FILES.get(path) : null;
        if (post && path.equals("/speed-test/Upload_test.php")) {
            log.add("POST " + path + " " + received);
            answer(exchange, 200, String.valueOf(received).getBytes(StandardCharsets.UTF_8));
        } else if (size == null) {
            answer(exchange, 404, new byte[0]);
        } else {
            log.add("POST " + path + " " + size);
            exchange.sendResponseHeaders(200, size);
            long start = System.nanoTime();
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] zeros = new byte[CHUNK];
                for (long sent = 0; sent < size; ) {
                    int len = (int) Math.min(CHUNK, size - sent);
                    throttle(start, sent + len);
                    out.write(zeros, 0, len);
                    sent += len;
                }
            }
        }
    }

    /** Waits until the given byte count fits the rate limit since start. */
    private static void throttle(long start, long bytes) {
        long limit = rateLimit;
        if (limit <= 0)
            return;
        long wait = bytes * 1_000_000_000L / limit - (System.nanoTime() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void vendor(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String mac = query.getOrDefault("mac", "").toUpperCase().replace('-', ':');
        String vendor = null;
        if (mac.length() >= 8) {
            for (String line : Files.readAllLines(Paths.get("stubs/vendors.txt"), StandardCharsets.UTF_8)) {
                if (line.startsWith(mac.substring(0, 8) + " "))
                    vendor = line.substring(9).trim();
            }
        }
        log.add("GET /vendors/Get_device_name.php " + mac);
        if (vendor == null)
            answer(exchange, 404, new byte[0]);
        else
            answer(exchange, 200, vendor.getBytes(StandardCharsets.UTF_8));
    }

    private static void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        log.add("GET " + path);
        if (path.contains("/icon-hq/") || path.contains("/icon-lq/"))
            answer(exchange, 200, Files.readAllBytes(Paths.get("stubs/icon.png")));
        else
            answer(exchange, 404, new byte[0]);
    }

    private static void analytics(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = form(body);
        analytics.add(params);
        log.add("POST /putAnalytics " + body);
        System.out.println("Analytics stand-in received: " + params);
        answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
