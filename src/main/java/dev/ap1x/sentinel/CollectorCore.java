/*
 * Buffers telemetry events in a bounded queue and posts them through the injected Http transport
 * one batch at a time. A batch that fails with a transport error, 429 or 5xx stays in flight and
 * is resent unchanged after a jittered exponential backoff, so events go out in order. Commands
 * are polled, checked against a persisted ledger of terminal statuses, acknowledged, run on the
 * game-thread executor, recorded in the ledger, then reported. The queue, in-flight batch, busy
 * flags and ledger are guarded by the instance monitor. HTTP calls run outside that lock and their
 * callbacks take it again, and flush must be called repeatedly with the current time to drive
 * retries.
 */
package dev.ap1x.sentinel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Collector internals: the bounded telemetry queue, same-batch retry, command replay ledger,
 * result reporting, and collector transport. Platforms inject the transport, the ledger store and
 * the game-thread executor.
 */
public final class CollectorCore {
    /**
     * Written into every batch as schema_version.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Every caller treats a failed future or a null response as status 0, which counts as a
     * retryable failure for telemetry.
     */
    public interface Http {
        CompletableFuture<Response> send(String method, String path, String bodyJson);
    }

    public record Response(int status, String body) {}

    /**
     * A null errorCode means success; handleCommand maps it to the terminal status "succeeded",
     * and any non-null code to "failed".
     */
    public record Outcome(String errorCode, String message) {
        public static Outcome ok(String message) { return new Outcome(null, message); }
        public static Outcome fail(String code, String message) { return new Outcome(code, message); }
    }

    /**
     * load is called once, in the constructor; save receives a fresh copy of the whole ledger
     * after each command reaches a terminal status.
     */
    public interface LedgerStore {
        Map<String, String> load();
        void save(Map<String, String> ledger);
    }

    private static final Gson GSON = new Gson();

    private final String platform;
    private final String version;
    /**
     * Random for each CollectorCore, so a new instance reports under a new id in both batches and
     * heartbeats.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final Http http;
    private final int maxBatchEvents;
    private final int maxQueuedEvents;
    private final Consumer<String> warn;
    private final LedgerStore ledgerStore;
    /**
     * Command id to terminal status ("succeeded" or "failed"); a hit means the command is never
     * run again.
     */
    private final Map<String, String> ledger;

    private final Deque<Map<String, Object>> queue = new ArrayDeque<>();
    /**
     * Incremented once per new batch, not per retry, so a resent batch keeps its number; the first
     * batch carries 1.
     */
    private long sequenceNumber;
    private long droppedEvents;
    /**
     * While non-null, no new batch is formed, so later events wait behind a batch that is still
     * retrying.
     */
    private Map<String, Object> inFlight;
    private int inFlightAttempts;
    /**
     * Earliest wall-clock time a retry may be sent; 0 lets a fresh batch go immediately.
     */
    private long nextAttemptAtMillis;
    /**
     * Keeps at most one telemetry POST outstanding, so the same batch is never sent twice
     * concurrently.
     */
    private boolean requestInProgress;
    private boolean pollInProgress;

    public CollectorCore(String platform, String version, Http http, int maxBatchEvents,
                         int maxQueuedEvents, LedgerStore ledgerStore, Consumer<String> warn) {
        this.platform = platform;
        this.version = version;
        this.http = http;
        this.maxBatchEvents = maxBatchEvents;
        this.maxQueuedEvents = maxQueuedEvents;
        this.ledgerStore = ledgerStore;
        // Copied so that later puts do not change the map the store returned.
        this.ledger = new LinkedHashMap<>(ledgerStore.load());
        this.warn = warn;
    }

    public String instanceId() { return instanceId; }

    public synchronized int queueDepth() { return queue.size(); }

    public synchronized long droppedEvents() { return droppedEvents; }

    public synchronized void enqueue(String eventType, String playerId, Map<String, Object> data) {
        // Drop the oldest event rather than grow without bound, counting each loss.
        if (queue.size() >= maxQueuedEvents) {
            // With maxQueuedEvents 3 and three queued, the oldest is removed and droppedEvents
            // becomes 1; after the add, three remain.
            queue.pollFirst();
            droppedEvents++;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event_id", UUID.randomUUID().toString());
        event.put("event_type", eventType);
        event.put("occurred_at", Instant.now().toString());
        event.put("player_id", playerId);
        // A null map becomes an empty one, so "data" is always present in the JSON.
        event.put("data", data == null ? Map.of() : data);
        queue.addLast(event);
    }

    /** Posts the single current telemetry batch. Failed sends back off and retry the same contents. */
    public void flush(long nowMillis) {
        // Captured under the lock so the send can run after the lock is released.
        final Map<String, Object> batch;
        synchronized (this) {
            if (requestInProgress) return;
            if (inFlight == null) {
                if (queue.isEmpty()) return;

                List<Map<String, Object>> events = new ArrayList<>();
                // Takes events in FIFO order up to the limit: with 250 queued and a limit of 100,
                // 100 go into the batch and 150 remain.
                while (events.size() < maxBatchEvents && !queue.isEmpty()) {
                    events.add(queue.pollFirst());
                }
                sequenceNumber++;
                Map<String, Object> collector = new LinkedHashMap<>();
                collector.put("platform", platform);
                collector.put("version", version);
                collector.put("instance_id", instanceId);
                collector.put("sequence_number", sequenceNumber);
                inFlight = new LinkedHashMap<>();
                inFlight.put("batch_id", UUID.randomUUID().toString());
                inFlight.put("schema_version", SCHEMA_VERSION);
                inFlight.put("collector", collector);
                inFlight.put("sent_at", Instant.now().toString());
                inFlight.put("events", events);
                inFlightAttempts = 0;
                nextAttemptAtMillis = 0L;
            }
            // During backoff the call returns without sending, and a later flush retries the same
            // batch.
            if (nowMillis < nextAttemptAtMillis) return;
            requestInProgress = true;
            batch = inFlight;
        }
        // Sent outside the lock so a slow transport does not block enqueue or the counters.
        http.send("POST", "/collector/telemetry/batches", GSON.toJson(batch)).whenComplete((response, error) -> {
            synchronized (CollectorCore.this) {
                requestInProgress = false;
                int status = error != null || response == null ? 0 : response.status();
                if (status >= 200 && status < 300) {
                    inFlight = null;
                    return;
                }
                // Also drops 1xx and 3xx replies; response is non-null here because only a null or
                // failed reply yields status 0.
                if (status != 0 && status != 429 && status < 500) {
                    // Client errors are deterministic; retrying the same batch cannot succeed.
                    inFlight = null;
                    warn.accept("Telemetry batch rejected (HTTP " + status + "): "
                            + errorCode(response.body()));
                    return;
                }
                inFlightAttempts++;
                // Base doubles per attempt, capped at 60s, then is scaled by 0.5 to 1.5: the first
                // failure waits 1 to 3s, the fifth 16 to 48s, and the sixth onward 30 to 90s.
                double delay = Math.min(60.0, Math.pow(2, inFlightAttempts))
                        * ThreadLocalRandom.current().nextDouble(0.5, 1.5);
                // Uses the system clock, so the nowMillis passed to flush must come from the same
                // clock for the backoff to hold.
                nextAttemptAtMillis = System.currentTimeMillis() + (long) (delay * 1000);
                warn.accept(String.format(
                        "Telemetry send failed (HTTP %d); retrying the same batch in %.1fs.",
                        status, delay));
            }
        });
    }

    /**
     * Sends once and does not retry; a failure only produces a warning.
     */
    public void heartbeat(int onlinePlayers) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("collector_version", version);
        body.put("instance_id", instanceId);
        body.put("online_players", onlinePlayers);
        // Queue depth and drop count are read under separate lock acquisitions, so they may
        // reflect slightly different moments.
        body.put("queue_depth", queueDepth());
        body.put("dropped_events", droppedEvents());
        http.send("POST", "/collector/heartbeat", GSON.toJson(body)).whenComplete((res, err) -> {
            int status = err != null || res == null ? 0 : res.status();
            if (status < 200 || status >= 300) {
                warn.accept("Heartbeat failed (HTTP " + status + "): "
                        + (res == null ? "no response" : errorCode(res.body())));
            }
        });
    }

    /** Claims and executes visible commands with the platform-injected game-thread executor. */
    public void pollCommands(Function<JsonObject, Outcome> executor, Executor gameThread) {
        synchronized (this) {
            // Allows one poll request at a time; the flag is cleared as soon as the reply arrives,
            // before its commands are handled.
            if (pollInProgress) return;
            pollInProgress = true;
        }
        http.send("GET", "/collector/commands", null).whenComplete((res, err) -> {
            synchronized (CollectorCore.this) { pollInProgress = false; }
            int status = err != null || res == null ? 0 : res.status();
            if (status < 200 || status >= 300) {
                // Rate-limit replies are skipped without a warning.
                if (status != 429) {
                    warn.accept("Command poll failed (HTTP " + status + ").");
                }
                return;
            }
            final JsonArray commands;
            try {
                JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
                JsonElement list = root.get("commands");
                // A missing or non-array "commands" field gives an empty list, so nothing runs.
                commands = list == null || !list.isJsonArray() ? new JsonArray() : list.getAsJsonArray();
            } catch (JsonParseException | IllegalStateException ex) {
                warn.accept("Command poll returned an unparseable response.");
                return;
            }
            for (JsonElement element : commands) {
                if (!element.isJsonObject()) continue;
                handleCommand(element.getAsJsonObject(), executor, gameThread);
            }
        });
    }

    /**
     * Runs the ledger check, then the ack, then execution on the game thread, then the report, in
     * that order.
     */
    private void handleCommand(JsonObject command, Function<JsonObject, Outcome> executor,
                               Executor gameThread) {
        String commandId = string(command, "command_id");
        // Without a command id, the command cannot be acknowledged or recorded, so it is ignored.
        if (commandId == null || commandId.isEmpty()) return;

        String replay;
        synchronized (this) { replay = ledger.get(commandId); }
        if (replay != null) {
            // Never execute a known command again; restate its fixed terminal status.
            report(commandId, replay, "Duplicate delivery; command was already executed.", null);
            return;
        }

        // Execution starts only after the server answers the ack with status "executing"; any
        // other status ends handling silently.
        http.send("POST", "/collector/commands/" + commandId + "/ack", "{}").whenComplete((res, err) -> {
            int status = err != null || res == null ? 0 : res.status();
            if (status < 200 || status >= 300) {
                warn.accept("Command " + commandId + " acknowledgement refused (HTTP " + status + ").");
                return;
            }
            final String state;
            try {
                state = string(JsonParser.parseString(res.body()).getAsJsonObject(), "status");
            } catch (JsonParseException | IllegalStateException ex) {
                warn.accept("Command " + commandId + " acknowledgement was unparseable.");
                return;
            }
            if (!"executing".equals(state)) return;

            // Runs on the platform's game thread rather than the transport callback thread.
            gameThread.execute(() -> {
                Outcome outcome = executeChecked(command, executor);
                String terminal = outcome.errorCode() == null ? "succeeded" : "failed";
                // Persist the terminal status before reporting so the command is not executed again.
                synchronized (CollectorCore.this) {
                    // If the report below fails, the next delivery of this id hits the ledger and
                    // resends the stored status instead of running again.
                    ledger.put(commandId, terminal);
                    ledgerStore.save(new LinkedHashMap<>(ledger));
                }
                report(commandId, terminal, outcome.message(), outcome.errorCode());
            });
        });
    }

    /** Re-validates admissibility at execution time and contains executor faults. */
    static Outcome executeChecked(JsonObject command, Function<JsonObject, Outcome> executor) {
        // Missing or non-object parameters are treated as empty, which then fails the reason
        // check.
        JsonObject parameters = command.has("parameters") && command.get("parameters").isJsonObject()
                ? command.getAsJsonObject("parameters") : new JsonObject();
        String reason = string(parameters, "reason");
        // A blank reason counts as missing.
        if (reason == null || reason.isBlank()) return Outcome.fail("INVALID_PARAMETERS", "Command has no reason.");
        String expiresAt = string(command, "expires_at");
        // A command without expires_at has no deadline.
        if (expiresAt != null) {
            try {
                // A deadline equal to the current instant already counts as expired.
                if (!Instant.parse(expiresAt).isAfter(Instant.now())) {
                    return Outcome.fail("COMMAND_EXPIRED", "Command deadline passed before execution.");
                }
            } catch (DateTimeParseException ex) {
                return Outcome.fail("INVALID_PARAMETERS", "expires_at is not an ISO-8601 instant.");
            }
        }
        try {
            return executor.apply(command);
        } catch (RuntimeException ex) {
            return Outcome.fail("EXECUTION_FAILED",
                    "Game server raised " + ex.getClass().getSimpleName() + " while executing the command.");
        }
    }

    private void report(String commandId, String status, String message, String errorCode) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Kept as an explicit null: the serializer below has serializeNulls, so the key appears in
        // the JSON instead of being omitted.
        result.put("platform_action_id", null);
        result.put("message", message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("executed_at", Instant.now().toString());
        body.put("result", result);
        // Error fields appear only for failures, and the message is sent both in result and as
        // error_message.
        if (errorCode != null) {
            body.put("error_code", errorCode);
            body.put("error_message", message);
        }
        http.send("POST", "/collector/commands/" + commandId + "/result",
                GSON.newBuilder().serializeNulls().create().toJson(body)).whenComplete((res, err) -> {
            int code = err != null || res == null ? 0 : res.status();
            if (code < 200 || code >= 300) {
                warn.accept("Result for command " + commandId + " not accepted (HTTP " + code + ").");
            }
        });
    }

    /**
     * Returns null when the object is null, the key is absent, or the value is JSON null.
     */
    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Reads error.code from a reply body of the form {"error":{"code":...}}; a missing error
     * object gives "unknown", and a missing code gives the text "null".
     */
    private static String errorCode(String body) {
        try {
            JsonObject error = JsonParser.parseString(body == null ? "{}" : body)
                    .getAsJsonObject().getAsJsonObject("error");
            return error == null ? "unknown" : String.valueOf(string(error, "code"));
        } catch (JsonParseException | IllegalStateException | ClassCastException ex) {
            return "unparseable response";
        }
    }
}
