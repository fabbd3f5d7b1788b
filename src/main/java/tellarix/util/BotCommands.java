/*
 * The movement orders other code gives a bot, by name or by player, through the bot's action pack.
 * A name that is not an online bot is ignored.
 */
package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;

/** Bot movement orders. */
public final class BotCommands {
    private BotCommands() {}

    private static BotPlayerActionPack pack(MinecraftServer server, String name) {
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
        return bot == null ? null : Internals.get().actionPack(bot);
    }

    /** Stops walking, strafing, jumping, sneaking and sprinting. */
    public static void stopMoving(ServerPlayer bot) {
        BotPlayerActionPack p = Internals.get().actionPack(bot);
        if (p != null) p.stopMovement();
    }

    public static void stopMoving(MinecraftServer server, String name) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.stopMovement();
    }

    /** Walks with this forward and strafe input (-1..1). */
    public static void setMovement(MinecraftServer server, String name, float forward, float strafe) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.setForward(forward).setStrafing(strafe);
    }

    public static void setSprinting(MinecraftServer server, String name, boolean sprinting) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.setSprinting(sprinting);
    }

    public static void jumpOnce(MinecraftServer server, String name) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.jumpOnce();
    }

    /** Faces the horizontal direction (dx, dz) and walks forward. */
    public static void moveToward(MinecraftServer server, ServerPlayer bot, double dx, double dz) {
        BotPlayerActionPack p = Internals.get().actionPack(bot);
        if (p == null || dx * dx + dz * dz < 1.0E-6) return;
        p.look((float) Math.toDegrees(Math.atan2(-dx, dz)), bot.getXRot());
        p.setForward(1).setStrafing(0);
    }

    /** Keeps breaking the block the bot looks at. */
    public static void mineContinuous(MinecraftServer server, String name) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.attack(true);
    }

    public static void stopMining(MinecraftServer server, String name) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.stopAttack();
    }

    public static void stopLookInterpolation(MinecraftServer server, String name) {
        BotPlayerActionPack p = pack(server, name);
        if (p != null) p.stopLookInterpolation();
    }
}
