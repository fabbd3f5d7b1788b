/*
 * Drives the techniques subcommand end to end. It covers listing, on/off toggles, variant changes,
 * info lookups, each error reply, a team override and tab completion. A restart then proves that
 * global and team technique values were saved apart from each other.
 */
package tellarix.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.suggestion.Suggestion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.BotSettings;
import tellarix.Harness;
import tellarix.team.TeamManager;

class TechniquesCommandTest {
    @Test
    void techniquesCommandsChangeAndKeepTheFlags(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice");
            assertTrue(h.run("@Alice /tellarix techniques list").contains("[Alice] ── TellaRix techniques ──"));
            assertTrue(h.run("@Alice /tellarix techniques maceswap off").contains("mace-swap: on → off"));
            // Variant changes also report old → new, so the default stun-slam variant is optimal.
            assertTrue(h.run("@Alice /tellarix techniques stun-slam variant easy").contains("stun-slam variant: optimal → easy"));
            // info accepts the shorter name backstab and answers for ground-backstab.
            assertTrue(h.run("@Alice /tellarix techniques info backstab").contains("ground-backstab (anti-shield)"));
            h.run("@Alice /tellarix techniques ground-backstab on");
            assertFalse(BotSettings.techniques.stunSlam);
            assertTrue(h.run("@Alice /tellarix techniques nosuch on").contains("Unknown technique 'nosuch'"));
            assertTrue(h.run("@Alice /tellarix techniques mace-swap maybe").contains("Use on or off (got 'maybe')"));
            assertTrue(h.run("@Alice /tellarix techniques stun-slam variant fast").contains("Invalid variant 'fast' for stun-slam"));
            assertTrue(h.run("@Alice /tellarix techniques mace-swap variant x").contains("mace-swap has no variants."));
            // A team command fails on a missing team before the technique is looked at.
            assertTrue(h.run("tellarix team red techniques mace-swap on").contains("No team named 'red'"));
            h.run("tellarix team red create");
            assertTrue(h.run("tellarix team red techniques breach-swap on").contains("breach-swap: off → on (team red)"));

            // Completion is asked of the server's dispatcher directly, using a console source; the
            // partial word mace must give exactly one name, mace-swap.
            var dispatcher = h.launcher.server.getCommands().getDispatcher();
            var src = h.launcher.server.createCommandSourceStack();
            List<String> names = dispatcher.getCompletionSuggestions(dispatcher.parse("tellarix techniques mace", src))
                    .join().getList().stream().map(Suggestion::getText).toList();
            assertEquals(List.of("mace-swap"), names);

            // After restart, the global flags keep their changes, and breach-swap is on for team
            // red only, not globally.
            h.restart();
            assertFalse(BotSettings.techniques.maceSwap);
            assertEquals(TechniqueConfig.StunSlamVariant.EASY, BotSettings.techniques.stunSlamVariant);
            assertTrue(BotSettings.techniques.groundBackstab);
            assertTrue(TeamManager.get("red").techniques.breachSwap);
            assertFalse(BotSettings.techniques.breachSwap);
        }
    }
}
