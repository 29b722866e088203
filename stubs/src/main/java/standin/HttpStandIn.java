// Stand-in for the Discord webhook and the update API, on a loopback port, for runs and tests here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST: prints the body and answers 204, as a Discord webhook does.
 * GET on a path ending in /version: a JSON array of versions, newest first, the newest being the one given.
 */
public final class HttpStandIn {
    private final HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private volatile String latestVersion;

    public HttpStandIn(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public List<String> posts() {
        return posts;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            // Any path and any body get 204 here, while Discord checks both.
            if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posts.add(body);
                System.out.println("[http] POST " + exchange.getRequestURI().getPath() + " " + body);
                exchange.sendResponseHeaders(204, -1);
            } else if ("GET".equals(method) && exchange.getRequestURI().getPath().endsWith("/version")) {
                // The answer is fixed: the given version, then always 0.1.0, and nothing in the
                // request is read.
                String body = "[{\"version_number\":\"" + latestVersion + "\"},{\"version_number\":\"0.1.0\"}]";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** Arguments: port (0 picks a free one) and the newest version the update API reports. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpStandIn standIn = new HttpStandIn(port, args.length > 1 ? args[1] : "1.0.0");
        System.out.println("[http] listening on " + standIn.baseUrl() + ", newest version " + standIn.latestVersion);
    }
}
