// Stand-in for the licence server the plug-in asks: a local HTTP server that refuses every key.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/** Answers every request with {@code {"valid": false, "reason": "not_found"}} on 127.0.0.1, ephemeral port. */
public final class LicenseStandIn {

    static final String ANSWER = "{\"valid\": false, \"reason\": \"not_found\"}";

    private final HttpServer http;

    public LicenseStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                Out.line("license", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " -> " + ANSWER);
                byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The api-url license.yml is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api/verify-key";
    }

    public void stop() {
        http.stop(0);
    }
}
