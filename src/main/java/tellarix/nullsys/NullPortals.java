/*
 * Nether portals opened directly: lightInterior fills the 2-wide, 3-tall interior of a standard
 * obsidian frame, given by its bottom corner and axis, with portal blocks along that axis; ground
 * finds the height a body stands at under a point.
 */
package tellarix.nullsys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Portals the plug-in opens itself. */
public final class NullPortals {
    private NullPortals() {}

    /** Fills the interior of the frame whose bottom corner is {@code base}, running along {@code axis}. */
    public static void lightInterior(ServerLevel level, BlockPos base, Direction.Axis axis) {
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int w = 1; w <= 2; w++) {
            for (int y = 1; y <= 3; y++) {
                level.setBlock(axis == Direction.Axis.X ? base.offset(w, y, 0) : base.offset(0, y, w), portal, 18);
            }
        }
    }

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
