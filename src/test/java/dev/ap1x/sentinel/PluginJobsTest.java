/*
 * Checks the plug-in's event reporting and enforcement through Harness. Players join before or
 * after enable(), Bukkit events are fired with call(), and the events the collector API received
 * are read back by type and player. Most checks wait with awaitEvent() or until(), because
 * delivery happens on later ticks. Some checks that an event was not sent first wait for an event
 * fired later. One test calls the static movementState directly on its own world, without a
 * server.
 */
package dev.ap1x.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginJobsTest {
    @TempDir
    Path dir;

    @Test
    void enableAnnouncesCapabilitiesAndOnlinePlayers() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = h.player("Alice");
            h.server.join(alice);
            // Alice joined before enable, so her join event can only come from the plug-in
            // reporting players already online.
            h.enable();
            assertEquals("Alice", text(h.awaitEvent("player.join", alice), "display_name"));
            // Exactly one capabilities announcement per enable.
            assertEquals(1, h.events("collector.capabilities").size());
        }
    }

    @Test
    void eachConfigurationProblemDisablesTheCollector() throws Exception {
        String[][] cases = {
                {"api_base_url: \"\"", "api_base_url is empty"},
                {"api_base_url: http://collector.invalid", "api_base_url must use https"},
                {"collector_key: key_1", "collector_key is missing or malformed"}};
        for (String[] problem : cases) {
            // A fresh subfolder per case, so each plug-in gets its own data folder and config.
            try (Harness h = new Harness(Files.createTempDirectory(dir, "case"))) {
                h.enable(problem[0]);
                h.server.join(h.player("Alice"));
                // Thirty ticks give a running collector time to send Alice's join; no batch may
                // reach the API.
                for (int tick = 0; tick < 30; tick++) {
                    h.server.tick();
                }
                String refusal = "Collector disabled: " + problem[1];
                assertTrue(h.log.stream().anyMatch(line -> line.startsWith(refusal)), refusal);
                assertTrue(h.api.batches.isEmpty());
            }
        }
    }

    @Test
    void joinAndQuitAreReported() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player bob = h.player("Bob");
            h.server.join(bob);
            h.server.quit(bob);
            assertEquals("Bob", text(h.awaitEvent("player.join", bob), "display_name"));
            assertEquals("quit", text(h.awaitEvent("player.leave", bob), "reason"));
        }
    }

    @Test
    void aimIsSampledForLivingNonSpectators() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = h.player("Alice");
            // Yaw -450 must be reported as -90, one full turn added, and pitch 100 capped at 90.
            alice.location = new Location(h.world, 0.5, 64, 0.5, -450F, 100F);
            Player dead = h.player("Dead");
            dead.dead = true;
            Player spectator = h.player("Spectator");
            spectator.gameMode = GameMode.SPECTATOR;
            List.of(alice, dead, spectator).forEach(h.server::join);
            h.enable();
            JsonObject aim = h.awaitEvent("aim.sample", alice);
            assertEquals(-90.0, aim.get("yaw_deg").getAsDouble());
            assertEquals(90.0, aim.get("pitch_deg").getAsDouble());
            assertEquals(100.0, aim.get("sample_interval_ms").getAsDouble());
            assertTrue(h.events("aim.sample", dead).isEmpty());
            assertTrue(h.events("aim.sample", spectator).isEmpty());
        }
    }

    @Test
    void combatActionsCarryTheIntervalSinceTheSameActionAndWeapon() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player alice = h.player("Alice");
            // The main-hand item names the weapon of swings and melee hits.
            alice.inventory.itemInMainHand = new ItemStack(Material.DIAMOND_SWORD, 1);
            h.call(new PlayerAnimationEvent(alice, PlayerAnimationType.ARM_SWING));
            // The off-hand swing is expected to give no action, so five calls yield four actions.
            h.call(new PlayerAnimationEvent(alice, PlayerAnimationType.OFF_ARM_SWING));
            h.call(new PlayerAnimationEvent(alice, PlayerAnimationType.ARM_SWING));
            h.call(new EntityDamageByEntityEvent(alice));
            h.call(new ProjectileLaunchEvent(new Projectile(EntityType.ARROW, alice)));
            h.until(() -> h.events("combat.action").size() >= 4);
            List<JsonObject> actions = h.events("combat.action").stream()
                    .map(event -> event.getAsJsonObject("data")).toList();
            assertEquals(4, actions.size());
            assertEquals(List.of("swing", "swing", "melee_hit", "projectile_launch"),
                    actions.stream().map(action -> text(action, "action_type")).toList());
            assertEquals(List.of("diamond_sword", "diamond_sword", "diamond_sword", "arrow"),
                    actions.stream().map(action -> text(action, "weapon_id")).toList());
            // Only the second swing carries interval_ms, since it repeats the action and weapon of
            // the first; the melee hit and the arrow launch have no earlier match.
            assertEquals(List.of(false, true, false, false),
                    actions.stream().map(action -> action.has("interval_ms")).toList());
        }
    }

    @Test
    void movementIsSampledAndLabelledOnceAfterAServerMove() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = h.player("Alice");
            alice.sprinting = true;
            // A vertical velocity of -0.5 must be reported as -10.0, twenty times the value.
            alice.velocity = new Vector(0, -0.5, 0);
            Player bird = h.player("Bird");
            // At y 70 Bird is in the air above the floor at y 63, so the sample is not grounded.
            bird.location = new Location(h.world, 0.5, 70, 0.5, 0, 0);
            List.of(alice, bird).forEach(h.server::join);
            h.enable();
            JsonObject sample = h.awaitEvent("movement.sample", alice);
            assertTrue(sample.get("grounded").getAsBoolean());
            assertEquals(-10.0, sample.get("vertical_velocity").getAsDouble());
            assertEquals("sprinting", text(sample, "movement_state"));
            assertFalse(h.awaitEvent("movement.sample", bird).get("grounded").getAsBoolean());

            // Each move labels one sample; the test waits for a plain sample after it.
            List<Event> moves = List.of(new PlayerTeleportEvent(alice),
                    new PlayerRespawnEvent(alice), new PlayerChangedWorldEvent(alice),
                    new PlayerVelocityEvent(alice));
            // Each pass waits until one more labelled sample exists and the newest sample is back
            // to sprinting, so every move labels exactly one sample before the next move. labelled
            // is copied because the lambda needs an effectively final value.
            for (int i = 0; i < moves.size(); i++) {
                h.call(moves.get(i));
                int labelled = i + 1;
                h.until(() -> labels(h, alice).size() == labelled
                        && states(h, alice).get(states(h, alice).size() - 1).equals("sprinting"));
            }
            // A teleport and a world change are both labelled teleport_authorized.
            assertEquals(List.of("teleport_authorized", "respawn", "teleport_authorized",
                    "knockback"), labels(h, alice));
        }
    }

    private static List<String> states(Harness h, Player player) {
        return h.events("movement.sample", player).stream()
                .map(event -> text(event.getAsJsonObject("data"), "movement_state")).toList();
    }

    private static List<String> labels(Harness h, Player player) {
        // Alice sprints throughout, so any other state is a label left by a move.
        return states(h, player).stream().filter(state -> !state.equals("sprinting")).toList();
    }

    @Test
    void movementStatesFollowTheirPrecedence() {
        org.bukkit.World world = new org.bukkit.World("world");
        // Packed ice under block 0,0, honey under 1,0, water at foot height in 2,0, and nothing
        // under x 5.
        world.setType(0, 63, 0, Material.PACKED_ICE);
        world.setType(1, 63, 0, Material.HONEY_BLOCK);
        world.setType(2, 64, 0, Material.WATER);
        Location ice = new Location(world, 0.5, 64, 0.5, 0, 0);
        // Each row gives the expected state, the location and the flags, and the expected state
        // must beat every flag in its row. Read top to bottom, this gives the precedence: creative
        // or flying, vehicle, gliding, riptide, water at the feet even without the swimming flag,
        // climbing, slow falling as levitation, speed or jump boost, ice, honey as bounce,
        // sprinting, then walking.
        Object[][] cases = {
                {"admin_noclip", ice, "creative vehicle"},
                {"admin_noclip", ice, "flying vehicle"},
                {"vehicle", ice, "vehicle gliding"},
                {"gliding", ice, "gliding riptiding"},
                {"riptide", ice, "riptiding swimming"},
                {"swimming", new Location(world, 2.5, 64, 0.5, 0, 0), "climbing"},
                {"ladder", ice, "climbing LEVITATION"},
                {"levitation", ice, "SLOW_FALLING SPEED"},
                {"speed_effect", ice, "JUMP_BOOST"},
                {"ice", ice, "sprinting"},
                {"bounce", new Location(world, 1.5, 64, 0.5, 0, 0), "sprinting"},
                {"sprinting", new Location(world, 5.5, 64, 0.5, 0, 0), "sprinting"},
                {"walking", new Location(world, 5.5, 64, 0.5, 0, 0), ""}};
        for (Object[] c : cases) {
            Player player = new Player("P", (Location) c[1]);
            // An empty flag string splits into one empty token that matches no flag, so the last
            // row is plain walking.
            List<String> flags = List.of(((String) c[2]).split(" "));
            player.gameMode = flags.contains("creative") ? GameMode.CREATIVE : GameMode.SURVIVAL;
            player.flying = flags.contains("flying");
            player.insideVehicle = flags.contains("vehicle");
            player.gliding = flags.contains("gliding");
            player.riptiding = flags.contains("riptiding");
            player.swimming = flags.contains("swimming");
            player.climbing = flags.contains("climbing");
            player.sprinting = flags.contains("sprinting");
            // Potion tokens are matched against effect names, so the flags spell them in upper
            // case.
            for (PotionEffectType type : PotionEffectType.values()) {
                if (flags.contains(type.name())) {
                    player.potionEffects.add(type);
                }
            }
            assertEquals(c[0], AP1XSentinelPlugin.movementState(player, player.getLocation()),
                    c[2].toString());
        }
    }

    @Test
    void harvestingAndCraftingAreReportedExceptCreativeBreaks() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player builder = h.player("Builder");
            builder.gameMode = GameMode.CREATIVE;
            Player miner = h.player("Miner");
            // The creative break of the stone at 0,63,0 must not be reported; the miner's break at
            // 1,63,0 must be.
            h.call(new BlockBreakEvent(h.world.getBlockAt(0, 63, 0), builder));
            h.call(new BlockBreakEvent(h.world.getBlockAt(1, 63, 0), miner));
            h.call(new CraftItemEvent(miner, view(InventoryType.WORKBENCH),
                    () -> new ItemStack(Material.OAK_PLANKS, 4)));
            JsonObject crafted = h.awaitEvent("economy.crafting", miner);
            assertEquals("oak_planks", text(crafted, "resource_type"));
            assertEquals(4, crafted.get("quantity").getAsInt());
            // Counted only after the last-called crafting event has arrived, so exactly one
            // resource event is expected by then.
            assertEquals(1, h.events("economy.resource").size());
            JsonObject harvested = h.awaitEvent("economy.resource", miner);
            assertEquals("stone", text(harvested, "resource_type"));
            assertEquals(1, harvested.get("quantity").getAsInt());
            assertEquals("harvested", text(harvested, "origin_type"));
        }
    }

    @Test
    void aDropPickedUpByAnotherPlayerInTheWindowIsATransfer() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player alice = h.player("Alice");
            Player bob = h.player("Bob");
            Item own = new Item(new ItemStack(Material.STONE, 1));
            // Picking up one's own drop must not count as a transfer.
            h.call(new PlayerDropItemEvent(bob, own));
            h.call(new EntityPickupItemEvent(bob, own));
            Item given = new Item(new ItemStack(Material.DIAMOND, 3));
            h.call(new PlayerDropItemEvent(alice, given));
            h.call(new EntityPickupItemEvent(bob, given));
            // With no player given, this takes the first transfer of anyone.
            JsonObject transfer = h.awaitEvent("economy.transfer");
            assertEquals(1, h.events("economy.transfer").size());
            assertEquals(alice.getUniqueId().toString(), text(transfer, "from_player_id"));
            assertEquals(bob.getUniqueId().toString(), text(transfer, "to_player_id"));
            assertEquals("diamond", text(transfer, "item_type"));
            assertEquals(3, transfer.get("quantity").getAsInt());
        }
        // A new subfolder, so the custom window line goes into a new config.
        try (Harness h = new Harness(Files.createTempDirectory(dir, "window"))) {
            h.enable("transfer_pickup_window_seconds: 0");
            Player alice = h.player("Alice");
            Item late = new Item(new ItemStack(Material.DIAMOND, 1));
            h.call(new PlayerDropItemEvent(alice, late));
            // The 5 ms pause puts the pickup outside a zero-second window.
            Thread.sleep(5);
            h.call(new EntityPickupItemEvent(h.player("Bob"), late));
            // A later swing serves as a marker: once its event arrives, the pickup before it is
            // taken as handled, so no transfer means none was sent.
            h.call(new PlayerAnimationEvent(alice, PlayerAnimationType.ARM_SWING));
            h.awaitEvent("combat.action");
            assertTrue(h.events("economy.transfer").isEmpty());
        }
    }

    @Test
    void deliverySendsBoundedBatchesAndHeartbeats() throws Exception {
        try (Harness h = new Harness(dir)) {
            List.of(h.player("Alice"), h.player("Bob")).forEach(h.server::join);
            // Batches of at most two events and heartbeats every 0.05 s; the wait needs at least
            // three batches and one heartbeat.
            h.enable("max_batch_events: 2", "heartbeat_seconds: 0.05");
            h.until(() -> h.api.batches.size() >= 3 && !h.api.heartbeats.isEmpty());
            h.api.batches.forEach(batch -> assertTrue(batch.getAsJsonArray("events").size() <= 2));
            // Both players joined before enable, so both count as online.
            assertEquals(2, h.api.heartbeats.get(0).get("online_players").getAsInt());
        }
    }

    @Test
    void aFrozenPlayerCannotMoveItemsOutOfTheirInventory() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player alice = h.player("Alice");
            Player bob = h.player("Bob");
            var freeze = h.command("f1", "freeze_inventory", bob.getUniqueId(), "{'reason':'x'}");
            assertEquals("succeeded", text(freeze, "status"));
            // A one-diamond drop must be cancelled for Bob, and he is shown the freeze notice.
            assertTrue(dropRefused(h, bob));
            assertEquals("Ваш инвентарь временно заморожен администрацией.", bob.shown.get(0));
            assertFalse(dropRefused(h, alice));
            InventoryView chest = view(InventoryType.CHEST);
            // A crafting view is the player's own inventory screen, where clicks stay allowed; a
            // chest view is a second inventory, where clicks and drags are cancelled.
            InventoryView own = view(InventoryType.CRAFTING);
            assertTrue(cancelled(h, new InventoryClickEvent(bob, chest)));
            assertTrue(cancelled(h, new InventoryDragEvent(bob, chest)));
            assertFalse(cancelled(h, new InventoryClickEvent(bob, own)));
            assertFalse(cancelled(h, new InventoryDragEvent(bob, view(InventoryType.CREATIVE))));
            assertFalse(cancelled(h, new InventoryClickEvent(alice, chest)));

            h.server.disable(h.plugin);
            Path freezes = h.plugin.getDataFolder().toPath().resolve("freezes.json");
            // replace swaps every closing brace, so this expects a flat object; it adds Alice with
            // an expiry in the past.
            Files.writeString(freezes, Files.readString(freezes).replace("}",
                    ",\"" + alice.getUniqueId() + "\":\"2020-01-01T00:00:00Z\"}"));
            // After re-enabling, Bob's freeze is read back from the file and still holds, while
            // Alice's expired entry is ignored.
            h.enable();
            assertTrue(dropRefused(h, bob));
            assertFalse(dropRefused(h, alice));
        }
    }

    private static boolean dropRefused(Harness h, Player player) {
        Item item = new Item(new ItemStack(Material.DIAMOND, 1));
        return cancelled(h, new PlayerDropItemEvent(player, item));
    }

    /**
     * The cancelled flag is read right after call() returns, so the handlers must have run by
     * then.
     */
    private static boolean cancelled(Harness h, Event event) {
        h.call(event);
        return event.isCancelled();
    }

    private static InventoryView view(InventoryType top) {
        return new InventoryView(new Inventory(top));
    }

    private static String text(JsonObject object, String key) {
        return object.get(key).getAsString();
    }
}
