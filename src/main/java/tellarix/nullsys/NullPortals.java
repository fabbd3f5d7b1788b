/*
 * Portal helpers for the null items and for portals the bots build: lightInterior fills the inside
 * of an obsidian frame with nether portal where lighting it did not take.
 */
package tellarix.nullsys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Portal blocks set directly. */
public final class NullPortals {
    private NullPortals() {}

    /**
     * Fills the 2-wide, 3-tall inside of the 4x5 frame whose bottom corner is {@code base} and which
     * runs along {@code axis} with nether portal of that axis (flags 18: to clients, no shape updates,
     * so the new blocks do not break each other).
     */
    public static void lightInterior(ServerLevel level, BlockPos base, Direction.Axis axis) {
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int w = 1; w <= 2; w++)
            for (int h = 1; h <= 3; h++) level.setBlock(axis == Direction.Axis.X ? base.offset(w, h, 0) : base.offset(0, h, w), portal, 18);
    }
}
