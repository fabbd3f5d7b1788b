/*
 * Tests of the bots' behaviour over game ticks: a team walking to its target and hitting it, and
 * the team rebalance splitting bots between two targets by gear. Each test drives the server
 * through Harness console lines and ticks, then reads bot positions, health, the log or the team's
 * bot-to-target map.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;
import tellarix.team.TeamManager;

class BrainTest {
    @Test
    void botsWalkToTheirTargetAndHitIt(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "give Alice minecraft:diamond_sword", "@Alice /tellarix kit save sw", "tellarix team red create",
                    "@Alice panel spawn 2 sw red here", "tp Alice 12 64 0", "tellarix team red target Alice");
            // The bots spawn at the player's first spot and the player then moves to x 12, so
            // after 40 ticks Bot1 being past x 8 shows it walked toward the target.
            h.launcher.tick(40);
            assertTrue(h.player("Bot1").getX() > 8, "walked toward Alice");
            h.launcher.tick(40);
            // Either the target lost health or a death line was printed; both mean it was hit.
            assertTrue(h.player("Alice").getHealth() < 20 || h.out.contains("Alice died"));
            // Bot2 is on the same team and not a target, so it must stay at full health.
            assertEquals(20f, h.player("Bot2").getHealth());
            h.launcher.tick(130);
            // The close-combat lines appear only when the tellarix.closedebug property is true;
            // 210 ticks in all are given for them.
            assertTrue(h.log().contains("[closedbg] Bot1 face {"), "close-combat tallies with -Dtellarix.closedebug=true");
        }
    }

    @Test
    void rebalanceSplitsBotsBetweenTargetsStrongestFirst(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "give Alice minecraft:netherite_sword", "@Alice /tellarix kit save strong",
                    "tellarix team red create", "@Alice panel spawn 1 strong red here", "@Alice panel spawn 4 - red here",
                    "tp Bob 3 64 3", "tellarix team red target Alice Bob");
            // Five bots on two targets split 2 and 3; the side with the netherite-armed Bot1 gets
            // 2. If Bot1 is on the first player that side has 2, otherwise it has 3, as the next
            // checks trace.
            String split = h.run("tellarix team red rebalance");
            Map<String, String> a = TeamManager.get("red").getBotTargetAssignments();
            assertEquals(5, a.size(), split);
            long alice = a.values().stream().filter("Alice"::equals).count();
            assertTrue(alice == 2 || alice == 3, split);
            String strongSide = a.get("Bot1");
            assertEquals(strongSide.equals("Alice") ? 2 : 3, alice, "the strong bot's side gets fewer bots");
            assertTrue(h.run("tellarix list").contains("Bot1 team red target " + strongSide));
            h.run("tellarix team red rebalance");
            // A second rebalance must keep Bot1 on the same target.
            assertEquals(strongSide, TeamManager.get("red").getBotTargetAssignments().get("Bot1"), "pins kept");
        }
    }

    @Test
    void rebalanceSwapsAPairWhenNewGearMakesOneSideStronger(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "tellarix team red create", "@Alice panel spawn 4 - red here",
                    "tellarix team red target Alice Bob", "tellarix team red rebalance");
            Map<String, String> a = TeamManager.get("red").getBotTargetAssignments();
            List<String> onAlice = a.keySet().stream().filter(b -> a.get(b).equals("Alice")).sorted().toList();
            assertEquals(2, onAlice.size(), a.toString());
            // Both bots on one side get netherite swords, making that side stronger; the rebalance
            // should swap one of them with a bot from the other side, so they end on different
            // targets while each side keeps two.
            for (String b : onAlice) h.run("give " + b + " minecraft:netherite_sword");
            h.run("tellarix team red rebalance");
            Map<String, String> after = TeamManager.get("red").getBotTargetAssignments();
            assertNotEquals(after.get(onAlice.get(0)), after.get(onAlice.get(1)), "one armed bot swapped to Bob: " + after);
            assertEquals(2, after.values().stream().filter("Alice"::equals).count(), "head counts stay even");
        }
    }
}
