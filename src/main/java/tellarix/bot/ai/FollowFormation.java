/*
 * Formation shapes and where each member stands in one. slotWorldSpaced turns a member's index
 * into a world point around an anchor facing yaw (0 faces +Z): a grid fills rows of rowWidth
 * across the heading, each row falling back behind the anchor; a line is one row; a circle spreads
 * the members evenly round the anchor. Heights are the anchor's.
 */
package tellarix.bot.ai;

import net.minecraft.world.phys.Vec3;

/** Formations for bots that follow or march. */
public final class FollowFormation {
    private FollowFormation() {}

    /** The shape; NONE keeps everyone on the anchor. */
    public enum Type { NONE, GRID, LINE, CIRCLE }

    /** Slot {@code index} of {@code total} around {@code anchor}, members {@code spacing} blocks apart. */
    public static Vec3 slotWorldSpaced(Type shape, int index, int total, int rowWidth, Vec3 anchor, float yaw, double spacing) {
        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r), fz = Math.cos(r);
        if (shape == Type.CIRCLE) {
            // The ring is wide enough for the members to stand spacing apart, and never tighter than spacing.
            double radius = Math.max(spacing, total * spacing / (2 * Math.PI));
            double a = r + 2 * Math.PI * index / Math.max(1, total);
            return anchor.add(-Math.sin(a) * radius, 0, Math.cos(a) * radius);
        }
        if (shape == Type.NONE) return anchor;
        int perRow = shape == Type.LINE ? Math.max(1, total) : Math.max(1, rowWidth);
        int row = index / perRow, col = index % perRow;
        int inRow = Math.min(perRow, total - row * perRow);
        double across = (col - (inRow - 1) / 2.0) * spacing;
        return anchor.add(-fz * across - fx * row * spacing, 0, fx * across - fz * row * spacing);
    }
}
