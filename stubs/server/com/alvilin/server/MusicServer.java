package com.alvilin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the music server, serving a data folder on 127.0.0.1 at a free port:
 * - api/v2/label/&lt;category&gt;: the file of that path, the category's label list, with
 *   Last-Modified (the file's time); an If-Modified-Since not older than it gets 304, no body.
 * - a request with pageNo (a label's song list): the file holds one song item (a JSON object) per
 *   line and is answered sliced to that page as {"total": all items, "items": [page]}.
 * - any other file as it is. HEAD is answered like GET without a body; a missing file is 404.
 */
public class MusicServer {

    private static final String LABEL_PATH = "api/v2/label/";
    private final HttpServer server;
    private final File root;

    private MusicServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "music-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static MusicServer start(File dataFolder) throws IOException {
        return new MusicServer(dataFolder);
    }

    /** The server's base URL, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            File file = new File(root, path).getCanonicalFile();
            if (!file.isFile() || !file.toPath().startsWith(root.toPath())) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(LABEL_PATH)) {
                long modified = file.lastModified() / 1000 * 1000;
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && parseDate(since) >= modified) {
                    send(exchange, 304, null, null);
                    return;
                }
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/json");
            } else if (query.containsKey("pageNo")) {
                send(exchange, 200, page(file, query).getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, Files.readAllBytes(file.toPath()),
                        type != null ? type : "application/octet-stream");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, new byte[0], "text/plain");
        } finally {
            exchange.close();
        }
    }

    private static String page(File file, Map<String, String> query) throws IOException {
        List<String> items = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                items.add(line.trim());
            }
        }
        int pageNo = Math.max(1, Integer.parseInt(query.get("pageNo")));
        String size = query.get("pageSize");
        int pageSize = size != null ? Math.max(1, Integer.parseInt(size)) : items.size();
        long from = Math.min((long) (pageNo - 1) * pageSize, items.size());
        int to = (int) Math.min(from + pageSize, items.size());
        return "{\"total\": " + items.size() + ", \"items\": ["
                + String.join(",", items.subList((int) from, to)) + "]}";
    }

    private static long parseDate(String date) {
        try {
            return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
