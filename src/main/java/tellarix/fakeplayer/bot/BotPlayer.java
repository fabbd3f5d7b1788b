/*
 * A fake player: a ServerPlayer that joins through a connection with no client, handled by
 * BotPlayerNetHandler, and is driven by its action pack.
 */
package tellarix.fakeplayer.bot;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A bot player. */
public class BotPlayer extends ServerPlayer {
    public final BotPlayerActionPack actionPack = new BotPlayerActionPack(this);

    public BotPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile, ClientInformation.createDefault());
    }
}
