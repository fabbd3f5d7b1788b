/*
 * What a bot is told to do with its body: movement, look, jump, sneak, sprint, use and attack.
 * The bot's tick applies it.
 */
package tellarix.fakeplayer.bot;

import net.minecraft.server.level.ServerPlayer;

/** A bot's pending actions. */
public class BotPlayerActionPack {
    private final ServerPlayer player;

    public BotPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }
}
