/*
 * Stand-in for the Paper server API: the server. The host joins players, loads and enables plug-
 * ins and drives the ticks.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final BanList<PlayerProfile> profileBans = new BanList<>();
    private final Logger logger = Logger.getLogger("Server");

    public Server() { Bukkit.setServer(this); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    public BanList<PlayerProfile> getBanList(BanListType type) { return profileBans; }

    public Logger getLogger() { return logger; }

    /** Creates the class that plugin.yml names as main, with its data folder in pluginsFolder. */
    public JavaPlugin load(File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), name);
        return plugin;
    }

    public void enable(JavaPlugin plugin) { plugin.onEnable(); }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterEvents(plugin);
    }

    public void join(Player player) {
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
    }

    /** Runs one server tick on the calling thread, which is the server's tick thread. */
    public void tick() { scheduler.tick(); }
}
