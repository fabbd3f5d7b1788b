/*
 * The plug-in's entry points for the bots, as other code asks for them.
 */
package tellarix.api;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;

/** Listing and removing bots. */
public final class TellaRixApi {
    private TellaRixApi() {}

    /** The names of the tracked bots. */
    public static List<String> listBots() {
        return BotManager.botNames();
    }

    /** Takes the bot off the server; false if there is no such bot. */
    public static boolean despawnBot(MinecraftServer server, String name) {
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
        BotManager.untrack(name);
        if (bot == null) return false;
        server.getPlayerList().remove(bot);
        return true;
    }
}
