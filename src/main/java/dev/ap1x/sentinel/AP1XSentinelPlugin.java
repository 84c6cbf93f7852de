/*
 * Collects gameplay telemetry on a Paper server and exchanges it with a remote API: event handlers
 * and scheduled samplers turn presence, aim, combat timing, movement, block harvesting, crafting
 * and drop-to-pickup item transfers into events queued on CollectorCore. CollectorCore sends
 * batches through send on async timer tasks. Commands that CollectorCore fetches are executed by
 * execute, which kicks, bans, unbans or freezes players. Freezes live in frozenUntil, are checked
 * by the drop and inventory handlers, and are saved to freezes.json. onEnable must validate the
 * configuration and build core before it registers any listener or task, because the handlers use
 * core without checking for null.
 */
package dev.ap1x.sentinel;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.papermc.paper.ban.BanListType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Acts as both the plugin entry point and the single listener for every event handler below, so
 * all per-player maps are owned by this one instance.
 */
public final class AP1XSentinelPlugin extends JavaPlugin implements Listener {

    static final String VERSION = "1.0.0";

    private final Gson gson = new Gson();
    /**
     * Holds a one-shot movement state per player, set by the teleport, respawn, world-change and
     * velocity handlers. The next movement sample removes the entry and reports that state in
     * place of the computed one; a later write before that sample replaces an earlier one.
     */
    private final Map<UUID, String> exemptUntilNextSample = new ConcurrentHashMap<>();
    /**
     * Maps a player to keys of the form "action|weapon", each holding the epoch milliseconds of
     * that pair's last occurrence, so that combat can report the gap between repeats. The entry is
     * cleared when the player quits.
     */
    private final Map<UUID, Map<String, Long>> lastActionAt = new HashMap<>();
    /**
     * Holds the time a player was first seen off the ground. putIfAbsent keeps the earliest time
     * while the player stays airborne, and the entry is removed as soon as a sample finds them
     * grounded.
     */
    private final Map<UUID, Long> airborneSince = new HashMap<>();
    /**
     * Maps a dropped Item entity's UUID to who dropped it and when. Entries are removed when the
     * item is picked up or when expireState finds them older than the transfer window.
     */
    private final Map<UUID, DroppedItem> dropped = new HashMap<>();
    /**
     * Holds the instant each frozen player's freeze ends. An entry whose instant has passed counts
     * as not frozen even before expireState deletes it.
     */
    private final Map<UUID, Instant> frozenUntil = new ConcurrentHashMap<>();

    private CollectorCore core;
    private HttpClient httpClient;
    private String apiBaseUrl;
    private String collectorKey;
    private Duration requestTimeout;
    /**
     * Holds the transfer window in milliseconds: the configured 120 seconds become 120000.
     */
    private long transferWindowMillis;

    private record DroppedItem(UUID owner, long droppedAtMillis, String itemType, int amount) {}

    @Override
    public void onEnable() {
        // Writes the bundled default config only when none exists yet, so the getConfig reads
        // below always find their keys or fall back to the inline defaults.
        saveDefaultConfig();
        // Strips any run of trailing slashes, so that appending a request path that starts with a
        // slash in send yields exactly one slash.
        apiBaseUrl = getConfig().getString("api_base_url", "").trim()
                .replaceAll("/+$", "");
        collectorKey = getConfig().getString("collector_key", "").trim();
        String problem = configurationProblem();
        // Returning here leaves core null, registers no listeners and schedules no tasks.
        // onDisable relies on that null to skip its work.
        if (problem != null) {
            getLogger().severe("Collector disabled: " + problem + ".");
            return;
        }
        // Converts seconds to milliseconds and truncates any fraction: 15.0 becomes 15000 ms. The
        // same duration serves as the connect timeout and as every request's timeout.
        requestTimeout = Duration.ofMillis(
                (long) (getConfig().getDouble("request_timeout_seconds", 15.0) * 1000.0));
        transferWindowMillis = getConfig().getLong("transfer_pickup_window_seconds", 120L) * 1000L;
        httpClient = HttpClient.newBuilder().connectTimeout(requestTimeout).build();
        // Clamps the batch size to 1–5000 and the queue limit to 100–1,000,000 before
        // CollectorCore sees them. Command outcomes are kept in commands.json through FileLedger,
        // and core warnings go to this plugin's logger.
        core = new CollectorCore("minecraft", VERSION, this::send,
                clamp(getConfig().getInt("max_batch_events", 400), 1, 5000),
                clamp(getConfig().getInt("max_queued_events", 20000), 100, 1000000),
                new FileLedger(getDataFolder().toPath().resolve("commands.json"), gson),
                message -> getLogger().warning(message));
        // Loads freezes before listeners are registered, so a freeze from before a restart is
        // already in force for the first inventory event.
        loadFreezes();
        // Uses a LinkedHashMap so the signals keep this insertion order when serialized.
        Map<String, Object> signals = new LinkedHashMap<>();
        signals.put("presence", true);
        signals.put("aim", true);
        signals.put("combat_interval", true);
        signals.put("movement", true);
        signals.put("economy_transfer", Map.of(
                "available", true,
                "reason", "drop/pickup transfers only"));
        signals.put("resource_lifecycle", true);
        core.enqueue("collector.capabilities", null,
                Map.of("signals", signals, "features", Map.of("inventory_freeze", true)));
        // Players already online when the plugin enables, for example after a reload, never
        // trigger onJoin, so their presence is announced here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            core.enqueue("player.join", player.getUniqueId().toString(),
                    Map.of("display_name", player.getName()));
        }
        // Registration comes only after core exists, because every handler enqueues on it
        // directly.
        getServer().getPluginManager().registerEvents(this, this);
        // Turns a sample rate in hertz into a period in server ticks at 20 ticks per second. 10 Hz
        // gives 2 ticks, 4 Hz gives 5, and 3 Hz gives round(6.67) = 7. sampleAim receives the
        // nominal period in milliseconds: 2 ticks × 50 = 100 ms.
        long aimPeriod = Math.max(1,
                Math.round(20.0 / clamp(getConfig().getInt("aim_sample_hz", 10), 1, 20)));
        long movePeriod = Math.max(1,
                Math.round(20.0 / clamp(getConfig().getInt("movement_sample_hz", 4), 1, 20)));
        Bukkit.getScheduler().runTaskTimer(this,
                () -> sampleAim(aimPeriod * 50.0), aimPeriod, aimPeriod);
        Bukkit.getScheduler().runTaskTimer(this, this::sampleMovement, movePeriod, movePeriod);
        // Runs expireState every 600 ticks, about every 30 seconds at full tick rate.
        Bukkit.getScheduler().runTaskTimer(this, this::expireState, 600L, 600L);
        long flush = ticks(getConfig().getDouble("flush_interval_seconds", 1.0));
        long poll = ticks(getConfig().getDouble("command_poll_seconds", 3.0));
        long heartbeat = ticks(getConfig().getDouble("heartbeat_seconds", 30.0));
        // Flushing runs off the main thread, so network waits never stall the game loop.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> core.flush(System.currentTimeMillis()), flush, flush);
        // Polling also runs async. The second argument lets CollectorCore hand work back to the
        // main server thread through runTask, where the Bukkit calls in execute belong.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> core.pollCommands(this::execute, task -> Bukkit.getScheduler().runTask(this, task)),
                poll, poll);
        // The heartbeat runs on the main thread because it reads the online player list.
        Bukkit.getScheduler().runTaskTimer(this,
                () -> core.heartbeat(Bukkit.getOnlinePlayers().size()), heartbeat, heartbeat);
        getLogger().info("AP1X SENTINEL collector " + VERSION + " started (instance "
                + core.instanceId() + ").");
    }

    @Override
    public void onDisable() {
        // core is null only when onEnable rejected the configuration, so there is nothing to flush
        // or save.
        if (core == null) {
            return;
        }
        // Best-effort final drain.
        core.flush(System.currentTimeMillis());
        // Saves freezes after the final flush so the current frozenUntil contents survive the
        // shutdown.
        saveFreezes();
    }

    private String configurationProblem() {
        if (apiBaseUrl.isEmpty()) {
            return "api_base_url is empty";
        }
        if (!apiBaseUrl.startsWith("https://")
                && !apiBaseUrl.startsWith("http://localhost")
                && !apiBaseUrl.startsWith("http://127.0.0.1")) {
            return "api_base_url must use https (plain http is accepted only for localhost)";
        }
        if (!collectorKey.startsWith("ap1x_")) {
            return "collector_key is missing or malformed";
        }
        return null;
    }

    /**
     * Builds one authenticated JSON request against apiBaseUrl plus path and returns a future
     * holding the status code and body. Non-2xx statuses still complete normally, while transport
     * failures and timeouts complete the future exceptionally, as HttpClient.sendAsync does.
     */
    private CompletableFuture<CollectorCore.Response> send(
            String method, String path, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiBaseUrl + path))
                .timeout(requestTimeout)
                .header("Authorization", "Bearer " + collectorKey)
                .header("Content-Type", "application/json");
        // GET requests carry no body. Any other method sends the body as UTF-8, with null sent as
        // an empty string.
        request = "GET".equals(method) ? request.GET()
                : request.method(method, HttpRequest.BodyPublishers.ofString(
                body == null ? "" : body, StandardCharsets.UTF_8));
        return httpClient.sendAsync(request.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> new CollectorCore.Response(
                        response.statusCode(), response.body()));
    }

    /**
     * Players are identified to the API by their UUID string, never by name.
     */
    private static String id(Player player) {
        return player.getUniqueId().toString();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        core.enqueue("player.join", id(event.getPlayer()),
                Map.of("display_name", event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        core.enqueue("player.leave", uuid.toString(), Map.of("reason", "quit"));
        lastActionAt.remove(uuid);
        airborneSince.remove(uuid);
        exemptUntilNextSample.remove(uuid);
    }

    /**
     * Emits one aim sample per living, non-spectator player per tick period. intervalMs is the
     * scheduled period, not a measured gap.
     */
    private void sampleAim(double intervalMs) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            Location location = player.getLocation();
            // Java's remainder keeps the sign, so yaw stays within (-360, 360): 370 becomes 10 and
            // -450 becomes -90.
            float yaw = location.getYaw() % 360F;
            core.enqueue("aim.sample", id(player), Map.of(
                    "yaw_deg", (double) yaw,
                    "pitch_deg", (double) Math.max(-90F, Math.min(90F, location.getPitch())),
                    "sample_interval_ms", intervalMs));
        }
    }

    /**
     * Records a combat action and, when the same action with the same weapon happened before, the
     * gap since then. Map.put returns the previous timestamp: swings at 1000 ms and 1350 ms give
     * an interval_ms of 350.
     */
    private void combat(Player player, String action, String weapon) {
        long now = System.currentTimeMillis();
        Map<String, Long> last = lastActionAt.computeIfAbsent(
                player.getUniqueId(), playerId -> new HashMap<>());
        String key = action + "|" + weapon;
        Long previous = last.put(key, now);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("action_type", action);
        data.put("weapon_id", weapon);
        // Gaps over ten minutes (600000 ms), and first occurrences, produce no interval_ms at all
        // rather than a huge value.
        if (previous != null && now - previous <= 600000L) {
            data.put("interval_ms", (double) (now - previous));
        }
        core.enqueue("combat.action", id(player), data);
    }

    /**
     * Returns the path part of the held item's namespaced key, for example "diamond_sword", or
     * "hand" when the main hand is empty.
     */
    private static String heldItem(Player player) {
        Material type = player.getInventory().getItemInMainHand().getType();
        return type == Material.AIR ? "hand" : type.getKey().getKey();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        // Only arm swings count. Other animation types are ignored.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }
        combat(event.getPlayer(), "swing", heldItem(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct player damagers count here. A projectile hit names the projectile as
        // damager, so ranged attacks are recorded at launch in onShoot instead.
        if (event.getDamager() instanceof Player player) {
            combat(player, "melee_hit", heldItem(player));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (projectile.getShooter() instanceof Player player) {
            // For projectiles the weapon id is the projectile's entity type key, for example
            // "arrow", not the item held.
            combat(player, "projectile_launch", projectile.getType().getKey().getKey());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Movement sampled right after a teleport would look like an impossible jump, so the next
        // sample is labelled instead of classified.
        exemptUntilNextSample.put(event.getPlayer().getUniqueId(), "teleport_authorized");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Unlike the teleport and velocity handlers, this one has no ignoreCancelled, since
        // respawns always proceed.
        exemptUntilNextSample.put(event.getPlayer().getUniqueId(), "respawn");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        exemptUntilNextSample.put(event.getPlayer().getUniqueId(), "teleport_authorized");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        // Server-applied velocity, such as knockback, marks only the next sample. Later samples
        // are classified normally again.
        exemptUntilNextSample.put(event.getPlayer().getUniqueId(), "knockback");
    }

    /**
     * Samples every living player's position, grounded flag, vertical speed and movement state.
     * Spectators are sampled too and fall under admin_noclip.
     */
    private void sampleMovement() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isDead()) {
                continue;
            }
            Location location = player.getLocation();
            UUID uuid = player.getUniqueId();
            boolean grounded = standsOnSomething(location);
            if (grounded) {
                airborneSince.remove(uuid);
            } else {
                airborneSince.putIfAbsent(uuid, now);
            }
            // Removing the exemption here makes it last exactly one sample.
            String state = exemptUntilNextSample.remove(uuid);
            if (state == null) {
                state = movementState(player, location);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("x", location.getX());
            data.put("y", location.getY());
            data.put("z", location.getZ());
            data.put("grounded", grounded);
            // Bukkit velocity is in blocks per tick, so it is scaled by 20 to blocks per second:
            // -0.5 becomes -10.0.
            data.put("vertical_velocity", player.getVelocity().getY() * 20.0);
            data.put("movement_state", state);
            data.put("world_id", location.getWorld().getName());
            core.enqueue("movement.sample", uuid.toString(), data);
        }
    }

    /**
     * Probes the four corners of a 0.6-wide footprint, 0.08 blocks below the feet. Any
     * non-passable block under any corner counts as ground, so standing on an edge still counts as
     * grounded.
     */
    private static boolean standsOnSomething(Location location) {
        for (double dx : new double[]{-0.3, 0.3}) {
            for (double dz : new double[]{-0.3, 0.3}) {
                Block below = location.clone().add(dx, -0.08, dz).getBlock();
                if (!below.isPassable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Classifies movement by the first matching condition, so the order sets precedence. For
     * example, a creative player in a boat reports admin_noclip, not vehicle, and a sprinting
     * player with Speed reports speed_effect.
     */
    static String movementState(Player player, Location location) {
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR || player.isFlying()) {
            return "admin_noclip";
        }
        if (player.isInsideVehicle()) {
            return "vehicle";
        }
        if (player.isGliding()) {
            return "gliding";
        }
        if (player.isRiptiding()) {
            return "riptide";
        }
        if (player.isSwimming() || location.getBlock().isLiquid()) {
            return "swimming";
        }
        if (player.isClimbing()) {
            return "ladder";
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return "levitation";
        }
        if (player.hasPotionEffect(PotionEffectType.SPEED)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            return "speed_effect";
        }
        // Looks half a block below the feet, into the block the player stands on, for ice and
        // bouncy surfaces.
        Material below = location.clone().add(0, -0.5, 0).getBlock().getType();
        if (below == Material.ICE || below == Material.PACKED_ICE
                || below == Material.BLUE_ICE || below == Material.FROSTED_ICE) {
            return "ice";
        }
        if (below == Material.SLIME_BLOCK || below == Material.HONEY_BLOCK) {
            return "bounce";
        }
        return player.isSprinting() ? "sprinting" : "walking";
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Creative breaks are skipped because they do not cost or yield resources.
        if (event.getPlayer().getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // Each broken block counts as quantity 1 of the block's own type, whatever it drops.
        core.enqueue("economy.resource", id(event.getPlayer()), Map.of(
                "resource_type", event.getBlock().getType().getKey().getKey(),
                "quantity", 1,
                "origin_type", "harvested"));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Reports the recipe's result amount, with a floor of 1.
        var result = event.getRecipe().getResult();
        core.enqueue("economy.crafting", id(player), Map.of(
                "resource_type", result.getType().getKey().getKey(),
                "quantity", Math.max(1, result.getAmount())));
    }

    /**
     * Runs at HIGHEST rather than MONITOR so that cancelling a frozen player's drop happens while
     * other plugins can still observe the cancellation.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (isFrozen(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(Component.text(
                    "Ваш инвентарь временно заморожен администрацией."));
            return;
        }
        Item item = event.getItemDrop();
        var stack = item.getItemStack();
        // Keyed by the dropped entity's UUID so the pickup handler can match this exact stack
        // later. The amount is the stack size at drop time.
        dropped.put(item.getUniqueId(), new DroppedItem(player.getUniqueId(),
                System.currentTimeMillis(), stack.getType().getKey().getKey(), stack.getAmount()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player receiver)) {
            return;
        }
        // Removing before any check means each drop is considered at most once, even when the
        // pickup is ignored.
        DroppedItem drop = dropped.remove(event.getItem().getUniqueId());
        // Untracked items and owners picking up their own drops are not transfers.
        if (drop == null || drop.owner().equals(receiver.getUniqueId())) {
            return;
        }
        // Only pickups inside the transfer window count as transfers.
        if (System.currentTimeMillis() - drop.droppedAtMillis() > transferWindowMillis) {
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("from_player_id", drop.owner().toString());
        data.put("to_player_id", receiver.getUniqueId().toString());
        data.put("item_type", drop.itemType());
        data.put("quantity", drop.amount());
        data.put("item_instance_id", event.getItem().getUniqueId().toString());
        data.put("transfer_context", "drop_pickup");
        // No single subject player is passed, because the event involves two players who are named
        // inside data.
        core.enqueue("economy.transfer", null, data);
    }

    /**
     * Compares against the current time, so a freeze ends exactly at its instant even if
     * expireState has not yet pruned it.
     */
    private boolean isFrozen(UUID player) {
        Instant until = frozenUntil.get(player);
        return until != null && until.isAfter(Instant.now());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)
                || !isFrozen(player.getUniqueId())) {
            return;
        }
        var top = event.getView().getTopInventory().getType();
        // CRAFTING is the top inventory of the player's own survival inventory view and CREATIVE
        // that of creative mode.
        if (top == InventoryType.CRAFTING || top == InventoryType.CREATIVE) {
            return; // The player's own inventory view is not blocked.
        }
        event.setCancelled(true);
        player.sendMessage(Component.text(
                "Ваш инвентарь временно заморожен администрацией."));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)
                || !isFrozen(player.getUniqueId())) {
            return;
        }
        var top = event.getView().getTopInventory().getType();
        if (top != InventoryType.CRAFTING && top != InventoryType.CREATIVE) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs every 30 seconds. freezes.json is rewritten only if at least one freeze actually
     * expired.
     */
    private void expireState() {
        Instant now = Instant.now();
        if (frozenUntil.values().removeIf(until -> !until.isAfter(now))) {
            saveFreezes();
        }
        // With a 120000 ms window and a current time of 1,000,000, drops stamped before 880,000
        // are forgotten.
        long cutoff = System.currentTimeMillis() - transferWindowMillis;
        dropped.values().removeIf(drop -> drop.droppedAtMillis() < cutoff);
    }

    private Path freezeFile() {
        return getDataFolder().toPath().resolve("freezes.json");
    }

    /**
     * Reads freezes.json as a map from UUID string to ISO-8601 instant. A missing or empty file
     * means no freezes. A malformed entry stops the load with a warning, leaving any entries
     * already added in place.
     */
    private void loadFreezes() {
        try {
            if (!Files.exists(freezeFile())) {
                return;
            }
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> stored = gson.fromJson(
                    Files.readString(freezeFile()), type);
            if (stored == null) {
                return;
            }
            stored.forEach((player, until) -> frozenUntil.put(
                    UUID.fromString(player), Instant.parse(until)));
        } catch (IOException | RuntimeException ex) {
            getLogger().warning("Could not read freezes.json: " + ex.getMessage());
        }
    }

    /**
     * Snapshots frozenUntil into strings. Instant.toString writes ISO-8601, which Instant.parse in
     * loadFreezes reads back. The data folder is created first because it may not exist yet.
     */
    private void saveFreezes() {
        Map<String, String> stored = new LinkedHashMap<>();
        frozenUntil.forEach((player, until) -> stored.put(player.toString(), until.toString()));
        try {
            Files.createDirectories(getDataFolder().toPath());
            Files.writeString(freezeFile(), gson.toJson(stored));
        } catch (IOException ex) {
            getLogger().warning("Could not write freezes.json: " + ex.getMessage());
        }
    }

    // ---- Server commands ----

    private CollectorCore.Outcome execute(JsonObject command) {
        // Dispatches one remote command to its action and returns an Outcome for CollectorCore. A
        // missing or non-object parameters field becomes an empty object, so the lookups below
        // never start from a missing container.
        String type = CollectorCore.string(command, "command_type");
        JsonObject parameters = command.has("parameters")
                && command.get("parameters").isJsonObject()
                ? command.getAsJsonObject("parameters") : new JsonObject();
        String reason = CollectorCore.string(parameters, "reason");
        // This command carries its players in parameters.player_ids rather than a target. Null and
        // unparsable entries are skipped, and it fails only when no valid UUID remains.
        if ("quarantine_trade_chain".equals(type)) {
            List<UUID> ids = new ArrayList<>();
            JsonArray raw = parameters.has("player_ids")
                    && parameters.get("player_ids").isJsonArray()
                    ? parameters.getAsJsonArray("player_ids") : new JsonArray();
            for (JsonElement element : raw) {
                UUID parsed = parseUuid(element.isJsonNull() ? null : element.getAsString());
                if (parsed != null) {
                    ids.add(parsed);
                }
            }
            if (ids.isEmpty()) {
                return CollectorCore.Outcome.fail("INVALID_PARAMETERS",
                        "No valid player UUIDs in player_ids.");
            }
            return freeze(ids, parameters);
        }
        // Every other command needs target.player_id to be a valid UUID before its type is even
        // checked, so an unknown type with a bad target reports INVALID_TARGET.
        JsonObject target = command.has("target")
                && command.get("target").isJsonObject()
                ? command.getAsJsonObject("target") : new JsonObject();
        UUID uuid = parseUuid(CollectorCore.string(target, "player_id"));
        if (uuid == null) {
            return CollectorCore.Outcome.fail("INVALID_TARGET",
                    "Target is not a Minecraft player UUID.");
        }
        // Looks the player up by UUID, which works whether or not they have joined before, so ban
        // and unban can apply to absent players.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        switch (type == null ? "" : type) {
            // Kick succeeds only when the player is connected to this server.
            case "kick" -> {
                Player online = offline.getPlayer();
                if (online == null) {
                    return CollectorCore.Outcome.fail("PLAYER_NOT_ONLINE",
                            "Player is not connected to this server.");
                }
                online.kick(Component.text(reason));
                return CollectorCore.Outcome.ok("Player kicked.");
            }
            case "ban" -> {
                // A ban is permanent unless permanent is present and false. {"permanent": false,
                // "duration_seconds": 3600} expires one hour from now, while a missing or null
                // duration reads as 0 and fails the 60-second minimum.
                boolean permanent = !parameters.has("permanent")
                        || parameters.get("permanent").getAsBoolean();
                Instant expires = null;
                if (!permanent) {
                    long seconds = parameters.has("duration_seconds")
                            && !parameters.get("duration_seconds").isJsonNull()
                            ? parameters.get("duration_seconds").getAsLong() : 0;
                    if (seconds < 60) {
                        return CollectorCore.Outcome.fail("INVALID_PARAMETERS",
                                "Temporary ban needs duration_seconds >= 60.");
                    }
                    expires = Instant.now().plusSeconds(seconds);
                }
                // A null expiry makes the ban permanent. A player who is online is then kicked so
                // the ban takes effect at once.
                offline.ban(reason, expires, "AP1X SENTINEL");
                Player online = offline.getPlayer();
                if (online != null) {
                    online.kick(Component.text("Banned: " + reason));
                }
                return CollectorCore.Outcome.ok(permanent
                        ? "Permanent ban added to the server ban list."
                        : "Temporary ban until " + expires + ".");
            }
            case "unban" -> {
                // Checks first so that pardoning a player who is not banned reports NOT_BANNED
                // instead of a silent success.
                if (!offline.isBanned()) {
                    return CollectorCore.Outcome.fail("NOT_BANNED",
                            "Player is not banned on this server.");
                }
                BanList<PlayerProfile> bans = Bukkit.getBanList(BanListType.PROFILE);
                bans.pardon(Bukkit.createProfile(uuid));
                return CollectorCore.Outcome.ok("Ban removed.");
            }
            case "freeze_inventory" -> {
                return freeze(List.of(uuid), parameters);
            }
            default -> {
                return CollectorCore.Outcome.fail("COMMAND_UNSUPPORTED",
                        "Command type '" + type + "' is not supported by this collector.");
            }
        }
    }

    /**
     * Freezes every target until the same instant and persists at once. Duration defaults to 3600
     * seconds and must lie between 60 and 604800 (seven days). A new freeze replaces an existing
     * one, even a later one.
     */
    private CollectorCore.Outcome freeze(List<UUID> targets, JsonObject parameters) {
        long seconds = parameters.has("duration_seconds")
                && !parameters.get("duration_seconds").isJsonNull()
                ? parameters.get("duration_seconds").getAsLong() : 3600L;
        if (seconds < 60 || seconds > 604800) {
            return CollectorCore.Outcome.fail("INVALID_PARAMETERS",
                    "duration_seconds must be between 60 and 604800.");
        }
        Instant until = Instant.now().plusSeconds(seconds);
        for (UUID target : targets) {
            frozenUntil.put(target, until);
        }
        saveFreezes();
        return CollectorCore.Outcome.ok("Inventory movement blocked for "
                + targets.size() + " player(s) until " + until + "; no items were removed.");
    }

    /**
     * Returns null for null or malformed input so callers can treat both as "no valid UUID".
     */
    private static UUID parseUuid(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Converts seconds to ticks with a floor of one tick: 1.0 becomes 20, 3.0 becomes 60, and 0.01
     * rounds to 0, which is raised to 1.
     */
    private static long ticks(double seconds) {
        return Math.max(1, Math.round(seconds * 20.0));
    }

    /**
     * Persists CollectorCore's command-outcome map as a JSON object of strings in the given file.
     */
    private record FileLedger(Path file, Gson gson)
            implements CollectorCore.LedgerStore {

        @Override
        public Map<String, String> load() {
            try {
                if (!Files.exists(file)) {
                    return Map.of();
                }
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> stored = gson.fromJson(Files.readString(file), type);
                return stored == null ? Map.of() : stored;
            } catch (IOException | RuntimeException ex) {
                Bukkit.getLogger().warning(
                        "AP1X: could not read commands.json: " + ex.getMessage());
                return Map.of();
            }
        }

        @Override
        public void save(Map<String, String> outcomes) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, gson.toJson(outcomes));
            } catch (IOException ex) {
                Bukkit.getLogger().warning(
                        "AP1X: could not persist commands.json: " + ex.getMessage());
            }
        }
    }
}
