/*
 * Moves a bot on foot for HorseRide.tickBot: walk sends a walker to the destination and stops it
 * within NEAR, and approach brings a boarding rider to its horse. On land and far off, both hand
 * the target to the caller's chase; in water or close up, steer points the bot straight at it and
 * drives it directly.
 */
package tellarix.march;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;

/**
 * Walking for a bot that is not on anything during a mounted ride: walkers heading for the destination and
 * riders heading for their mount.
 */
final class MountWalk {
    private MountWalk() {}

    /** Horizontal distance in blocks within which the walker counts as arrived. */
    private static final double NEAR = 6.0;

    /** Drive the bot toward {@code dest}. Returns false if the bot is riding something. */
    static boolean walk(ServerPlayer bot, Vec3 dest, Consumer<Vec3> chase) {
        // Returns false for a passenger, so the caller keeps control of a bot sitting on
        // something.
        if (bot.isPassenger()) {
            return false;
        }
        double dx = dest.x - bot.getX();
        double dz = dest.z - bot.getZ();
        // Squared comparison: more than 6 blocks off means 36 squared.
        if (dx * dx + dz * dz > NEAR * NEAR) {
            if (bot.isInWater()) {
                /* In water: swim straight at the destination instead of chasing. */
                steer(bot, dest);
            } else {
                chase.accept(dest);
                bot.setSprinting(true);
            }
        } else {
            BotCommands.stopMoving(bot);
            bot.setSprinting(false);
        }
        return true;
    }

    /** Steer the bot straight toward {@code to}, swimming up or jumping at obstacles. */
    static void steer(ServerPlayer bot, Vec3 to) {
        MinecraftServer server = bot.level().getServer();
        double dx = to.x - bot.getX();
        double dz = to.z - bot.getZ();
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setYHeadRot(bot.getYRot());
        BotCommands.moveToward(server, bot, dx, dz);
        if (bot.isInWater()) {
            /* Swim up out of the water at a wall instead of grinding at it. */
            Vec3 v = bot.getDeltaMovement();
            // At a wall in water the bot is pushed up by 0.34 to climb out; otherwise it keeps at
            // least 0.06 upward so it floats instead of sinking.
            double up = bot.horizontalCollision ? 0.34 : Math.max(v.y, 0.06);
            if (up != v.y) {
                bot.setDeltaMovement(v.x, up, v.z);
            }
        } else if (bot.horizontalCollision) {
            BotCommands.jumpOnce(server, bot.getScoreboardName());
        }
        bot.setSprinting(false);
    }

    /**
     * Bring a bot up to {@code to}. In water or already close it is steered directly; otherwise it is chased there.
     */
    static void approach(ServerPlayer bot, Vec3 to, Consumer<Vec3> chase) {
        // 64 is 8 blocks squared: within 8 blocks the bot is steered directly rather than chased.
        if (bot.isInWater() || bot.position().distanceToSqr(to) < 64) {
            steer(bot, to);
        } else {
            chase.accept(to);
        }
    }
}
