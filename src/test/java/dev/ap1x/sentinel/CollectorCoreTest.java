/*
 * Drives CollectorCore directly, with no server, through a request lambda that records each call
 * and an in-memory ledger. core() wires the transport, the ledger store and the warning sink to
 * the fields below. Each test queues answers with answer() before it triggers a send, then
 * inspects what was recorded. The tests cover resending a failed batch after its backoff, dropping
 * a rejected batch, queue overflow as counted by the heartbeat, and acknowledging a polled command
 * before it runs.
 */
package dev.ap1x.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class CollectorCoreTest {
    /**
     * One kick command with id a; answer() turns the single quotes into double quotes.
     */
    private static final String COMMANDS =
            "{'commands':[{'command_id':'a','command_type':'kick','parameters':{'reason':'r'}}]}";

    /** Requests as "METHOD path" and their bodies; answers are taken in order, then 200 {}. */
    private final List<String> requests = new ArrayList<>();
    private final List<JsonObject> bodies = new ArrayList<>();
    private final Deque<CompletableFuture<CollectorCore.Response>> answers = new ArrayDeque<>();
    private final List<String> warnings = new ArrayList<>();
    /**
     * The ledger store's load returns this same map and save merges into it with putAll, so
     * entries are only added or overwritten.
     */
    private final Map<String, String> ledger = new HashMap<>();

    private CollectorCore core(int maxBatchEvents, int maxQueuedEvents) {
        return new CollectorCore("minecraft", "1.0.0", (method, path, body) -> {
            requests.add(method + " " + path);
            // A request without a body is recorded as null, so bodies stays index-aligned with
            // requests.
            bodies.add(body == null ? null : JsonParser.parseString(body).getAsJsonObject());
            // Each request takes the next queued answer; once the queue is empty, every request
            // gets HTTP 200 with an empty JSON object.
            CompletableFuture<CollectorCore.Response> answer = answers.poll();
            return answer != null ? answer
                    : CompletableFuture.completedFuture(new CollectorCore.Response(200, "{}"));
        }, maxBatchEvents, maxQueuedEvents, new CollectorCore.LedgerStore() {
            @Override public Map<String, String> load() { return ledger; }
            @Override public void save(Map<String, String> saved) { ledger.putAll(saved); }
        }, warnings::add);
    }

    /** Queues an answer; ' stands for " in its body. */
    private void answer(int status, String body) {
        answers.add(CompletableFuture.completedFuture(
                new CollectorCore.Response(status, body.replace('\'', '"'))));
    }

    @Test
    void aFailedBatchIsSentAgainUnchangedAfterTheBackoff() {
        // Batches hold at most two events, so three events need two batches.
        CollectorCore core = core(2, 100);
        for (int i = 0; i < 3; i++) {
            core.enqueue("aim.sample", "p", Map.of());
        }
        answer(503, "");
        answer(429, "");
        answers.add(CompletableFuture.failedFuture(new IOException("connection refused")));
        // Taken before the first send, so later is at least 100 seconds after it; the flushes
        // below step 100 seconds apart so each backoff has passed.
        long later = System.currentTimeMillis() + 100_000;
        core.flush(System.currentTimeMillis());
        // A second flush at the same moment must not resend, because the 503 has started a
        // backoff.
        core.flush(System.currentTimeMillis());
        assertEquals(1, requests.size(), "no resend before the backoff ends");
        // Trace: later gets the 429, later+100000 gets the IOException and later+200000 gets the
        // default 200, giving four identical sends and one warning per failure.
        core.flush(later);
        core.flush(later + 100_000);
        core.flush(later + 200_000);
        assertEquals(4, bodies.size());
        for (JsonObject batch : bodies) {
            assertEquals(bodies.get(0), batch);
            assertEquals(2, batch.getAsJsonArray("events").size());
        }
        assertEquals(1, sequence(bodies.get(0)));
        assertEquals(3, warnings.size());

        // The leftover third event goes out only after the first batch is accepted, under a new
        // batch id and sequence number 2.
        core.flush(later + 300_000);
        JsonObject next = bodies.get(4);
        assertNotEquals(bodies.get(0).get("batch_id"), next.get("batch_id"));
        assertEquals(2, sequence(next));
        assertEquals(1, next.getAsJsonArray("events").size());
    }

    @Test
    void aRejectedBatchIsDroppedWithAWarning() {
        CollectorCore core = core(10, 100);
        core.enqueue("aim.sample", "p", Map.of());
        // A 400 carrying an error code is final: the warning quotes the code and the batch is not
        // sent again.
        answer(400, "{'error':{'code':'SCHEMA_INVALID'}}");
        core.flush(System.currentTimeMillis());
        assertEquals(List.of("Telemetry batch rejected (HTTP 400): SCHEMA_INVALID"), warnings);
        core.flush(System.currentTimeMillis());
        assertEquals(1, requests.size());
    }

    @Test
    void aFullQueueDropsItsOldestEventAndTheHeartbeatCountsIt() {
        // The queue holds two events, so enqueuing third evicts first, the oldest, and counts one
        // dropped event.
        CollectorCore core = core(10, 2);
        core.enqueue("first", "p", Map.of());
        core.enqueue("second", "p", Map.of());
        // Null data is sent as an empty JSON object, as the last assertion checks.
        core.enqueue("third", "p", null);
        // The heartbeat is sent at once, before any flush, so it is request 0.
        core.heartbeat(5);
        JsonObject heartbeat = bodies.get(0);
        assertEquals("POST /collector/heartbeat", requests.get(0));
        assertEquals(5, heartbeat.get("online_players").getAsInt());
        assertEquals(2, heartbeat.get("queue_depth").getAsInt());
        assertEquals(1, heartbeat.get("dropped_events").getAsInt());
        core.flush(System.currentTimeMillis());
        var events = bodies.get(1).getAsJsonArray("events");
        assertEquals("second", events.get(0).getAsJsonObject().get("event_type").getAsString());
        assertEquals(new JsonObject(), events.get(1).getAsJsonObject().get("data"));
    }

    @Test
    void aCommandRunsOnlyWhenItsAckSaysExecutingAndItsFaultIsReported() {
        CollectorCore core = core(10, 100);
        List<String> ran = new ArrayList<>();
        answer(200, COMMANDS);
        answer(200, "{'status':'cancelled'}");
        core.pollCommands(command -> {
            ran.add(command.get("command_id").getAsString());
            return CollectorCore.Outcome.ok("done");
        }, Runnable::run);
        // A cancelled ack stops the command: only the poll and the ack are sent, and no result
        // follows.
        assertEquals(List.of("GET /collector/commands", "POST /collector/commands/a/ack"),
                requests);
        assertTrue(ran.isEmpty());

        answer(200, COMMANDS);
        answer(200, "{'status':'executing'}");
        core.pollCommands(command -> {
            ran.add(command.get("command_id").getAsString());
            // The thrown exception must become a failed result with EXECUTION_FAILED, and the
            // failure must be written to the ledger.
            throw new IllegalStateException("boom");
        }, Runnable::run);
        assertEquals(List.of("a"), ran);
        JsonObject result = bodies.get(bodies.size() - 1);
        assertEquals("EXECUTION_FAILED", result.get("error_code").getAsString());
        assertEquals(Map.of("a", "failed"), ledger);
    }

    private static int sequence(JsonObject batch) {
        return batch.getAsJsonObject("collector").get("sequence_number").getAsInt();
    }
}
