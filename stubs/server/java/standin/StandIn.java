// Stands in for the servers on the internet that the app talks to: one HTTPS (127.0.0.1:443) and one HTTP
// (127.0.0.1:80) listener that hand each request to the handler registered for its Host. The app's own host
// names reach them through the hosts file stubs/server/hosts (-Djdk.net.hosts.file), and the certificate in
// the key store (system property standin.keystore, PKCS12, password "standin") covers every name in it.
// Each stand-in registers its hosts in HOSTS: add one line to start() for a new one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedOutputStream;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

    /** Host name (lower case, no port) to the handler that serves it. */
    static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();

    private static boolean started;

    private StandIn() {
    }

    /** Starts the stand-ins and blocks. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins serving " + new java.util.TreeSet<>(HOSTS.keySet()) + " on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    /**
     * Starts the listeners once per JVM (tests call this before each use). A second class loader of this
     * class, as each Robolectric sandbox has, finds them started through the system property.
     */
    public static synchronized void start() {
        if (started || Boolean.getBoolean("standin.started")) {
            return;
        }
        MediaLibraryStandIn.register(HOSTS);
        BibleStandIn.register(HOSTS);
        ArclightStandIn.register(HOSTS);
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", StandIn::dispatch);
                server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "standin");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in servers did not start", e);
        }
        started = true;
        System.setProperty("standin.started", "true");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", ("Unknown host " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The request's query parameters, decoded; a parameter without a value maps to "". */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a file, honouring "Range: bytes=N-" as the app's downloads use it to resume: 206 with the rest, or,
     * when N is already the whole file, 206 with "Content-Range: *&#47;length" and no body.
     */
    static void sendFile(HttpExchange exchange, String contentType, MediaFiles.Body body) throws IOException {
        long length = body.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "*/" + length);
                exchange.sendResponseHeaders(206, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(from > 0 || range != null ? 206 : 200, head ? -1 : length - from);
        if (!head) {
            try (OutputStream out = new BufferedOutputStream(exchange.getResponseBody(), 65536)) {
                body.write(out, from);
            }
        }
    }
}
