/*
 * The start: does the Paper server's part and no more. It starts the stand-in collector API and the
 * stand-in server, loads the plug-in that plugin.yml names, runs 20 ticks a second for eight
 * seconds while two players play, queues a freeze and a kick on the API, then disables the plug-in.
 */
package standin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Example {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                StandardCharsets.UTF_8));
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        String key = "ap1x_example_key";
        CollectorApi api = new CollectorApi(key);
        Server server = new Server();
        World world = new World("world");
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                world.setType(x, 63, z, Material.STONE);
            }
        }
        world.setType(2, 64, 2, Material.STONE);
        Player alice = new Player("Alice", new Location(world, 0.5, 64, 0.5, 0, 0));
        Player bob = new Player("Bob", new Location(world, 4.5, 64, 0.5, 90, 10));
        alice.inventory.itemInMainHand = new ItemStack(Material.DIAMOND_SWORD, 1);
        server.join(alice);

        JavaPlugin plugin = server.load(
                Files.createTempDirectory(Path.of("target"), "plugins").toFile());
        Files.createDirectories(plugin.getDataFolder().toPath());
        Files.writeString(plugin.getDataFolder().toPath().resolve("config.yml"),
                "api_base_url: http://localhost:" + api.port() + "\ncollector_key: " + key
                        + "\ncommand_poll_seconds: 1.0\nheartbeat_seconds: 2.0\n");
        server.enable(plugin);

        PluginManager events = server.getPluginManager();
        Item diamonds = new Item(new ItemStack(Material.DIAMOND, 3));
        for (int tick = 1; tick <= 160; tick++) {
            alice.location = alice.location.clone().add(0.05, 0, 0);
            bob.location = bob.location.clone().add(0, 0, 0.05);
            switch (tick) {
                case 5 -> server.join(bob);
                case 10, 16 -> events.callEvent(
                        new PlayerAnimationEvent(alice, PlayerAnimationType.ARM_SWING));
                case 20 -> {
                    events.callEvent(new BlockBreakEvent(world.getBlockAt(2, 64, 2), alice));
                    world.setType(2, 64, 2, Material.AIR);
                }
                case 25 -> events.callEvent(new PlayerDropItemEvent(bob, diamonds));
                case 30 -> events.callEvent(new EntityPickupItemEvent(alice, diamonds));
                case 35 -> {
                    api.queue("{\"command_id\":\"example-freeze\","
                            + "\"command_type\":\"freeze_inventory\","
                            + "\"target\":{\"player_id\":\"" + bob.getUniqueId() + "\"},"
                            + "\"parameters\":{\"reason\":\"Trade review\","
                            + "\"duration_seconds\":600}}");
                    api.queue("{\"command_id\":\"example-kick\",\"command_type\":\"kick\","
                            + "\"target\":{\"player_id\":\"" + alice.getUniqueId() + "\"},"
                            + "\"parameters\":{\"reason\":\"Please reconnect\"}}");
                }
                case 100 -> {
                    PlayerDropItemEvent drop = new PlayerDropItemEvent(
                            bob, new Item(new ItemStack(Material.DIAMOND, 1)));
                    events.callEvent(drop);
                    System.out.println("[server] Bob's drop was "
                            + (drop.isCancelled() ? "refused" : "allowed"));
                }
                default -> { }
            }
            server.tick();
            // The pause is a fixed 50 ms after each tick, so any time spent in the tick lengthens
            // the loop beyond 50 ms a tick, unlike Paper's own tick loop, which waits only for
            // whatever is left of each 50 ms slot.
            Thread.sleep(50);
        }
        server.disable(plugin);
        Thread.sleep(500);
        api.stop();
        api.events("combat.action").forEach(event ->
                System.out.println("[server] combat.action kept by the API: " + event.get("data")));
    }
}
