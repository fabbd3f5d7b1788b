/*
 * Block work for the null portals: ground finds the height a body stands at under a point.
 */
package tellarix.nullsys;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Null portal block helpers. */
public final class NullPortals {
    private NullPortals() {}

    /**
     * The Y a body stands at in column (x, z), searching from {@code topY}: up out of solid blocks,
     * then down through open ones to the first block that stops motion (the level's bottom if none).
     */
    public static int ground(ServerLevel level, int x, int topY, int z) {
        int top = level.getMinY() + level.getHeight();
        int y = Math.max(level.getMinY(), Math.min(topY, top));
        while (y < top && level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) y++;
        while (y > level.getMinY() && !level.getBlockState(new BlockPos(x, y - 1, z)).blocksMotion()) y--;
        return y;
    }
}
