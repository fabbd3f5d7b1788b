/*
 * Checks one full cycle: the plug-in enables, registers the tellarix command tree, writes its
 * settings to settings.json on stop and clears its in-memory teams and settings, then reads both
 * back when the server starts again in the same folder.
 */
package tellarix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.platform.Internals;
import tellarix.team.TeamManager;

class StartTest {
    @Test
    void startsStopsAndKeepsSettingsAndTeams(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            assertTrue(h.log().contains("[TellaRix] Enabled"), h.log());
            assertNotNull(Internals.get());
            assertNotNull(h.launcher.server.getCommands().getDispatcher().getRoot().getChild("tellarix"));
            h.run("tellarix team red create", "tellarix techniques breach-swap on");
            // Once stopped, the team and the breach-swap setting are gone from memory while the
            // file still has them, so the checks after start prove they were loaded from disk.
            h.run("stop");
            assertTrue(h.launcher.stopped());
            assertFalse(TeamManager.exists("red"));
            assertFalse(BotSettings.techniques.breachSwap);
            assertTrue(Files.readString(dir.resolve("plugins/TellaRix/settings.json")).contains("\"breachSwap\": true"));
            // The server is already stopped, so start is called, not restart.
            h.start();
            assertTrue(TeamManager.exists("red"));
            assertTrue(BotSettings.techniques.breachSwap);
            assertNotNull(h.launcher.server.getCommands().getDispatcher().getRoot().getChild("tellarix"), "the restarted server has the tree");
        }
    }
}
