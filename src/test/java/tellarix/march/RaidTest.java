/*
 * Drives team raids end to end through commands and ticks. The raid command counts the built
 * blocks in a box, and the team's bots then move through the phases LOOT, TNT, LIGHT, BLAST, FIRE
 * and MINE until TeamRaid.get returns null and a summary line is broadcast. The tests check the
 * counts in the start reply, the items lent to the bots and taken back on stop, which blocks count
 * as built, and the order of phases. They also check that a topple after mining sends the raid
 * through FIRE again.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static tellarix.march.TeamRaid.Phase.BLAST;
import static tellarix.march.TeamRaid.Phase.FIRE;
import static tellarix.march.TeamRaid.Phase.LIGHT;
import static tellarix.march.TeamRaid.Phase.LOOT;
import static tellarix.march.TeamRaid.Phase.MINE;
import static tellarix.march.TeamRaid.Phase.TNT;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class RaidTest {
    /** Obsidian ground (no craters to trap bots), a planks block and a chest of 20 arrows; team red of two bots. */
    private static Harness raidSite(Path dir) throws Exception {
        Harness h = new Harness(dir);
        // Box 4 64 8 to 20 70 14 then holds 119 planks of the floor (17 by 7), 36 of the pillar (3
        // by 4 by 3), 4 of the corner post and the chest: 160 built blocks, the number the raid
        // reply must show. The obsidian ground at y 63 lies under the box.
        h.run("tick freeze", "join Alice", "fill 0 63 0 24 63 24 minecraft:obsidian", "fill 4 64 8 20 64 14 minecraft:oak_planks",
                "fill 10 65 10 12 68 12 minecraft:oak_planks", "fill 4 65 8 4 68 8 minecraft:oak_planks", "setblock 14 65 11 minecraft:chest", "item replace block 14 65 11 container.0 with minecraft:arrow 20",
                "tellarix team red create", "tp Alice 4 64 4", "@Alice panel spawn 2 - red here");
        return h;
    }

    private static int count(Harness h, String bot, net.minecraft.world.item.Item item) {
        int n = 0;
        // Sums the stacks in slots 0 to 35, the main inventory and hotbar, so armour and offhand
        // items are not counted.
        for (int i = 0; i < 36; i++) if (h.player(bot).getInventory().getItem(i).is(item)) n += h.player(bot).getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void raidLootsBlastsBurnsMinesAndBroadcastsTheSummary(@TempDir Path dir) throws Exception {
        try (Harness h = raidSite(dir)) {
            assertTrue(h.run("@Alice /tellarix team red raid 4 64 8 20 70 14 1").contains("Team red raids 160 built block(s)"));
            // Ticks in steps of 100, for at most 4000 ticks, and stops as soon as the raid has
            // removed itself.
            for (int i = 0; i < 40 && TeamRaid.get("red") != null; i++) h.launcher.tick(100);
            String summary = h.last("raided the area");
            assertTrue(summary.contains("[TellaRix] Team red raided the area: 20 item(s) looted from 1 container(s), "), summary);
            assertFalse(summary.contains(" 0 TNT set"), summary);
            String post = h.run("inspect block 4 65 8", "inspect block 4 66 8", "inspect block 4 68 8");
            // The corner post keeps its planks at y 65, while y 66 and y 68 are air.
            assertTrue(post.matches("(?s).*65, 8: minecraft:oak_planks.*66, 8: minecraft:air.*68, 8: minecraft:air.*"), "the band above the ruin row mined: " + post);
            assertEquals(20, count(h, "Bot1", Items.ARROW) + count(h, "Bot2", Items.ARROW));
            // The lent cobblestone and flint and steel must be gone from Bot1's main inventory
            // once the summary is out.
            assertEquals(0, count(h, "Bot1", Items.COBBLESTONE) + count(h, "Bot1", Items.FLINT_AND_STEEL), "lent items back");
        }
    }

    @Test
    void stopGivesBackTheLentItemsAndABoxWithNothingBuiltStartsNothing(@TempDir Path dir) throws Exception {
        try (Harness h = raidSite(dir)) {
            // A box with nothing built in it gets a refusal, and no raid object is left behind.
            assertTrue(h.run("@Alice /tellarix team red raid 30 64 30 34 70 34").contains("0 built blocks in that box: no raid."));
            assertNull(TeamRaid.get("red"));
            // The box 0 0 0 to 99 99 99 covers 100 cubed, a million blocks, which is over the
            // 262144 limit (64 cubed), so the raid is refused.
            assertTrue(h.run("tellarix team red raid 0 0 0 99 99 99").contains("a raid takes at most 262144"));
            h.run("@Alice /tellarix team red raid 4 64 8 20 70 14 3");
            h.launcher.tick(5);
            // With the trailing 3, Bot1 holds 3 TNT and 24 cobblestone five ticks in, while status
            // still reports phase LOOT.
            assertEquals(3, count(h, "Bot1", Items.TNT));
            assertEquals(24, count(h, "Bot1", Items.COBBLESTONE));
            assertTrue(h.run("tellarix team red status").contains("Raid of red on 4, 64, 8 to 20, 70, 14: phase LOOT"));
            assertTrue(h.run("tellarix team red stop").contains("red stopped: raid."));
            // After stop, neither bot may keep any TNT, cobblestone or flint and steel.
            for (String bot : new String[] {"Bot1", "Bot2"})
                assertEquals(0, count(h, bot, Items.TNT) + count(h, bot, Items.COBBLESTONE) + count(h, bot, Items.FLINT_AND_STEEL));
            assertTrue(h.run("tellarix team red status").contains("red has no order running."));
        }
    }

    @Test
    void builtBlocksArePlacedOnesNotTerrainAirTntOrFire(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            String[] built = {"oak_planks", "cobblestone", "obsidian", "chest", "torch", "glass"};
            String[] not = {"dirt", "grass_block", "sand", "gravel", "clay", "farmland", "tnt", "fire", "water", "bedrock", "air"};
            for (int i = 0; i < built.length; i++) h.run("setblock " + i + " 64 0 minecraft:" + built[i]);
            for (int i = 0; i < not.length; i++) h.run("setblock " + i + " 64 2 minecraft:" + not[i]);
            ServerLevel level = h.launcher.server.overworld();
            for (int i = 0; i < built.length; i++) assertTrue(TeamRaid.isBuilt(level, new BlockPos(i, 64, 0)), built[i]);
            for (int i = 0; i < not.length; i++) assertFalse(TeamRaid.isBuilt(level, new BlockPos(i, 64, 2)), not[i]);
            assertFalse(TeamRaid.isBuilt(level, new BlockPos(0, 63, 0)), "stone ground");
        }
    }

    /** Runs the raid to its end, returning each phase as it was entered. */
    private static List<TeamRaid.Phase> phases(Harness h) {
        List<TeamRaid.Phase> seen = new ArrayList<>();
        // Records a phase only when it differs from the last one recorded, so a phase lasting many
        // ticks is listed once, but a return to an earlier phase is listed again. It gives up
        // after 6000 ticks.
        for (int i = 0; i < 6000 && TeamRaid.get("red") != null; i++) {
            TeamRaid.Phase p = TeamRaid.get("red").phase;
            if (seen.isEmpty() || seen.get(seen.size() - 1) != p) seen.add(p);
            h.launcher.tick(1);
        }
        return seen;
    }

    @Test
    void phasesRunInOrderSkippingLootWithoutContainersAndFireLightsAChest(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("tick freeze", "join Alice", "setblock 10 64 10 minecraft:chest", "setblock 20 64 10 minecraft:oak_planks",
                    "tellarix team red create", "tp Alice 8 64 8", "@Alice panel spawn 1 - red here");
            // The one-block box holds only the chest, so LOOT is expected first. The chest then
            // ends with fire on top of it rather than being opened.
            h.run("@Alice /tellarix team red raid 10 64 10 10 64 10 0");
            assertEquals(List.of(LOOT, TNT, LIGHT, BLAST, FIRE, MINE), phases(h));
            assertTrue(h.run("inspect block 10 65 10").contains("minecraft:fire"), "set on fire, not opened");
            h.run("@Alice /tellarix team red raid 20 64 10 20 64 10 0");
            // The planks-only box has no container, so the raid is expected to start at TNT.
            assertEquals(TNT, phases(h).get(0));
        }
    }

    @Test
    void aToppleWaveAfterMiningGoesThroughFireAgain(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // A floating obsidian slab no blast breaks keeps standing above the dug band.
            h.run("tick freeze", "join Alice", "fill -10 63 -10 35 63 35 minecraft:obsidian", "fill 4 64 4 20 64 20 minecraft:oak_planks",
                    "fill 10 72 10 14 72 14 minecraft:obsidian", "tellarix team red create", "tp Alice 2 64 2", "@Alice panel spawn 1 - red here");
            // The raid box reaches y 74, so it takes in the obsidian slab at y 72 that stays up
            // over the dug band.
            h.run("@Alice /tellarix team red raid 4 64 4 20 74 20 20");
            List<TeamRaid.Phase> seen = phases(h);
            // The last five phases must run TNT through MINE, and FIRE must appear twice, once in
            // each pass. With a single bot, three fires in each FIRE phase give the 6 in the
            // summary.
            assertEquals(List.of(TNT, LIGHT, BLAST, FIRE, MINE), seen.subList(seen.size() - 5, seen.size()));
            assertEquals(2, seen.stream().filter(FIRE::equals).count(), seen.toString());
            assertTrue(h.last("raided the area").contains("6 fire(s)"), "three fires a bot in each FIRE phase: " + h.last("raided"));
        }
    }
}
