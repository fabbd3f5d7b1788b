/*
 * Broadcasts a message to everyone as if the bot had chatted it, using the vanilla
 * "chat.type.text" translation key with the bot's display name, and sends it as a system message
 * into the chat area rather than the action bar.
 */
package tellarix.util;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Public chat from a bot, in vanilla's "<name> text" shape.
public final class BotChat {
    private BotChat() {}

    public static void say(MinecraftServer server, ServerPlayer bot, String message) {
        Component line = Component.translatable("chat.type.text", bot.getDisplayName(), Component.literal(message));
        server.getPlayerList().broadcastSystemMessage(line, false);
    }
}
