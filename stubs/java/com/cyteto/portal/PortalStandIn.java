package com.cyteto.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the clinic portal https://portal.clinicapp.example, which can't be reached here.
 * It serves what the app's native HTTP calls use: files by path (downloads, with the WebView's
 * cookies) and the doctor and support rating POSTs. The tests reach it as the portal through
 * stubs/hosts and trust its certificate through stubs/portal-truststore.p12 (surefire's argLine).
 */
public final class PortalStandIn implements AutoCloseable {

    public static final String DOCTOR_RATING_PATH = "/Patient/SubmitDoctorRatingFromPush";
    public static final String SUPPORT_RATING_PATH = "/Support/SubmitSupportRatingFromPush";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** One request as the portal received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String cookie;
        public final String token;
        public final int stars;

        Received(String method, String path, String cookie, String token, int stars) {
            this.method = method;
            this.path = path;
            this.cookie = cookie;
            this.token = token;
            this.stars = stars;
        }
    }

    private final HttpsServer server;
    private final Path files;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private PortalStandIn(Path files) throws Exception {
        this.files = files;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubFile("portal-keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the portal on 127.0.0.1:443, serving the files below the given folder. */
    public static PortalStandIn start(Path files) throws Exception {
        return new PortalStandIn(files);
    }

    public List<Received> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        try {
            if ("POST".equals(method) && (DOCTOR_RATING_PATH.equals(path) || SUPPORT_RATING_PATH.equals(path))) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = "";
                int stars = 0;
                try {
                    JSONObject json = new JSONObject(body);
                    token = json.optString("token", "");
                    stars = json.optInt("stars", 0);
                } catch (Exception ignored) {
                    // A body that is not JSON is answered as invalid below.
                }
                boolean valid = !token.trim().isEmpty() && stars >= 1 && stars <= 5;
                if (valid) received.add(new Received(method, path, cookie, token, stars));
                send(exchange, valid ? 200 : 400, "application/json",
                        ("{\"ok\":" + valid + "}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = files.resolve(path.substring(1)).normalize();
            if (!"GET".equals(method) || !file.startsWith(files) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            received.add(new Received(method, path, cookie, null, 0));
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String stubFile(String name) {
        return System.getProperty("user.dir") + "/stubs/" + name;
    }
}
