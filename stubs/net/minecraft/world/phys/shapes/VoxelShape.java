// Stand-in for Minecraft's VoxelShape: a block-local shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a plain list of boxes, and clip tests the segment against each box slab by slab and keeps
 * the nearest entry; Minecraft's VoxelShape is an abstract class built on a voxel grid.
 */
public final class VoxelShape {
    private static final Direction[] LOW = {Direction.WEST, Direction.DOWN, Direction.NORTH}, HIGH = {Direction.EAST, Direction.UP, Direction.SOUTH};
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return m;
    }

    /** The first hit of the segment from-to on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double[] o = {from.x - pos.getX(), from.y - pos.getY(), from.z - pos.getZ()};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB b : boxes) {
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            double t0 = 0, t1 = 1;
            Direction face = null;
            for (int a = 0; a < 3 && t0 <= t1; a++) {
                if (Math.abs(d[a]) < 1e-9) {
                    if (o[a] < lo[a] || o[a] > hi[a]) t0 = 2;
                    continue;
                }
                double ta = ((d[a] > 0 ? lo[a] : hi[a]) - o[a]) / d[a], tb = ((d[a] > 0 ? hi[a] : lo[a]) - o[a]) / d[a];
                if (ta >= t0) { t0 = ta; face = d[a] > 0 ? LOW[a] : HIGH[a]; }
                t1 = Math.min(t1, tb);
            }
            if (t0 <= t1 && t0 < best) { best = t0; bestFace = face; }
        }
        if (best == Double.MAX_VALUE) return null;
        Vec3 at = from.add(d[0] * best, d[1] * best, d[2] * best);
        return bestFace == null ? new BlockHitResult(at, Direction.getApproximateNearest(from.subtract(to)), pos, true) : new BlockHitResult(at, bestFace, pos, false);
    }
}
