/*
 * The hotbar moves a bot's techniques are built from, each done within the call as a player's
 * client sends them in one tick: select a slot and hit, with the equipment update (synced) or
 * before it (stale: the old weapon's damage and charge, the new item's smash and enchantments),
 * press and let go of use, and throw wind charges from a hotbar slot.
 */
package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

import tellarix.compat.McCompat;

/** Same-tick slot swaps, hits, uses and throws. */
public final class SwapEngine {
    private SwapEngine() {}

    /** Selects the slot, updates the held attributes, and hits the target with that item. */
    public static void syncedAttack(ServerPlayer bot, int slot, LivingEntity target) {
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
        hit(bot, target);
    }

    /**
     * Selects the slot and hits before the equipment update: the hit has the previously held
     * weapon's damage and attack charge with the new item's own effects (a mace's smash, breach).
     */
    public static void staleSwapAttack(ServerPlayer bot, int slot, LivingEntity target) {
        InventoryUtils.select(bot.getInventory(), slot);
        hit(bot, target);
    }

    private static void hit(ServerPlayer bot, LivingEntity target) {
        bot.attack(target);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    /** Presses use with the hand's item: a spear starts its charge, a shield goes up. */
    public static void useDown(ServerPlayer bot, InteractionHand hand) {
        bot.gameMode.useItem(bot, bot.level(), bot.getItemInHand(hand), hand);
    }

    /** Lets go of use. */
    public static void useUp(ServerPlayer bot) {
        bot.releaseUsingItem();
    }

    /**
     * Throws a wind charge from the hotbar slot at this pitch (the yaw as it is); the slot stays
     * selected. False if the slot holds none or it is cooling down.
     */
    public static boolean fireWindCharge(ServerPlayer bot, int slot, float pitch) {
        Inventory inv = bot.getInventory();
        if (slot < 0 || slot > 8 || !inv.getItem(slot).is(Items.WIND_CHARGE)) return false;
        InventoryUtils.select(inv, slot);
        EquipmentSync.syncNow(bot);
        bot.setXRot(pitch);
        return bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND).consumesAction();
    }

    /** The same throw from the bot's own hotbar, the hand going back to the slot it held. */
    public static boolean fireWindChargeSelf(ServerPlayer bot, int slot, float pitch) {
        Inventory inv = bot.getInventory();
        int held = InventoryUtils.selected(inv);
        boolean fired = fireWindCharge(bot, slot, pitch);
        if (InventoryUtils.selected(inv) != held) {
            InventoryUtils.select(inv, held);
            EquipmentSync.syncNow(bot);
        }
        return fired;
    }

    /**
     * Jumps and throws a wind charge at the bot's current pitch in the same tick: the burst under
     * the feet comes as the jump leaves the ground, so the two lifts add up.
     */
    public static void sameTickJumpAndWc(MinecraftServer server, ServerPlayer bot, int slot) {
        BotCommands.jumpOnce(server, bot.getScoreboardName());
        fireWindCharge(bot, slot, bot.getXRot());
    }
}
