// Working replacement of the tracking server that the app's network clients talk to (the real
// one can't be had here). It holds accounts and keeps what the app sends, in memory.
// Start it on its own:  mvn -q compile exec:java -Dexec.mainClass=server.TrackingServer -Dexec.args="8089 user@example.com:secret"
// (arguments: port, then email:password pairs or the path of a file with one pair a line).
// GET / shows what it has stored.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackingServer {
    private static final Gson gson = new Gson();

    private final HttpServer http;
    private final Map<String, String> accounts = new HashMap<>();
    /** issued key to the email it was issued for */
    private final Map<String, String> keys = new HashMap<>();
    public final List<JsonObject> devices = new ArrayList<>();
    public final List<JsonObject> locations = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     */
    public TrackingServer(int port, Map<String, String> accounts) throws IOException {
        this.accounts.putAll(accounts);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String email = keys.get(query.get("key"));
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post && path.equals("/")) {
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("accounts", accounts.keySet());
            stored.put("devices", devices);
            stored.put("locations", locations);
            stored.put("events", events);
            respond(exchange, 200, gson.toJson(stored));
        } else if (post && path.equals("/login")) {
            Map<String, String> fields = form(body);
            String password = accounts.get(fields.get("email"));
            if (password != null && md5(password).equals(fields.get("password"))) {
                String key = UUID.randomUUID().toString();
                keys.put(key, fields.get("email"));
                respond(exchange, 200, status("success", key));
            } else {
                respond(exchange, 200, status("failed", null));
            }
        } else if (post && (path.equals("/device") || path.equals("/locations") || path.equals("/events"))) {
            if (email == null) {
                // a key it did not issue is refused as a failed login is, and nothing is kept
                respond(exchange, 200, status("failed", null));
                return;
            }
            JsonObject sent = gson.fromJson(body, JsonObject.class);
            if (path.equals("/device")) {
                sent.addProperty("email", email);
                devices.add(sent);
            } else if (path.equals("/locations")) {
                sent.getAsJsonArray("coordinates").forEach(location -> locations.add(location.getAsJsonObject()));
            } else {
                sent.getAsJsonArray("events").forEach(event -> events.add(event.getAsJsonObject()));
            }
            respond(exchange, 200, status("success", null));
        } else {
            respond(exchange, 404, status("failed", null));
        }
    }

    private static String status(String status, String key) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("key", key);
        return json.toString();
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * email:password pairs, each given as it is or in a file of one pair a line.
     */
    static Map<String, String> accounts(String[] args, int from) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = from; i < args.length; i++) {
            List<String> pairs = new File(args[i]).isFile() ? Files.readAllLines(new File(args[i]).toPath()) : List.of(args[i]);
            for (String pair : pairs) {
                String[] parts = pair.trim().split(":", 2);
                if (parts.length == 2) accounts.put(parts[0], parts[1]);
            }
        }
        return accounts;
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, accounts(args, 1));
        System.out.println("Tracking server on " + server.url() + " with accounts " + server.accounts.keySet());
    }
}
