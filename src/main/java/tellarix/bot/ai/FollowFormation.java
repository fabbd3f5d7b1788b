/*
 * Formation shapes for bots and mounts that move together: the type of a follow order or a team
 * ride, and the world position of slot i of n around an anchor, turned to a heading. Every layout
 * is centred on the anchor, so a formation whose anchor reaches a point stands around that point.
 */
package tellarix.bot.ai;

import net.minecraft.world.phys.Vec3;

/** Slots of a formation. */
public final class FollowFormation {
    private FollowFormation() {}

    /** The shape: NONE (everyone on the anchor), GRID (rows of rowWidth), LINE (single file), CIRCLE (a ring). */
    public enum Type { NONE, GRID, LINE, CIRCLE }

    /**
     * Slot {@code i} of {@code n} around {@code anchor} (at its height), for a formation heading
     * {@code yaw} (Minecraft degrees: 0 is +z, -90 is +x), neighbours {@code spacing} blocks apart.
     * GRID fills rows of {@code rowWidth} across the heading, front row first; LINE is one file
     * along the heading; CIRCLE is a ring just wide enough for n, slot 0 straight ahead.
     */
    public static Vec3 slotWorldSpaced(Type type, int i, int n, int rowWidth, Vec3 anchor, float yaw, double spacing) {
        double across, along;
        switch (type) {
            case GRID -> {
                int w = Math.max(1, rowWidth), rows = (n + w - 1) / w, row = i / w;
                int inRow = Math.min(w, n - row * w);
                across = (i % w - (inRow - 1) / 2.0) * spacing;
                along = ((rows - 1) / 2.0 - row) * spacing;
            }
            case LINE -> {
                across = 0;
                along = ((n - 1) / 2.0 - i) * spacing;
            }
            case CIRCLE -> {
                double r = Math.max(spacing, n * spacing / (2 * Math.PI)), a = 2 * Math.PI * i / n;
                across = Math.sin(a) * r;
                along = Math.cos(a) * r;
            }
            default -> {
                return anchor;
            }
        }
        double rad = Math.toRadians(yaw), fx = -Math.sin(rad), fz = Math.cos(rad);
        // (fz, -fx) is the heading turned a quarter to the side.
        return new Vec3(anchor.x + fx * along + fz * across, anchor.y, anchor.z + fz * along - fx * across);
    }
}
