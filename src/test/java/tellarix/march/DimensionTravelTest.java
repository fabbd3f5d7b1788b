/*
 * Drives team trips between dimensions through the travel command: the team pools obsidian and a
 * lighter onto one builder, raises and lights a Nether frame on clear flat ground, fills an End
 * ring with eyes, and walks every bot through. Checks read chat lines from the harness, each bot's
 * dimension and position, inventory counts and placed blocks. Error replies cover unknown places,
 * missing materials, no free site and a trip that gives up.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class DimensionTravelTest {
    /**
     * Bot names in spawn order for the three-bot scenes.
     */
    private static final List<String> BOTS = List.of("Bot1", "Bot2", "Bot3");

    private static Harness red(Path dir, int bots) throws Exception {
        Harness h = new Harness(dir);
        // The team exists before she joins, and her spawn command puts the given number of bots on
        // red at her spot.
        h.run("tellarix team red create", "join Alice", "@Alice panel spawn " + bots + " - red here");
        return h;
    }

    private static boolean said(Harness h, String text) {
        // True when some recorded output line matches the text.
        return !h.last(text).isEmpty();
    }

    /**
     * Sums one item over slots 0 to 35, leaving armour and offhand out.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void aTeamBuildsAPortalCrossesToTheNetherAndComesBackAtOnce(@TempDir Path dir) throws Exception {
        try (Harness h = red(dir, 3)) {
            // The ten obsidian and the lighter are on different bots, so the trip must pool them.
            h.run("give Bot1 minecraft:obsidian 10", "give Bot2 minecraft:flint_and_steel");
            assertTrue(h.run("tellarix team red travel nether").contains("red: no portal near, Bot1 is building one to the Nether."));
            h.launcher.tick(300);
            assertTrue(said(h, "red: portal open, going through."));
            assertTrue(said(h, "red made it to the Nether (3 bots)."));
            for (String b : BOTS) assertEquals(Level.NETHER, h.player(b).level().dimension());
            // Back while the arrival cooldown still runs: the bots wait it out in front of the portal.
            assertTrue(h.run("tellarix team red travel overworld").contains("red heading through the Nether portal at"));
            h.launcher.tick(700);
            assertTrue(said(h, "red made it to the Overworld (3 bots)."));
            // distanceToSqr below 64 means within 8 blocks of 0, 64, 0.
            for (String b : BOTS) assertTrue(h.player(b).level().dimension() == Level.OVERWORLD && h.player(b).distanceToSqr(0, 64, 0) < 64, b);
        }
    }

    @Test
    void destinationNamesAndAliases() {
        // Parsing ignores case and takes "The_Nether" and "home" as names; an unknown name or null
        // gives null.
        assertEquals(DimensionTravel.Dest.NETHER, DimensionTravel.Dest.parse("The_Nether"));
        assertEquals(DimensionTravel.Dest.OVERWORLD, DimensionTravel.Dest.parse("home"));
        assertEquals(DimensionTravel.Dest.END, DimensionTravel.Dest.parse("END"));
        assertNull(DimensionTravel.Dest.parse("moon"));
        assertNull(DimensionTravel.Dest.parse(null));
    }

    @Test
    void materialsArePooledCountedAndGatheredToTheBuilder(@TempDir Path dir) throws Exception {
        try (Harness h = red(dir, 3)) {
            assertTrue(h.run("tellarix team red travel moon").contains("Unknown destination 'moon': nether, end, overworld."));
            assertTrue(h.run("tellarix team red travel nether").contains("needs 10 obsidian and a flint and steel or fire charge (it has 0 obsidian, nothing to light it)."));
            h.run("give Bot1 minecraft:obsidian 5", "give Bot2 minecraft:obsidian 4", "give Bot3 minecraft:fire_charge");
            // 5 + 4 = 9 obsidian across Bot1 and Bot2, one short of 10. The fire charge on Bot3
            // counts as the lighter.
            assertTrue(h.run("tellarix team red travel nether").contains("(it has 9 obsidian, a lighter)."));
            h.run("give Bot2 minecraft:obsidian 5");
            // Bot2's extra 5 brings the pool to 14, and Bot2, holding 9 of them, is named builder.
            assertTrue(h.run("tellarix team red travel nether").contains("Bot2 is building one"));
            // 14 = 10 for the frame plus 4 corners.
            assertEquals(14, count(h.player("Bot2"), Items.OBSIDIAN), "with 14 the corners are built too");
            assertEquals(1, count(h.player("Bot2"), Items.FIRE_CHARGE));
            // The other bots' obsidian and the fire charge have all moved to the builder.
            assertEquals(0, count(h.player("Bot1"), Items.OBSIDIAN) + count(h.player("Bot3"), Items.FIRE_CHARGE));
            assertTrue(h.run("tellarix team red stop").contains("red stopped: dimension trip (3 bots)."));
            // An End ring of 12 frames needs as many eyes as it has empty frames.
            h.run("fill 9 64 8 11 64 8 minecraft:end_portal_frame[facing=south]", "fill 9 64 12 11 64 12 minecraft:end_portal_frame[facing=north]",
                    "fill 8 64 9 8 64 11 minecraft:end_portal_frame[facing=east]", "fill 12 64 9 12 64 11 minecraft:end_portal_frame[facing=west,eye=true]",
                    "give Bot1 minecraft:ender_eye 4", "give Bot3 minecraft:ender_eye 4");
            // Three frames per side: x 9 to 11 at z 8 and z 12, z 9 to 11 at x 8 and x 12. The x
            // 12 side already has eyes, so 12 - 3 = 9 are needed against the 4 + 4 carried.
            assertTrue(h.run("tellarix team red travel end").contains("The End portal frame near 9 8 needs 9 eyes of ender; the group carries 8."));
            h.run("give Bot2 minecraft:ender_eye");
            h.run("tellarix team red travel end");
            h.launcher.tick(400);
            assertTrue(said(h, "red made it to the End (3 bots)."));
            // 10, 64, 10 is the ring's centre.
            assertTrue(h.launcher.server.overworld().getBlockState(new BlockPos(10, 64, 10)).is(Blocks.END_PORTAL));
        }
    }

    @Test
    void theFrameGoesUpOnTheClearSideOrNowhere(@TempDir Path dir) throws Exception {
        try (Harness h = red(dir, 2)) {
            // Stone fills x <= -1 beside the builder, so the nearest clear site faces it from x = 2.
            h.run("give Bot1 minecraft:obsidian 10", "give Bot1 minecraft:flint_and_steel", "fill -7 64 -7 -1 69 7 minecraft:stone");
            h.run("tellarix team red travel nether");
            h.launcher.tick(80);
            Level level = h.launcher.server.overworld();
            assertTrue(level.getBlockState(new BlockPos(2, 64, 0)).is(Blocks.OBSIDIAN));
            assertTrue(level.getBlockState(new BlockPos(2, 65, 1)).is(Blocks.NETHER_PORTAL));
            // Stone fills x, y and z from -9 to 9 over y 64 to 70, and only the two blocks at x 0,
            // z 0, y 64 and 65 are cleared, so no flat site is left.
            h.run("tellarix team red stop", "fill -9 64 -9 9 70 9 minecraft:stone", "fill 0 64 0 0 65 0 minecraft:air");
            // The first ten obsidian went into the frame at x 2, so ten more are given.
            h.run("give Bot1 minecraft:obsidian 10");
            assertTrue(h.run("tellarix team red travel nether").contains("No clear flat 4x5 spot near Bot1 for a portal."));
        }
    }

    @Test
    void aBotKilledInItsCellFreesItAndAStuckTripGivesUpAfter6000Ticks(@TempDir Path dir) throws Exception {
        try (Harness h = red(dir, 3)) {
            h.run("give Bot1 minecraft:obsidian 10", "give Bot2 minecraft:flint_and_steel", "tellarix team red travel nether");
            // Two of the three bots die 70 ticks into the trip, and the team still arrives with
            // the one left.
            h.launcher.tick(70);
            h.run("kill Bot1", "kill Bot3");
            h.launcher.tick(200);
            assertTrue(said(h, "red made it to the Nether (1 bot)."));
            // Two new bots shut in a pit cannot reach the portal by the spawn.
            h.run("@Alice panel spawn 2 - red at 20 20", "fill 18 64 18 22 66 22 minecraft:stone", "fill 19 64 19 21 66 21 minecraft:air");
            // The new bots at 20, 20 stand in a 3x3 hollow, three blocks high, inside walls of
            // stone.
            assertTrue(h.run("tellarix team red travel nether").contains("red heading through the Nether portal at -2 65 "));
            // 6001 is one tick past 6000, the five minutes at 20 ticks a second named in the
            // message.
            h.launcher.tick(6001);
            assertTrue(said(h, "red: gave up on the Nether after five minutes; Bot1, Bot3 did not get through."));
        }
    }
}
