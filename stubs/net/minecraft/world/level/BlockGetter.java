// Stand-in for Minecraft's BlockGetter: reads blocks, fluids and block entities; ray clips against them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the cells the segment crosses and returns the first block or fluid hit, else a miss. */
    default BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo();
        double[] o = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z}, next = new double[3], step = new double[3];
        int[] cell = {(int) Math.floor(a.x), (int) Math.floor(a.y), (int) Math.floor(a.z)}, dir = new int[3];
        for (int i = 0; i < 3; i++) {
            dir[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            step[i] = dir[i] == 0 ? Double.MAX_VALUE : 1 / Math.abs(d[i]);
            next[i] = dir[i] == 0 ? Double.MAX_VALUE : (dir[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * step[i];
        }
        while (true) {
            BlockPos p = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState s = getBlockState(p);
            BlockHitResult hit = c.block.get(s, this, p).clip(a, b, p);
            if (c.fluid.canPick(s.getFluidState())) {
                // A picked fluid is clipped as a full cube here, where the game uses the fluid's
                // own shape, which is lower than a block when no fluid lies above.
                BlockHitResult wet = Shapes.block().clip(a, b, p);
                if (hit == null || wet != null && wet.getLocation().distanceToSqr(a) < hit.getLocation().distanceToSqr(a)) hit = wet;
            }
            if (hit != null) return hit;
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[i] > 1) break;
            cell[i] += dir[i];
            next[i] += step[i];
        }
        return BlockHitResult.miss(b, Direction.getApproximateNearest(a.subtract(b)), BlockPos.containing(b));
    }
}
