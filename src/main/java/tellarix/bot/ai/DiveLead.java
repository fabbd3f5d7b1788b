/*
 * Leads a dive onto a moving target: it follows the target's position from call to call, keeps a
 * smoothed horizontal speed (half the last step, half the earlier speed; a jump of more than
 * 4 blocks, a teleport, starts afresh) and says where the target will stand when the bot comes
 * down. One instance per dive controller, called once per tick.
 */
package tellarix.bot.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Dive lead point. */
public final class DiveLead {
    /** Cap on the target's tracked speed, blocks per tick, and on the ticks led. */
    private static final double MAX_SPEED = 0.7;
    private static final int MAX_TICKS = 20;

    private LivingEntity tracked;
    private Vec3 last;
    private Vec3 speed = Vec3.ZERO;

    /** Where the target will be in {@code ticks} ticks at its smoothed speed (its own height). */
    public Vec3 lead(LivingEntity target, int ticks) {
        Vec3 p = target.position();
        if (target != tracked || last == null || p.distanceToSqr(last) > 16.0) {
            speed = Vec3.ZERO;
        } else {
            Vec3 step = new Vec3(p.x - last.x, 0, p.z - last.z);
            if (step.length() > MAX_SPEED) step = step.normalize().scale(MAX_SPEED);
            speed = speed.scale(0.5).add(step.scale(0.5));
        }
        tracked = target;
        last = p;
        return p.add(speed.scale(Math.min(ticks, MAX_TICKS)));
    }

    /** Ticks to fall {@code drop} blocks from vertical speed {@code vy} (not above 0), with gravity and drag. */
    public static int ticksToDrop(double drop, double vy) {
        int n = 0;
        for (double fallen = 0; fallen < drop && n < MAX_TICKS; n++) {
            fallen -= vy;
            vy = (vy - 0.08) * 0.98;
        }
        return n;
    }
}
