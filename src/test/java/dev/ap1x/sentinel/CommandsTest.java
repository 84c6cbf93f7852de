/*
 * Runs commands end to end through Harness. Each command is queued on the collector API and picked
 * up by the enabled plug-in, and the result it reports is checked for status and error code. The
 * tests cover the duplicate-delivery ledger surviving a restart, bans and unbans on the profile
 * ban list, the error code of each refused command, and quarantining a list of player ids.
 */
package dev.ap1x.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonObject;
import io.papermc.paper.ban.BanListType;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * Parameters with single quotes for double quotes; Harness.command swaps them.
     */
    private static final String REASON = "{'reason':'griefing'}";

    /**
     * JUnit gives each test a fresh empty directory, used here as the plugins folder.
     */
    @TempDir
    Path dir;

    @Test
    void aCommandRunsOnceAndIsReportedAgainFromTheLedgerAfterARestart() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player bob = h.player("Bob");
            h.server.join(bob);
            // This command's id is kick, the same as its type; the replay below reuses that id.
            assertOutcome(h.command("kick", "kick", bob.getUniqueId(), REASON), "succeeded", null);
            assertFalse(h.server.getOnlinePlayers().contains(bob));
            assertEquals("Disconnected: griefing", bob.shown.get(0));
            assertEquals("quit", h.awaitEvent("player.leave", bob).get("reason").getAsString());

            // Bob rejoins first, so a second real kick would show up as him going offline again.
            h.server.join(bob);
            // The restart disables and re-enables the plug-in, so the duplicate must be recognised
            // from the ledger kept in its data folder.
            h.restart();
            // Results are keyed by command id, so without clearing, command() would return the old
            // result at once.
            h.api.results.clear();
            JsonObject replay = h.command("kick", "kick", bob.getUniqueId(), REASON);
            assertOutcome(replay, "succeeded", null);
            assertEquals("Duplicate delivery; command was already executed.", message(replay));
            assertTrue(h.server.getOnlinePlayers().contains(bob));
        }
    }

    @Test
    void bansGoOnTheProfileBanListAndUnbansTakeThemOff() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            Player carol = h.player("Carol");
            h.server.join(carol);
            UUID absent = UUID.randomUUID();
            BanList<PlayerProfile> bans = Bukkit.getBanList(BanListType.PROFILE);

            assertOutcome(h.command("b1", "ban", carol.getUniqueId(), REASON), "succeeded", null);
            assertTrue(Bukkit.getOfflinePlayer(carol.getUniqueId()).isBanned());
            // Without a permanent flag the ban is permanent and has no expiry.
            assertNull(bans.getExpiration(new PlayerProfile(carol.getUniqueId())));
            assertEquals("Disconnected: Banned: griefing", carol.shown.get(0));

            String temporary = "{'reason':'x','permanent':false,'duration_seconds':";
            // 59 seconds is refused while 3600 is accepted, and the refused ban must leave no
            // entry behind.
            assertOutcome(h.command("b2", "ban", absent, temporary + "59}"),
                    "failed", "INVALID_PARAMETERS");
            assertFalse(Bukkit.getOfflinePlayer(absent).isBanned());
            assertOutcome(h.command("b3", "ban", absent, temporary + "3600}"), "succeeded", null);
            // The window of 3591 to 3600 seconds allows for time passing between the ban and this
            // check.
            long seconds = bans.getExpiration(new PlayerProfile(absent)).getEpochSecond()
                    - Instant.now().getEpochSecond();
            assertTrue(seconds > 3590 && seconds <= 3600, "expires in " + seconds);

            // An unban needs no online player; repeating it for the same id fails with NOT_BANNED.
            assertOutcome(h.command("u1", "unban", absent, REASON), "succeeded", null);
            assertFalse(Bukkit.getOfflinePlayer(absent).isBanned());
            assertOutcome(h.command("u2", "unban", absent, REASON), "failed", "NOT_BANNED");
        }
    }

    @Test
    void refusedCommandsReportTheirErrorCode() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            UUID someone = UUID.randomUUID();
            assertOutcome(h.command("c1", "kick", someone, REASON), "failed", "PLAYER_NOT_ONLINE");
            assertOutcome(h.command("c2", "mute", someone, REASON),
                    "failed", "COMMAND_UNSUPPORTED");
            // The same unsupported type with a malformed target gives INVALID_TARGET, so the
            // target is checked before the type is supported.
            assertOutcome(h.command("c3", "mute", "x", REASON), "failed", "INVALID_TARGET");
            // A blank reason wins over the offline target, so parameters are checked before
            // presence.
            assertOutcome(h.command("c4", "kick", someone, "{'reason':' '}"),
                    "failed", "INVALID_PARAMETERS");
            // Appended after REASON's closing brace, so expires_at ends up beside parameters in
            // the command, not inside them.
            String expired = REASON + ",'expires_at':'2020-01-01T00:00:00Z'";
            assertOutcome(h.command("c5", "kick", someone, expired),
                    "failed", "COMMAND_EXPIRED");
            // 604801 seconds is one second over seven days.
            String tooLong = "{'reason':'x','duration_seconds':604801}";
            assertOutcome(h.command("c6", "freeze_inventory", someone, tooLong),
                    "failed", "INVALID_PARAMETERS");
        }
    }

    @Test
    void aQuarantineFreezesEveryValidPlayerId() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.enable();
            // The target is "-" because the ids come from player_ids; the null and junk entries
            // are skipped, so two players are frozen.
            JsonObject result = h.command("q1", "quarantine_trade_chain", "-",
                    "{'reason':'chain','player_ids':['" + UUID.randomUUID() + "',null,'junk','"
                            + UUID.randomUUID() + "']}");
            assertOutcome(result, "succeeded", null);
            assertTrue(message(result).startsWith("Inventory movement blocked for 2 player(s)"));
            // A list with no valid id at all is refused.
            assertOutcome(h.command("q2", "quarantine_trade_chain", "-",
                            "{'reason':'chain','player_ids':['junk']}"),
                    "failed", "INVALID_PARAMETERS");
        }
    }

    private static String message(JsonObject result) {
        return result.getAsJsonObject("result").get("message").getAsString();
    }

    private static void assertOutcome(JsonObject result, String status, String errorCode) {
        assertEquals(status, result.get("status").getAsString(), result.toString());
        // A missing error_code compares as null, so passing null asserts that there is none.
        assertEquals(errorCode,
                result.has("error_code") ? result.get("error_code").getAsString() : null);
    }
}
