// Stand-in for Discord's webhook endpoint: a local HTTP server that prints every message it receives.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * POST /api/webhooks/<id>/<token> → prints each embed (title, description, fields, colour) as
 * {@code [discord] ...} lines and answers 204 No Content, as Discord does without ?wait=true.
 */
public final class DiscordStandIn {

    private final HttpServer http;

    public DiscordStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any request method and any id or token under this path are accepted, whereas Discord
        // answers an unknown webhook with 404.
        http.createContext("/api/webhooks/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The answer is 204 even when the query asks for ?wait=true; Discord then answers
                // 200 with the created message.
                int code = 204;
                try {
                    print(new Json(body).value());
                } catch (RuntimeException e) {
                    Out.line("discord", "bad payload: " + e.getMessage());
                    code = 400;
                }
                exchange.sendResponseHeaders(code, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The discord-webhook.url the config is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api/webhooks/1/standin";
    }

    public void stop() {
        http.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static void print(Object payload) {
        Map<String, Object> msg = (Map<String, Object>) payload;
        if (msg.get("content") != null) Out.line("discord", "content: " + msg.get("content"));
        for (Object e : (List<Object>) msg.getOrDefault("embeds", List.of())) {
            Map<String, Object> embed = (Map<String, Object>) e;
            Object color = embed.get("color");
            Out.line("discord", "embed from " + msg.getOrDefault("username", "webhook") + ": " + embed.get("title")
                    + (color instanceof Number n ? String.format(" (colour #%06X)", n.intValue()) : ""));
            if (embed.get("description") != null) Out.line("discord", indent("" + embed.get("description")));
            for (Object f : (List<Object>) embed.getOrDefault("fields", List.of())) {
                Map<String, Object> field = (Map<String, Object>) f;
                Out.line("discord", indent(field.get("name") + ": " + field.get("value")));
            }
        }
    }

    private static String indent(String text) {
        return "  " + text.replace("\n", "\n  ");
    }

    /** Just enough JSON to read a webhook payload. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    skip();
                    String key = string();
                    skip(); expect(':');
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return list;
                }
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> Double.valueOf(word);
            };
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
