/*
 * Calls SwapTechniques.maybeSwapAttack directly, once per server tick, to check which swap
 * technique wins, the steps a detap goes through and how long each cooldown lasts. It also records
 * the bot's first pearl throw under each pearl catch type. Scenes come from TechniquesTest.fight,
 * so kit items sit in hotbar slots in the order given. Loops count calls that return false to
 * measure waits and cooldowns.
 */
package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tellarix.bot.TechniquesTest.fight;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.EffectiveSettings;
import tellarix.Harness;
import tellarix.bot.ai.SwapTechniques;

/** The techniques' rules: swap priority and cooldowns, the detap steps, pearl catch variants. */
class TechniqueRulesTest {
    /** Called once a tick, as the brain does; Bot1 has no target of its own. */
    private static boolean swap(Harness h, SwapTechniques s, ServerPlayer bot, ServerPlayer alice) {
        h.launcher.tick(1);
        // Distance and Bot1's resolved settings are read after the tick. The tests take true as a
        // technique acting or holding the tick, and false as idle.
        return s.maybeSwapAttack(alice, bot.distanceTo(alice), EffectiveSettings.of("Bot1"));
    }

    @Test
    void detapStepsThenBreachDetapThenItsCooldown(@TempDir Path dir) throws Exception {
        try (Harness h = fight(dir, 3, "minecraft:diamond_sword", "minecraft:mace[enchantments={breach:4}]", "minecraft:wooden_spear")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            // Damage 12 leaves the target at 8 health. Using hotbar slots 3 and 4 puts on the
            // chestplate and leggings. The bot is placed at yaw -90, facing east toward her at x
            // 3.
            h.run("damage Alice 12", "give Alice minecraft:diamond_chestplate", "give Alice minecraft:diamond_leggings",
                    "@Alice select 3", "@Alice use", "@Alice select 4", "@Alice use", "fill 4 64 0 4 65 0 minecraft:stone",
                    "tp Bot1 0.8 64 0.5 -90 0", "tellarix team red techniques detap-spear-mace on",
                    "tellarix team red techniques detap-breach on");
            h.launcher.tick(11);
            SwapTechniques s = new SwapTechniques(bot);
            assertTrue(swap(h, s, bot, alice), "the detap ranks above the breach detap");
            assertTrue(bot.getMainHandItem().is(Items.WOODEN_SPEAR) && bot.isUsingItem(), "open: spear out");
            assertTrue(swap(h, s, bot, alice));
            assertTrue(alice.getHealth() < 8, "pierce");
            assertTrue(swap(h, s, bot, alice));
            assertFalse(bot.isUsingItem(), "release");
            // All nine calls between the release and the sword swing must return true: the
            // technique keeps the tick while it waits.
            for (int i = 0; i < 9; i++) assertTrue(swap(h, s, bot, alice), "waits for the sword");
            float beforeSword = alice.getHealth();
            assertTrue(swap(h, s, bot, alice));
            assertTrue(alice.getHealth() < beforeSword && bot.getMainHandItem().is(Items.DIAMOND_SWORD), "sword");
            int t = 0;
            while (t < 99 && !swap(h, s, bot, alice)) t++;
            assertEquals(9, t, "the breach detap waits out the sword's invulnerable ticks");
            // Slot 1 holds the breach mace, and one point of wear shows one hit landed.
            assertEquals(1, bot.getInventory().getItem(1).getDamageValue(), "breach mace hit");
            // Starting at 1, t ends as the count of calls up to and including the first true, so
            // 60 means 59 idle calls.
            for (t = 1; t < 99 && !swap(h, s, bot, alice); t++) { }
            assertEquals(60, t, "its cooldown");
        }
    }

    @Test
    void maceSwapFromTheSwordOnCadenceWithItsCooldown(@TempDir Path dir) throws Exception {
        // The sword is in slot 0 and the mace in slot 1. The target stands at x 2 with a stone
        // column behind her at x 3.
        try (Harness h = fight(dir, 2, "minecraft:diamond_sword", "minecraft:mace")) {
            ServerPlayer bot = h.player("Bot1"), alice = h.player("Alice");
            h.run("fill 3 64 0 3 65 0 minecraft:stone");
            SwapTechniques s = new SwapTechniques(bot);
            h.launcher.tick(20);
            assertTrue(swap(h, s, bot, alice));
            // 20 - 7 = 13 health left after the one hit.
            assertEquals(20 - 7, alice.getHealth(), 0.01, "the sword's damage and charge, swung with the mace");
            assertTrue(bot.getMainHandItem().is(Items.DIAMOND_SWORD));
            // As above, t counts calls through the first true, so 60 means 59 idle calls.
            int t = 1;
            while (t < 99 && !swap(h, s, bot, alice)) t++;
            assertEquals(60, t);
        }
    }

    /** The pitch of the bot's look when it throws its pearl, and whether a wind charge went first. */
    private static String firstPearl(Path dir, String variant, int x, int charges, String... before) throws Exception {
        // Each call uses its own subdirectory, named from the variant, distance and charge count,
        // so the worlds in one test do not share a folder. The mace is in slot 0, the charges in
        // slot 1 and the pearls in slot 2.
        try (Harness h = fight(dir.resolve(variant + x + charges), x, "minecraft:mace", "minecraft:wind_charge " + charges,
                "minecraft:ender_pearl 16")) {
            h.run(before);
            h.run("tellarix team red settings pearlcatchtype " + variant, "tellarix team red target Alice");
            ServerPlayer bot = h.player("Bot1");
            for (int i = 0; i < 60; i++) {
                h.launcher.tick(1);
                // A pearl count below 16 marks the tick of the first throw, and the pitch is read
                // on that same tick.
                if (bot.getInventory().getItem(2).getCount() < 16) {
                    // Rounding turns the float pitch into a whole number such as -55. The suffix
                    // is added if slot 1 dropped below its starting count.
                    String out = Math.round(bot.getXRot()) + (bot.getInventory().getItem(1).getCount() < charges ? " after a charge" : "");
                    // Then waits at most 28 more ticks for the mace to return to hand.
                    for (int j = 0; j < 28 && !bot.getMainHandItem().is(Items.MACE); j++) h.launcher.tick(1);
                    return out + (bot.getMainHandItem().is(Items.MACE) ? "" : " no mace");
                }
            }
            return "none";
        }
    }

    @Test
    void pearlCatchVariantChoice(@TempDir Path dir) throws Exception {
        assertEquals("-90 after a charge", firstPearl(dir, "smart", 4, 16), "close: higher");
        assertEquals("-55", firstPearl(dir, "smart", 7, 16), "farther: angle");
        assertEquals("-69", firstPearl(dir, "smart", 10, 16), "diagonal run");
        assertEquals("-45", firstPearl(dir, "standard", 3, 16, "fill -2 65 0 -2 68 0 minecraft:stone"), "at a wall");
        // With one charge given, "after a charge" means that single charge was used before the
        // pearl.
        assertEquals("-90 after a charge", firstPearl(dir, "higher", 4, 1), "no charge left: rides the pearl alone");
    }
}
