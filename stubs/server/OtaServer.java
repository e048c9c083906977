// Working replacement of the localization SDK's over-the-air server (the real one can't be had
// here). It answers the SDK's update request from the projects it holds.
// Start it on its own:  mvn -q compile exec:java -Dexec.mainClass=server.OtaServer -Dexec.args="8090 project-id:api-key:3"
// (arguments: port, then projectId:apiKey:bundleId triples) and run the app with
// -Dlokalise.ota.url=http://127.0.0.1:8090. GET / shows the last request's headers.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtaServer {
    private final HttpServer http;
    /** project id to {api key, bundle id} */
    private final Map<String, String[]> projects = new HashMap<>();
    /** the headers of each update request, in order, names in lower case */
    public final List<Map<String, String>> requests = new ArrayList<>();

    public OtaServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void addProject(String projectId, String apiKey, long bundleId) {
        projects.put(projectId, new String[]{apiKey, String.valueOf(bundleId)});
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/update")) {
            TrackingServer.respond(exchange, 200, new Gson().toJson(requests));
            return;
        }
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        requests.add(headers);
        String[] project = projects.get(exchange.getRequestHeaders().getFirst("X-Lokalise-Project-Id"));
        if (project != null && project[0].equals(exchange.getRequestHeaders().getFirst("X-Lokalise-Api-Key"))) {
            TrackingServer.respond(exchange, 200, "{\"data\":{\"bundle_id\":" + project[1] + "}}");
        } else {
            TrackingServer.respond(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid API key or project\"}}");
        }
    }

    public static void main(String[] args) throws IOException {
        OtaServer server = new OtaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            server.addProject(parts[0], parts[1], Long.parseLong(parts[2]));
        }
        System.out.println("OTA server on " + server.url());
    }
}
