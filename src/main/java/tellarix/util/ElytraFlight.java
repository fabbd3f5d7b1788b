/*
 * Elytra flight for the bots: opening the worn elytra in the air, as a player's jump key does
 * while falling.
 */
package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

/** Elytra gliding. */
public final class ElytraFlight {
    private ElytraFlight() {}

    /** Starts gliding if the bot is not yet (it must be airborne and wear an elytra); true while gliding. */
    public static boolean beginGlide(ServerPlayer bot) {
        return bot.isFallFlying() || bot.tryToStartFallFlying();
    }
}
