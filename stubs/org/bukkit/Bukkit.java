/* Stand-in for the Paper server API: static calls go to the one running server. */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    /**
     * Replaces any server already set, unlike Bukkit, which throws UnsupportedOperationException
     * when the server is set a second time.
     */
    public static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return new OfflinePlayer(id); }

    public static BanList<PlayerProfile> getBanList(BanListType type) {
        return server.getBanList(type);
    }

    public static PlayerProfile createProfile(UUID id) { return new PlayerProfile(id); }

    public static Logger getLogger() { return server.getLogger(); }
}
