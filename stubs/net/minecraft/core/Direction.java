// Stand-in for Minecraft's Direction (with Axis and Plane): the six block faces.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int stepX, stepY, stepZ, index2d;

    Direction(int x, int y, int z, int index2d) { stepX = x; stepY = y; stepZ = z; this.index2d = index2d; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        for (Direction d : values())
            if (d.stepX == -stepX && d.stepY == -stepY && d.stepZ == -stepZ) return d;
        throw new IllegalStateException();
    }

    /** The direction closest to the vector v. */
    public static Direction getApproximateNearest(net.minecraft.world.phys.Vec3 v) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = v.x * d.stepX + v.y * d.stepY + v.z * d.stepZ;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    /** The yaw that faces this way: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (index2d & 3) * 90; }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        /**
         * Only HORIZONTAL exists here; Minecraft's Plane also has VERTICAL, holding UP and DOWN.
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
