/*
 * Starts the plug-in against the local collector API the way a server would. It writes a config
 * pointing at that API, captures the plug-in log, and ticks the server until an expected outcome
 * appears. Tests create one Harness each with try-with-resources and call enable() before
 * expecting events. They read what the API received through events(), awaitEvent() and command().
 */
package dev.ap1x.sentinel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;
import standin.CollectorApi;

/** Joins the plug-in, the stand-in server and the stand-in collector API as the start does. */
final class Harness implements AutoCloseable {
    /**
     * Must match both the key the API is built with and the collector_key that enable() writes.
     */
    static final String KEY = "ap1x_test_key";

    final CollectorApi api = new CollectorApi(KEY);
    final Server server = new Server();
    final World world = new World("world");
    /**
     * Copy-on-write, because records can be appended by whichever thread logs while a test streams
     * the list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Path plugins;
    private final Handler logCapture = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    JavaPlugin plugin;

    Harness(Path plugins) throws Exception {
        this.plugins = plugins;
        // A 7 by 7 stone floor at y 63, so a player placed at y 64 by player() stands on ground.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                world.setType(x, 63, z, Material.STONE);
            }
        }
    }

    Player player(String name) {
        return new Player(name, new Location(world, 0.5, 64, 0.5, 0, 0));
    }

    /** Loads and enables the plug-in with a config pointing at the API, or with the given lines. */
    void enable(String... configLines) throws Exception {
        plugin = server.load(plugins.toFile());
        Files.createDirectories(plugin.getDataFolder().toPath());
        // The caller's lines come first, each ending in a newline.
        StringBuilder config = new StringBuilder(String.join("\n", configLines)).append('\n');
        // Short flush and poll intervals keep deliveries within the waits of until().
        for (String line : List.of("api_base_url: http://localhost:" + api.port(), "collector_key: "
                + KEY, "flush_interval_seconds: 0.05", "command_poll_seconds: 0.05")) {
            // A default is added only if its key with colon, such as api_base_url:, appears
            // nowhere yet, so enable("collector_key: key_1") keeps the bad key and adds the other
            // three defaults.
            if (config.indexOf(line.substring(0, line.indexOf(':') + 1)) < 0) {
                config.append(line).append('\n');
            }
        }
        Files.writeString(plugin.getDataFolder().toPath().resolve("config.yml"), config);
        // Attached before enabling, so messages logged during enable are captured.
        plugin.getLogger().addHandler(logCapture);
        server.enable(plugin);
    }

    void restart() throws Exception {
        server.disable(plugin);
        // The config is rewritten with defaults only, dropping any custom lines from the earlier
        // enable().
        enable();
    }

    void call(Event event) { server.getPluginManager().callEvent(event); }

    /** Ticks the server until the condition holds. */
    void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            // Each pass ticks the server once and sleeps 5 ms; the assertion fails the test after
            // 10 seconds.
            server.tick();
            Thread.sleep(5);
        }
    }

    /** The events of this type the API got, in order; with a player, only theirs. */
    List<JsonObject> events(String type, Player... player) {
        // Only the first player argument is used; with none, events of all players match.
        return api.events(type).stream()
                .filter(event -> player.length == 0 || event.get("player_id").getAsString()
                        .equals(player[0].getUniqueId().toString()))
                .toList();
    }

    JsonObject awaitEvent(String type, Player... player) throws InterruptedException {
        until(() -> !events(type, player).isEmpty());
        // Returns the data object of the earliest matching event.
        return events(type, player).get(0).getAsJsonObject("data");
    }

    /** Queues a command on the API and waits for its result; ' stands for " in parameters. */
    JsonObject command(String id, String type, Object target, String parameters)
            throws InterruptedException {
        // The target is inserted with toString, so a UUID or any string, such as a malformed id,
        // can be sent.
        api.queue(("{'command_id':'" + id + "','command_type':'" + type
                + "','target':{'player_id':'" + target + "'},'parameters':" + parameters + "}")
                .replace('\'', '"'));
        // A result already stored under this id ends the wait at once.
        until(() -> api.results.containsKey(id));
        return api.results.get(id);
    }

    @Override
    public void close() {
        if (plugin != null) {
            plugin.getLogger().removeHandler(logCapture);
        }
        api.stop();
    }
}
