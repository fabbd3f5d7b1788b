/*
 * Checks who a TNT or end crystal blast is credited to, and so whose doblockexplosion setting
 * decides whether it breaks blocks. A lit TNT follows the lighter's team, with the global value
 * used where the team has none. An ownerless blast goes to the player who aimed at its spot or who
 * struck the crystal. With nobody to credit, blocks break.
 */
package tellarix.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class ExplosionTest {
    /** Alice of team red and Bob of team blue, each with flint and steel. */
    private static Harness teams(Path dir) throws Exception {
        Harness h = new Harness(dir);
        // The game clock is frozen, so fuses burn only during the explicit launcher.tick calls.
        h.run("tick freeze", "join Alice", "join Bob", "tellarix team red create", "tellarix team blue create",
                "tellarix team red addplayer Alice", "tellarix team blue addplayer Bob",
                "give Alice minecraft:flint_and_steel", "give Bob minecraft:flint_and_steel");
        return h;
    }

    /** The player lights TNT at x 64 0 from two blocks off, walks far away, and the fuse runs out. */
    private static void light(Harness h, String who, int x) {
        // Standing south of the TNT at z -1.5 and facing +z at 45° down puts the use on the TNT,
        // lighting it; the player then moves 60 blocks away.
        h.run("setblock " + x + " 64 0 minecraft:tnt", "tp " + who + " " + x + ".5 64 -1.5", "@" + who + " look 0 45", "@" + who + " use",
                "tp " + who + " " + x + ".5 64 -60");
        // 90 ticks outlast TNT's 80-tick fuse.
        h.launcher.tick(90);
    }

    private static boolean broken(Harness h, int x) {
        // The block under the TNT is air only if the blast broke blocks.
        return h.run("inspect block " + x + " 63 0").contains("minecraft:air");
    }

    @Test
    void tntBreaksBlocksOnlyWhereTheLightersTeamOrTheGlobalSettingAllows(@TempDir Path dir) throws Exception {
        try (Harness h = teams(dir)) {
            h.run("tellarix settings doblockexplosion false", "tellarix team red settings doblockexplosion false");
            light(h, "Alice", 0);
            // Alice's team red is off, like the global value.
            assertFalse(broken(h, 0), "global and red off");
            light(h, "Bob", 20);
            assertTrue(broken(h, 20), "blue's own setting (on) wins over the global off");
        }
    }

    @Test
    void ownerlessBlastsGoToTheAimerOrTheHitterAndOtherwiseBreakBlocks(@TempDir Path dir) throws Exception {
        try (Harness h = teams(dir)) {
            h.run("tellarix team red settings doblockexplosion false");
            // Alice's right click aims at the ground near x 0; the TNT summoned there has no owner.
            h.run("tp Alice 0.5 64 -3.5", "@Alice look 0 30", "@Alice use", "tp Alice 0.5 64 -60", "summon tnt 0.5 64 0.5");
            h.launcher.tick(90);
            // Red is off while the global is on, so no break proves the blast was credited to
            // Alice.
            assertFalse(broken(h, 0), "attributed to Alice by her aim");
            h.run("summon tnt 300.5 64 0.5");
            h.launcher.tick(90);
            assertTrue(broken(h, 300), "nobody to attribute: blocks break");
            // End crystals explode as soon as they are attacked, so no ticks are needed before
            // these checks.
            h.run("summon end_crystal 100 64 0 C1", "summon end_crystal 120 64 0 C2", "tp Alice 100.5 64 -1.5", "tp Bob 120.5 64 -1.5",
                    "@Alice attack C1", "@Bob attack C2");
            assertFalse(broken(h, 100), "the crystal Alice hit");
            assertTrue(broken(h, 120), "the crystal Bob hit");
        }
    }
}
