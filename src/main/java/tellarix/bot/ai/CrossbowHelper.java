/*
 * Fires a bot's loaded crossbow: the main-hand crossbow, when it holds a charge, is used the way a
 * player's right click uses it, so the bolt leaves along the bot's current look.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Crossbow handling shared by the ranged orders. */
public final class CrossbowHelper {
    private CrossbowHelper() {}

    /** Shoots the charged crossbow in the bot's main hand. @return true if a shot left. */
    public static boolean fireIfCharged(ServerPlayer bot) {
        ItemStack held = bot.getMainHandItem();
        if (!held.is(Items.CROSSBOW) || !CrossbowItem.isCharged(held)) return false;
        return bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND).consumesAction();
    }
}
