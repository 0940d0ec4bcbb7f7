/* Stand-in for the servers that the code talks to (config CDN, scanning script, metrics, video API,
 * stream CDN, licence, log upload), which no machine here reaches: a static server on 127.0.0.1 that
 * serves the files of one folder (byte ranges too) and keeps what is POSTed or PUT. */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer implements AutoCloseable {
    /** A request body that the server kept. */
    public static final class Posted {
        public final String method, path, contentType, body;

        Posted(String method, String path, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }

        @Override public String toString() { return method + " " + path + " (" + contentType + "): " + body; }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File root;
    private final List<Posted> posted = new CopyOnWriteArrayList<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();

    public LocalServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Posted> posted() {
        return posted;
    }

    /** The path and query of each GET or HEAD request, in the order they came. */
    public List<String> requested() {
        return requested;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!method.equals("POST") && !method.equals("PUT")) requested.add(exchange.getRequestURI().toString());
        if (method.equals("POST") || method.equals("PUT")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            posted.add(new Posted(method, path, exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(body, StandardCharsets.UTF_8)));
            reply(exchange, 200, new byte[0], 0, 0);
            return;
        }
        File file = new File(root, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            reply(exchange, 404, new byte[0], 0, 0);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // A suffix range such as bytes=-500, or a list of several ranges, does not match RANGE, so
        // it gets the whole file with status 200; a standard HTTP server would answer such a range
        // with 206 and only the bytes asked for.
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            reply(exchange, 206, data, from, to - from + 1);
        } else {
            reply(exchange, 200, data, 0, data.length);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] data, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0 && !exchange.getRequestMethod().equals("HEAD")) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, offset, length);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
