/*
 * Finds the cobwebs a bot is caught in: the cells its body touches, feet first.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Cobwebs around a bot. */
public final class WebDetect {
    private WebDetect() {}

    /** The first cobweb cell the bot's body touches, lowest first, or null. */
    public static BlockPos firstWeb(ServerPlayer bot) {
        AABB box = bot.getBoundingBox().deflate(1.0E-3);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (bot.level().getBlockState(p).is(Blocks.COBWEB)) return p.immutable();
        }
        return null;
    }

    public static boolean touchingWeb(ServerPlayer bot) {
        return firstWeb(bot) != null;
    }
}
