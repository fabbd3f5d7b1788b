/*
 * Runs bot movement controllers on a test server and checks the world afterwards: towering and
 * bridging toward a target on a pillar, crouching at a trench edge, getting out of cobwebs by
 * shears, water or pearl, and a charged riptide launch. Each test builds its scene with console
 * and player commands, advances the server a set number of ticks, then reads blocks, inventories,
 * positions and player flags. Several tests pair a team with a setting on against a team with it
 * off, so one run covers both branches.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

/** The brain's movement controllers: scaffold (C7), cobweb escape (C8), riptide swim (C9). */
class MovesTest {
    /**
     * Sums one item's stack sizes over slots 0 to 35, the hotbar and main storage. Armour and
     * offhand slots are not counted.
     */
    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        Inventory inv = p.getInventory();
        int n = 0;
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * Every scene here is built in the overworld, so only that level is read.
     */
    private static boolean is(Harness h, int x, int y, int z, net.minecraft.world.level.block.Block b) {
        return h.launcher.server.overworld().getBlockState(new BlockPos(x, y, z)).is(b);
    }

    @Test
    void scaffoldTowersUpToAPillarAndBridgesOverOnlyWithBuildup(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Red leaves buildup unset and blue turns it off, and one bot spawns on each team:
            // Bot1 on red and Bot2 on blue. The stone column fills x 4 from y 64 to 69, so the
            // target stands at y 70, six blocks above the bots' ground.
            h.run("join Alice", "tellarix team red create", "tellarix team blue create", "tellarix team blue settings buildup false",
                    "@Alice panel spawn 1 - red here", "@Alice panel spawn 1 - blue here", "tp Bot2 0.5 64 3.5",
                    "give Bot1 minecraft:cobblestone 64", "give Bot2 minecraft:cobblestone 64",
                    "fill 4 64 0 4 69 0 minecraft:stone", "tp Alice 4.5 70 0.5", "tellarix team red target Alice", "tellarix team blue target Alice");
            h.launcher.tick(60);
            // A y of 70 means the bot has stacked blocks until its feet reach the target's level.
            // The 69.9 allows for float error.
            assertTrue(h.player("Bot1").getY() >= 69.9, "towered up: " + h.player("Bot1").position());
            h.launcher.tick(60);
            // The cobblestone at x 1, y 69 is the first bridge block on the way toward the pillar
            // at x 4.
            assertTrue(is(h, 1, 69, 0, Blocks.COBBLESTONE), "bridged over toward the pillar");
            assertTrue(h.player("Alice").getHealth() < 20);
            // The blue bot must keep all 64 blocks and stay below y 66, so it neither towers nor
            // climbs.
            assertEquals(64, count(h.player("Bot2"), Items.COBBLESTONE), "buildup off: no blocks placed");
            assertTrue(h.player("Bot2").getY() < 66);
        }
    }

    @Test
    void ninjaBridgeCrouchesAtTheEdgeThroughTheBotsTick(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Air from x 2 to 7, y 58 to 63 and z -3 to 3 cuts a six-deep trench between the bot
            // at x 0.5 and the target at x 9.5.
            h.run("join Alice", "tellarix team red create", "tellarix team red settings bridgemode ninja", "@Alice panel spawn 1 - red here",
                    "tp Bot1 0.5 64 0.5", "give Bot1 minecraft:cobblestone 64", "fill 2 58 -3 7 63 3 minecraft:air",
                    "tp Alice 9.5 64 0.5", "tellarix team red target Alice");
            ServerPlayer bot = h.player("Bot1");
            boolean crouched = false;
            // Polls one tick at a time, for at most 40 ticks, and stops at the first tick the bot
            // sneaks. A crouch may last only a few ticks, so a single later check could miss it.
            for (int i = 0; i < 40 && !crouched; i++) {
                h.launcher.tick(1);
                crouched = bot.isShiftKeyDown();
            }
            assertTrue(crouched, "the controller's crouch at the edge is not undone by the action pack");
            h.launcher.tick(60);
            // The block at 2, 63, 0 is the top of the trench's first column, level with the old
            // ground.
            assertTrue(is(h, 2, 63, 0, Blocks.COBBLESTONE), "bridged over the trench");
        }
    }

    @Test
    void scaffoldStartsOnlyHighEnoughAndWaitsOutTheAbortCooldown(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // The stone layer at y 66 over x and z -2 to 2 is a roof two blocks above the ground,
            // leaving a tower no room to rise. The pillar again puts the target six blocks up.
            h.run("join Alice", "tellarix team red create", "tellarix team red settings buildupminheight 7", "@Alice panel spawn 1 - red here",
                    "give Bot1 minecraft:cobblestone 64", "fill -2 66 -2 2 66 2 minecraft:stone", "fill 4 64 0 4 69 0 minecraft:stone",
                    "tp Alice 4.5 70 0.5", "tellarix team red target Alice");
            ServerPlayer bot = h.player("Bot1");
            h.launcher.tick(5);
            assertTrue(bot.getXRot() < 0, "Alice 6 above, min height 7: no tower, it looks up at her");
            // With the target still six above, a minimum of 3 lets the tower start on the next
            // tick.
            h.run("tellarix team red settings buildupminheight 3");
            h.launcher.tick(1);
            assertEquals(90f, bot.getXRot(), "a tower starts: it looks down to place");
            // One tick plus 160 makes 161 since the tower began. That is under 80 stuck ticks plus
            // 100 of cooldown, 180 in all, so no block may have been spent.
            h.launcher.tick(160);
            assertEquals(64, count(bot, Items.COBBLESTONE), "the roof stops it; after 80 stuck ticks it aborts and waits 100");
            assertTrue(bot.getX() > 3, "meanwhile it walks out from under the roof");
            // After 60 more ticks the total reaches 221, past 180.
            h.launcher.tick(60);
            assertTrue(count(bot, Items.COBBLESTONE) < 64, "after the cooldown it towers again");
        }
    }

    @Test
    void cobwebEscapeCutsWatersOrPearlsOutOnlyWithWebescape(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Three bots join red and one joins blue, so Bot1 to Bot3 keep webescape unset and
            // Bot4 has it off.
            h.run("join Alice", "tellarix team red create", "tellarix team blue create", "tellarix team blue settings webescape false",
                    "@Alice panel spawn 3 - red here", "@Alice panel spawn 1 - blue here", "tp Alice 0.5 64 30.5");
            // Bot i stands in a web at x 10i, so the four webs sit 10 blocks apart. For i = 3 the
            // web is at x 30 and the bot at 30.5.
            for (int i = 1; i <= 4; i++) h.run("tp Bot" + i + " " + (i * 10 + 0.5) + " 64 0.5", "setblock " + i * 10 + " 64 0 minecraft:cobweb");
            // Bot4 gets the same shears as Bot1, so only the setting differs between them.
            h.run("give Bot1 minecraft:shears", "give Bot2 minecraft:water_bucket", "give Bot3 minecraft:ender_pearl 4", "give Bot4 minecraft:shears");
            h.launcher.tick(40);
            assertTrue(is(h, 10, 64, 0, Blocks.AIR), "shears cut the web");
            // Air at y 65 as well shows no water was left standing above the web's block.
            assertTrue(is(h, 20, 64, 0, Blocks.AIR) && is(h, 20, 65, 0, Blocks.AIR), "water washed it away and was scooped back");
            assertTrue(h.player("Bot2").getMainHandItem().is(Items.WATER_BUCKET));
            // Four pearls were given and three remain, so exactly one was thrown.
            assertEquals(3, count(h.player("Bot3"), Items.ENDER_PEARL));
            assertTrue(h.player("Bot3").getZ() > 2, "pearled out of the web: " + h.player("Bot3").position());
            assertTrue(is(h, 40, 64, 0, Blocks.COBWEB), "webescape off: it stays");
            // Within 0.1 of its start at 40.5, so the bot did not move out by any means.
            assertEquals(40.5, h.player("Bot4").getX(), 0.1);
        }
    }

    @Test
    void cobwebEscapeWaitsItsDifficultyDelayAndCutsAwayFromTheNearestPlayerFirst(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Red plays on hard and blue on easy. Bot1 stands in a web at z 0, with a second web
            // at z 1 on the side away from the target at z -5.5. It holds water, pearls and
            // shears, while Bot2 has shears only.
            h.run("join Alice", "tellarix team red create", "tellarix team red settings difficulty hard", "tellarix team blue create",
                    "tellarix team blue settings difficulty easy", "@Alice panel spawn 1 - red here", "@Alice panel spawn 1 - blue here",
                    "tp Bot1 10.5 64 0.5", "tp Alice 10.5 64 -5.5", "tp Bot2 40.5 64 0.5",
                    "setblock 10 64 0 minecraft:cobweb", "setblock 10 64 1 minecraft:cobweb", "setblock 40 64 0 minecraft:cobweb",
                    "give Bot1 minecraft:water_bucket", "give Bot1 minecraft:ender_pearl 4", "give Bot1 minecraft:shears", "give Bot2 minecraft:shears");
            // 12 ticks covers hard's 2 ticks of reaction plus 8 of cutting, 10 in all, but does
            // not pass easy's 12 ticks of reaction.
            h.launcher.tick(12);
            assertTrue(is(h, 10, 64, 1, Blocks.AIR), "hard: 2 ticks to react, then 8 to cut the web on the far side from Alice");
            assertTrue(is(h, 10, 64, 0, Blocks.COBWEB), "the web it stands in comes next");
            assertEquals(1, count(h.player("Bot1"), Items.WATER_BUCKET), "shears come before water");
            assertEquals(4, count(h.player("Bot1"), Items.ENDER_PEARL), "and before pearls");
            assertTrue(is(h, 40, 64, 0, Blocks.COBWEB), "easy: 12 ticks to react");
            // At 24 ticks in all, easy's 12 of reaction and 8 of cutting are over.
            h.launcher.tick(12);
            assertTrue(is(h, 40, 64, 0, Blocks.AIR) && is(h, 10, 64, 0, Blocks.AIR));
        }
    }

    @Test
    void riptideChargesElevenTicksThenLaunchesTowardTheTargetOnlyWithTheSettingOn(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Water from y 56 to 63 over x and z -10 to 10 submerges both bots at y 60. Red's Bot1
            // keeps riptideunderwater unset, and blue's Bot2 has it off. The target stands on dry
            // ground past the water at x 20.5.
            h.run("join Alice", "tellarix team red create", "tellarix team blue create", "tellarix team blue settings riptideunderwater false",
                    "@Alice panel spawn 1 - red here", "@Alice panel spawn 1 - blue here", "fill -10 56 -10 10 63 10 minecraft:water",
                    "tp Bot1 0.5 60 0.5", "tp Bot2 0.5 60 -5.5", "tp Alice 20.5 64 0.5",
                    "give Bot1 minecraft:trident[enchantments={riptide:3}]", "give Bot2 minecraft:trident[enchantments={riptide:3}]",
                    "tellarix team red target Alice", "tellarix team blue target Alice");
            ServerPlayer bot = h.player("Bot1");
            // Single-tick steps pin the release to exactly the 11th tick.
            h.launcher.tick(10);
            assertTrue(bot.isUsingItem() && !bot.isAutoSpinAttack(), "still charging after 10 ticks");
            h.launcher.tick(1);
            assertTrue(bot.isAutoSpinAttack(), "let go on the 11th");
            h.launcher.tick(4);
            assertTrue(bot.getX() > 8, "launched toward Alice: " + bot.position());
            // Fails if blue spun at all or drifted past x 3, 2.5 blocks from its start.
            assertFalse(h.player("Bot2").isAutoSpinAttack() || h.player("Bot2").getX() > 3, "riptideunderwater off: no launch");
        }
    }
}
