/*
 * The bot's path follower (chase): walks straight toward a point, facing it, and jumps when a block
 * stands in the way; given a point to face, it keeps the look its caller sets and steps sideways
 * as needed. A teleport asks it to take its heading afresh.
 */
package tellarix.fakeplayer.bot;

import net.minecraft.world.phys.Vec3;

/** Straight-line walking toward a goal. */
public class PathFollower {
    private final BotPlayer bot;
    private Vec3 goal;
    /** Walking while facing elsewhere: the look is left to the caller. */
    private boolean facing;

    PathFollower(BotPlayer bot) {
        this.bot = bot;
    }

    /** Walks toward {@code goal} from the next tick on. */
    public void chase(Vec3 goal) {
        this.goal = goal;
        facing = false;
    }

    /** Walks toward {@code goal} while facing {@code face}; the caller may refine the look after. */
    public void chase(Vec3 goal, Vec3 face) {
        this.goal = goal;
        facing = true;
        bot.setYRot((float) Math.toDegrees(Math.atan2(-(face.x - bot.getX()), face.z - bot.getZ())));
    }

    /** Drops the goal, leaving the movement input as it is (another controller sets it). */
    public void clear() {
        goal = null;
    }

    /** Drops the goal and stops walking. */
    public void stop() {
        if (goal != null) bot.actionPack.stopMovement();
        goal = null;
    }

    public Vec3 goal() {
        return goal;
    }

    /** After a teleport the old heading is dropped; the next tick takes it afresh. */
    public void requestRecalc() {
        if (goal != null) bot.actionPack.setForward(0);
    }

    /** Faces the goal, walks, and jumps at a wall one block high; within half a block it stops. */
    void tick() {
        if (goal == null) return;
        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        if (dx * dx + dz * dz < 0.25) {
            bot.actionPack.setForward(0).setStrafing(0);
            return;
        }
        if (facing) {
            // The walk input turned into the frame of the current look.
            double r = Math.toRadians(bot.getYRot()), len = Math.sqrt(dx * dx + dz * dz);
            bot.actionPack.setForward((float) ((dz * Math.cos(r) - dx * Math.sin(r)) / len))
                    .setStrafing((float) ((dx * Math.cos(r) + dz * Math.sin(r)) / len));
        } else {
            bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            bot.actionPack.setForward(1).setStrafing(0);
        }
        if (bot.horizontalCollision && bot.onGround()) bot.actionPack.jumpOnce();
    }
}
