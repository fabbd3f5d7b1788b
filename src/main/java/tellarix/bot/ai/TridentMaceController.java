/*
 * Trident moves: launching a bot by riptide, facing the given way, by letting go of a charged
 * riptide trident while in water.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Riptide launches. */
public final class TridentMaceController {
    private TridentMaceController() {}

    /** Lets go of the held trident facing (pitch, yaw); true if the bot is launched into a spin. */
    public static boolean launchRiptide(ServerPlayer bot, ItemStack trident, float pitch, float yaw) {
        if (!trident.is(Items.TRIDENT) || bot.getUseItem() != trident || !bot.isInWater()) return false;
        bot.setXRot(pitch);
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.releaseUsingItem();
        return bot.isAutoSpinAttack();
    }
}
