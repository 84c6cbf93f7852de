/*
 * Stand-in for the remote collector API that api_base_url points at, which can't be had here: a
 * loopback HTTP server answering the five calls CollectorCore makes. It keeps what it is sent,
 * prints one line for each request, and serves the commands that the host queues on it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CollectorApi {
    private final String key;
    private final HttpServer server;
    /** Queued commands by id, and each one's status: queued, claimed, or its reported result. */
    private final Map<String, JsonObject> commands = new LinkedHashMap<>();
    private final Map<String, String> statuses = new HashMap<>();
    public final List<JsonObject> batches = new CopyOnWriteArrayList<>();
    public final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();
    /** The last result reported for each command id. */
    public final Map<String, JsonObject> results = new ConcurrentHashMap<>();

    public CollectorApi(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/collector/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The events of this type that the batches held, in the order they came. */
    public List<JsonObject> events(String type) {
        return batches.stream()
                .flatMap(batch -> batch.getAsJsonArray("events").asList().stream())
                .map(JsonElement::getAsJsonObject)
                .filter(event -> event.get("event_type").getAsString().equals(type))
                .toList();
    }

    /** Queues a command, given as JSON with its command_id, for the next poll. */
    public synchronized void queue(String commandJson) {
        JsonObject command = JsonParser.parseString(commandJson).getAsJsonObject();
        String id = command.get("command_id").getAsString();
        commands.put(id, command);
        statuses.put(id, "queued");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, request, 401, error("UNAUTHORIZED"), "refused");
            return;
        }
        // A command call is POST /collector/commands/{id}/ack or /result.
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean commandCall = path.length == 5 && path[2].equals("commands")
                && exchange.getRequestMethod().equals("POST");
        if (request.equals("POST /collector/telemetry/batches")) {
            JsonObject batch = JsonParser.parseString(body).getAsJsonObject();
            batches.add(batch);
            Map<String, Integer> counts = new LinkedHashMap<>();
            batch.getAsJsonArray("events").forEach(event -> counts.merge(
                    event.getAsJsonObject().get("event_type").getAsString(), 1, Integer::sum));
            answer(exchange, request, 202, "{}", "sequence "
                    + batch.getAsJsonObject("collector").get("sequence_number") + " " + counts);
        } else if (request.equals("POST /collector/heartbeat")) {
            JsonObject heartbeat = JsonParser.parseString(body).getAsJsonObject();
            heartbeats.add(heartbeat);
            answer(exchange, request, 200, "{}", "online_players " + heartbeat.get("online_players")
                    + ", queue_depth " + heartbeat.get("queue_depth")
                    + ", dropped_events " + heartbeat.get("dropped_events"));
        } else if (request.equals("GET /collector/commands")) {
            JsonArray queued = new JsonArray();
            commands.forEach((id, command) -> {
                if ("queued".equals(statuses.get(id))) {
                    queued.add(command);
                }
            });
            JsonObject list = new JsonObject();
            list.add("commands", queued);
            answer(exchange, request, 200, list.toString(), queued.size() + " command(s)");
        } else if (commandCall && !statuses.containsKey(path[3])) {
            answer(exchange, request, 404, error("COMMAND_NOT_FOUND"), "unknown command");
        } else if (commandCall && path[4].equals("ack")) {
            // Only a queued command is claimed; any other answers its current status.
            String current = statuses.get(path[3]);
            String status = current.equals("queued") ? "executing" : current;
            statuses.replace(path[3], "queued", "claimed");
            JsonObject answer = new JsonObject();
            answer.addProperty("status", status);
            answer(exchange, request, 200, answer.toString(), status);
        } else if (commandCall && path[4].equals("result")) {
            JsonObject result = JsonParser.parseString(body).getAsJsonObject();
            results.put(path[3], result);
            statuses.put(path[3], result.get("status").getAsString());
            answer(exchange, request, 200, "{}", result.get("status").getAsString()
                    + ", error_code " + result.get("error_code")
                    + ", message " + result.getAsJsonObject("result").get("message"));
        } else {
            answer(exchange, request, 404, error("NOT_FOUND"), "no such call");
        }
    }

    private static String error(String code) {
        return "{\"error\":{\"code\":\"" + code + "\"}}";
    }

    private static void answer(HttpExchange exchange, String request, int status, String json,
                               String line) throws IOException {
        System.out.println("[collector API] " + request + " -> " + status + ": " + line);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
