/*
 * Tests the volley order: bots with bow kits form a line and shoot at a player or a point. A
 * volley ends when the bots run out of arrows, when the target is out of range, or when it is
 * gone, and bad targets are refused. The last test calls TeamVolley.solve directly. Given a
 * horizontal distance, a height and an arrow speed, it returns an angle and a flight time, or null
 * when the shot cannot reach.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class VolleyTest {
    @Test
    void teamFormsALineAndShootsAtAPlayerUntilOutOfArrows(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Each of the five bots gets the kit's 2 arrows, so the team runs dry after 5 × 2 = 10
            // shots, the count in the stop line.
            h.run("join Alice", "give Alice minecraft:bow", "give Alice minecraft:arrow 2", "@Alice /tellarix kit save archer",
                    "tellarix team red create", "@Alice panel spawn 5 archer red here", "tp Alice 30 64 5");
            String r = h.run("tellarix team red volley Alice advance");
            assertTrue(r.contains("Team red: 5 of 5 bots shooting at Alice, advancing."), r);
            h.launcher.tick(40);
            double spread = Math.abs(h.player("Bot1").getZ() - h.player("Bot5").getZ());
            // Forty ticks in, Bot1 and Bot5 must stand more than 6 blocks apart in z, across the
            // line toward Alice at 30 64 5.
            assertTrue(spread > 6, "the line spreads across the heading: " + spread);
            h.launcher.tick(100);
            // Either a wound or a death line counts as a hit.
            assertTrue(h.player("Alice").getHealth() < 20 || h.out.contains("Alice died"));
            assertTrue(h.last("stopped shooting").contains("Team red stopped shooting: out of arrows (10 shots)."), h.last("stopped"));
        }
    }

    @Test
    void volleyRefusesAndEndsWithItsReasons(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "give Alice minecraft:bow", "give Alice minecraft:arrow 64", "@Alice /tellarix kit save archer",
                    "tellarix team red create", "@Alice panel spawn 2 archer red here", "tp Alice 20 64 0");
            assertTrue(h.run("tellarix team red volley Nobody").contains("No online player or bot named 'Nobody'."));
            // A bot of the shooting team is refused as a target.
            assertTrue(h.run("tellarix team red volley Bot1").contains("Bot1 is on team red."));
            assertTrue(h.run("tellarix team red volley 120 64 0 still").contains("2 of 2 bots shooting at 120 64 0, holding the line."));
            h.launcher.tick(2);
            // A point 120 blocks off ends the volley within two ticks as out of range.
            assertTrue(h.last("stopped shooting").endsWith("120 64 0 is out of range."), h.last("stopped"));
            h.run("tellarix team red volley Alice advance", "leave Alice");
            h.launcher.tick(2);
            // The target leaving ends the volley with the reason that Alice is down, after 0
            // shots.
            assertTrue(h.last("stopped shooting").endsWith("Alice is down (0 shots)."), h.last("stopped"));
            h.run("kill Bot1", "kill Bot2");
            assertTrue(h.run("tellarix team red volley 20 64 0").contains("Team red has no live bots in that dimension."));
        }
    }

    @Test
    void solveFindsTheAngleOfAKnownShot() {
        // A level shot at 3 blocks a tick is, after 10 ticks of drag 0.99 and gravity 0.05,
        // 300(1 - 0.99^10) blocks out and 500(1 - 0.99^10) - 50 blocks up.
        double k = 1 - Math.pow(0.99, 10);
        // The first entry is the angle and the second the flight time in ticks, so a level shot
        // gives 0 and 10.
        double[] s = TeamVolley.solve(300 * k, 500 * k - 50, 3.0);
        assertEquals(0, s[0], 1e-4);
        assertEquals(10, s[1], 1e-3);
        // Drag keeps horizontal travel below 3 / (1 - 0.99) = 300 blocks however long the arrow
        // flies, so a target 300 out at the same height has no solution.
        assertNull(TeamVolley.solve(300, 0, 3.0), "out of reach");
    }
}
