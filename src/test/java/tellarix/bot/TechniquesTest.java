/*
 * Runs each combat technique with one red bot against a player and checks health, height, held
 * item, item wear and inventory counts afterwards. Most tests then turn the technique's flag off,
 * by command or on the team object, and check that it no longer fires. The shared fight helper
 * builds every scene and is also used by TechniqueRulesTest.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;
import tellarix.bot.ai.MaceSmashGates;
import tellarix.team.TeamManager;

/** The combat techniques (C2-C6), each a bot of team red against Alice. */
class TechniquesTest {
    /** Alice joins, gets the items, saves them as Bot1's kit and stands at (x, 64, 0); Bot1 at 0.5, 64, 0.5. */
    static Harness fight(Path dir, int x, String... items) throws Exception {
        // The harness is returned still open, and each caller closes it with try-with-resources.
        Harness h = new Harness(dir);
        // Difficulty hard is set for every team before red is created.
        h.run("join Alice", "tellarix settings difficulty hard", "tellarix team red create");
        // Items are given in argument order, so on the freshly joined player the first lands in
        // hotbar slot 0, the second in slot 1, and so on. Tests read slots 1 and 2 by that order.
        for (String i : items) h.run("give Alice " + i);
        // The kit is saved from her inventory and spawned on one red bot where she stands. She
        // then moves to x, 64, 0, x - 0.5 blocks from the bot.
        h.run("@Alice /tellarix kit save k", "@Alice panel spawn 1 k red here", "tp Alice " + x + " 64 0");
        return h;
    }

    @Test
    void windChargeMaceComboLaunchesAndSmashes(@TempDir Path dir) throws Exception {
        try (Harness h = fight(dir, 3, "minecraft:mace", "minecraft:wind_charge 16")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            h.run("tellarix team red target Alice");
            double top = 0;
            // Ticks until the first damage, at most 40, and updates top after each tick, so top is
            // the highest y before the hit.
            for (int i = 0; i < 40 && alice.getHealth() == 20; i++, top = Math.max(top, bot.getY())) h.launcher.tick(1);
            assertTrue(top > 68, "launched to " + top);
            assertTrue(alice.getHealth() < 10, "smash: " + alice.getHealth());
            assertEquals(20f, bot.getHealth(), "the smash spent the bot's fall");
            // The flag is cleared on the team object itself, not by command.
            TeamManager.get("red").techniques.windchargeMace = false;
            // Sixty ticks pass before top is reset, so motion from the first combo is not
            // measured.
            h.launcher.tick(60);
            top = 0;
            for (int i = 0; i < 60; i++, top = Math.max(top, bot.getY())) h.launcher.tick(1);
            assertTrue(top < 66, "no launch with the flag off");
        }
    }

    @Test
    void pearlCatchTeleportsTheBotHighAndItSmashes(@TempDir Path dir) throws Exception {
        try (Harness h = fight(dir, 4, "minecraft:mace", "minecraft:wind_charge 16", "minecraft:ender_pearl 16")) {
            ServerPlayer bot = h.player("Bot1");
            h.run("tellarix team red settings pearlcatchtype standard", "tellarix team red target Alice");
            double top = 0;
            // Stops at the tick the death message appears in the harness output.
            for (int i = 0; i < 60 && !h.out.contains("Alice died"); i++, top = Math.max(top, bot.getY())) h.launcher.tick(1);
            assertTrue(top > 75, "caught the pearl at " + top);
            assertTrue(h.out.contains("Alice died"));
            h.run("tellarix team red settings pearlcatch off", "tp Alice 4 64 0");
            h.launcher.tick(100);
            // Of 16 pearls 15 remain: one was thrown in the first part and none in the 100 ticks
            // after.
            assertEquals(15, bot.getInventory().getItem(2).getCount(), "no pearl thrown with the flag off");
        }
    }

    @Test
    void doublePopLandsTheSpearThenTheMace(@TempDir Path dir) throws Exception {
        try (Harness h = fight(dir, 3, "minecraft:netherite_spear", "minecraft:mace")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            // The bot starts six blocks up at x 4, one block from the target at x 3, so it falls
            // beside her.
            h.run("tp Bot1 4 70 0", "tellarix team red target Alice");
            int drops = 0;
            // Counts ticks in which health went down, so two means two separate hits within 16
            // ticks.
            for (int i = 0; i < 16; i++) {
                float before = alice.getHealth();
                h.launcher.tick(1);
                if (alice.getHealth() < before) drops++;
            }
            assertEquals(2, drops, "stab, then mace: " + alice.getHealth());
            assertTrue(bot.getMainHandItem().is(Items.MACE));
            // Both techniques are off, and the bot is again one block off and six up from her.
            h.run("tellarix team red techniques double-pop off", "tellarix team red techniques spearmaceswap off",
                    "tp Alice 10 64 0", "tp Bot1 11 70 0");
            boolean used = false;
            // used is ORed after each tick, so any tick with an item in use fails the check.
            for (int i = 0; i < 16; i++, used |= bot.isUsingItem()) h.launcher.tick(1);
            assertFalse(used, "no spear out with the flag off");
        }
    }

    @Test
    void spearMaceSwapHoldsTheSpearThenStrikesWithTheMace(@TempDir Path dir) throws Exception {
        try (Harness h = fight(dir, 3, "minecraft:netherite_spear", "minecraft:mace")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            // With double-pop off, only the spear-mace swap can act. The bot starts 4 blocks east
            // of her and 6 up.
            h.run("tellarix team red techniques double-pop off", "tp Bot1 7 70 0", "tellarix team red target Alice");
            boolean spearHeld = true;
            for (int i = 0; i < 20 && alice.getHealth() == 20; i++) {
                spearHeld &= bot.getMainHandItem().is(Items.NETHERITE_SPEAR);
                // On the third pass, before its tick, the smash gate must be shut while the swap
                // holds the spear.
                if (i == 2) assertFalse(MaceSmashGates.botMayUseSmashFallBonus(bot), "the spear-mace swap holds the smash");
                h.launcher.tick(1);
            }
            assertTrue(spearHeld, "the spear is out until the strike");
            assertTrue(alice.getHealth() < 5, "a smash from spear reach: " + alice.getHealth());
            assertTrue(bot.getMainHandItem().is(Items.MACE));
            // The swap is off and the bot is 4 east and 6 up again, ticked until it lands.
            h.run("tellarix team red techniques spearmaceswap off", "tp Alice 10 64 0", "tp Bot1 14 70 0");
            float before = alice.getHealth();
            for (int i = 0; i < 20 && !bot.onGround(); i++) h.launcher.tick(1);
            assertEquals(before, alice.getHealth(), "no strike with the flag off");
            // Once on the ground with no swap holding it, the gate is open; adding slow falling
            // must close it.
            assertTrue(MaceSmashGates.botMayUseSmashFallBonus(bot));
            h.run("effect give Bot1 minecraft:slow_falling");
            assertFalse(MaceSmashGates.botMayUseSmashFallBonus(bot), "no smash bonus under slow falling");
        }
    }

    @Test
    void breachSwapAndStunSlam(@TempDir Path dir) throws Exception {
        // The first run uses its own subdirectory, so the two later runs get fresh worlds.
        try (Harness h = fight(dir.resolve("breach"), 3, "minecraft:diamond_sword", "minecraft:mace[enchantments={breach:4}]")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            // Using slots 2 and 3 puts on the chestplate and leggings, 14 armour points in all.
            h.run("give Alice minecraft:diamond_chestplate", "give Alice minecraft:diamond_leggings",
                    "@Alice select 2", "@Alice use", "@Alice select 3", "@Alice use",
                    "tellarix team red techniques breach-swap on", "tellarix team red target Alice");
            for (int i = 0; i < 40 && alice.getHealth() == 20; i++) h.launcher.tick(1);
            // Worked through: 14 × 0.4 = 5.6 armour counts, 5.6 / 25 = 0.224, so 7 damage becomes
            // 7 × 0.776 = 5.432 and health ends near 14.57.
            assertEquals(20 - 7 * (1 - 14 * 0.4f / 25), alice.getHealth(), 0.01, "the sword's hit through breach 4");
            assertTrue(bot.getMainHandItem().is(Items.DIAMOND_SWORD));
            assertEquals(1, bot.getInventory().getItem(1).getDamageValue(), "the mace struck");
        }
        for (String flag : new String[] {"on", "off"}) {
            try (Harness h = fight(dir.resolve(flag), 3, "minecraft:mace", "minecraft:wind_charge 16", "minecraft:diamond_axe")) {
                ServerPlayer alice = h.player("Alice");
                // The shield lands in slot 3 and is raised. Yaw 90 turns her toward the bot at
                // lower x.
                h.run("give Alice minecraft:shield", "@Alice select 3", "@Alice use", "@Alice look 90 0",
                        "tellarix team red techniques stun-slam " + flag, "tellarix team red target Alice");
                h.launcher.tick(30);
                assertEquals(flag.equals("off"), alice.isBlocking(), "the axe took the shield down with the flag on");
                assertEquals(flag.equals("off"), alice.getHealth() == 20, "then the mace: " + alice.getHealth());
            }
        }
    }
}
