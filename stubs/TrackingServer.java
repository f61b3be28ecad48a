/*
 * Stand-in for the tracking server, which can't be had here: run as
 * `java stubs/TrackingServer.java PORT`. It listens on the loopback address over plain HTTP,
 * takes a POST to one of the five report paths that Endpoints names, gunzips its body where
 * Content-Encoding says gzip, prints the path and the JSON object and answers 200. A body that
 * is not a gzip'd or plain JSON object gets 400, any other path or method 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class TrackingServer {

    private static final Set<String> PATHS = Set.of(
            "/click", "/impression", "/event-report", "/fill-rate-report", "/liar-network-report");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TrackingServer::handle);
        server.start();
        System.out.println("Tracking server on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && PATHS.contains(path)) {
            String json = readJson(exchange);
            status = json == null ? 400 : 200;
            System.out.println(path + " " + (json == null ? "(unreadable body)" : json));
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The body as text when it is a JSON object, else null. */
    private static String readJson(HttpExchange exchange) {
        try (InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return isJsonObject(body) ? body : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A JSON object: braces around members, checked by a small recursive-descent reader. */
    private static boolean isJsonObject(String text) {
        JsonReader reader = new JsonReader(text);
        return text.startsWith("{") && reader.value() && reader.skipSpace() == text.length();
    }

    private static final class JsonReader {
        private final String s;
        private int i = 0;

        JsonReader(String s) {
            this.s = s;
        }

        int skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        boolean take(char c) {
            if (skipSpace() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        boolean value() {
            if (skipSpace() >= s.length()) {
                return false;
            }
            char c = s.charAt(i);
            if (c == '{') {
                return members('}', true);
            }
            if (c == '[') {
                return members(']', false);
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("true") || word.equals("false") || word.equals("null")
                    || word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        }

        boolean members(char close, boolean named) {
            i++;
            if (take(close)) {
                return true;
            }
            do {
                if (named && !(skipSpace() < s.length() && s.charAt(i) == '"' && string() && take(':'))) {
                    return false;
                }
                if (!value()) {
                    return false;
                }
            } while (take(','));
            return take(close);
        }

        boolean string() {
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return true;
                }
                if (c == '\\') {
                    i++;
                }
            }
            return false;
        }
    }
}
