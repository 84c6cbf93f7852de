/* Stand-in for the Paper server API: a player by UUID, whether or not they ever joined. */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.time.Instant;
import java.util.UUID;
import org.bukkit.entity.Player;

public final class OfflinePlayer {
    private final UUID id;

    public OfflinePlayer(UUID id) { this.id = id; }

    /** The online player with this UUID, or null. */
    public Player getPlayer() {
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public boolean isBanned() {
        return Bukkit.getBanList(BanListType.PROFILE).isBanned(new PlayerProfile(id));
    }

    public void ban(String reason, Instant expires, String source) {
        Bukkit.getBanList(BanListType.PROFILE).add(new PlayerProfile(id), expires);
    }
}
