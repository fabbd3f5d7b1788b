/*
 * Look angles for the bots, in the game's convention: yaw 0 faces +Z and grows clockwise seen from
 * above (a target due +X is at -90), pitch is positive looking down. The overhead-safe form keeps
 * the current yaw when the target is nearly straight above or below, where the yaw of a tiny
 * sideways offset would swing wildly from tick to tick.
 */
package tellarix.util;

/** Yaw and pitch toward a point. */
public final class BotMath {
    private BotMath() {}

    /** Closer than this sideways, a target counts as straight above or below. */
    private static final double OVERHEAD = 0.3;
    /** The steepest a gliding bot looks down, so the elytra keeps its height toward the target. */
    private static final float GLIDE_PITCH = 25f;

    /** {yaw, pitch} from one point toward another. */
    public static float[] getAngles(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
        double dx = toX - fromX, dz = toZ - fromZ;
        return new float[] { yaw(dx, dz), pitch(toY - fromY, Math.hypot(dx, dz)) };
    }

    /** {yaw, pitch} along (dx, dy, dz); straight above or below, the current yaw is kept. */
    public static float[] overheadSafeAngles(float yaw, double dx, double dy, double dz) {
        double h = Math.hypot(dx, dz);
        return new float[] { h < OVERHEAD ? yaw : yaw(dx, dz), pitch(dy, h) };
    }

    /** The look for a dive along (dx, dy, dz): overhead-safe, and no steeper than a glide allows while gliding. */
    public static float[] diveLookAngles(float yaw, double dx, double dy, double dz, boolean fallFlying) {
        float[] a = overheadSafeAngles(yaw, dx, dy, dz);
        if (fallFlying) a[1] = Math.min(a[1], GLIDE_PITCH);
        return a;
    }

    private static float yaw(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static float pitch(double dy, double horiz) {
        return (float) -Math.toDegrees(Math.atan2(dy, horiz));
    }
}
