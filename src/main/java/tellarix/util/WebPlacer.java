/*
 * Hotbar and aim helpers for bots working with cobwebs: the tool that cuts a web, and facing a block.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Web tools and aim. */
public final class WebPlacer {
    private WebPlacer() {}

    private static int hotbarSlot(ServerPlayer bot, boolean shears) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (shears ? inv.getItem(i).is(Items.SHEARS) : inv.getItem(i).is(ItemTags.SWORDS)) return i;
        }
        return -1;
    }

    /** True if shears are in the hotbar. */
    public static boolean hasShears(ServerPlayer bot) {
        return hotbarSlot(bot, true) >= 0;
    }

    /** Selects shears, or else a sword, from the hotbar; false if there is neither. */
    public static boolean equipWebCutter(ServerPlayer bot) {
        int slot = hotbarSlot(bot, true);
        if (slot < 0) slot = hotbarSlot(bot, false);
        if (slot < 0) return false;
        InventoryUtils.select(bot.getInventory(), slot);
        return true;
    }

    /** Faces the centre of the block. */
    public static void lookAt(ServerPlayer bot, BlockPos pos) {
        Vec3 eye = bot.getEyePosition(), c = Vec3.atCenterOf(pos);
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.x, c.y, c.z);
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
    }
}
