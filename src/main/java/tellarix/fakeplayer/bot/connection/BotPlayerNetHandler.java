/*
 * Serves as the game packet listener so that a BotPlayer is never dropped directly. Every
 * disconnect overload funnels into botDisconnect, which ignores kicks while the bot is joining and
 * otherwise schedules leaveNextTick. Bots are always reported as having a loaded client. After a
 * teleport, the bot's path follower is asked to recalculate, then the position is reset and the
 * chunk source updated.
 */
package tellarix.fakeplayer.bot.connection;

import io.papermc.paper.adventure.PaperAdventure;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.bukkit.event.player.PlayerKickEvent;
import org.jspecify.annotations.NonNull;

import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;

/// ServerGamePacketListenerImpl for `BotPlayers`: disconnects become a deferred leave, and the client always counts as loaded.
public class BotPlayerNetHandler extends ServerGamePacketListenerImpl {
    public BotPlayerNetHandler(MinecraftServer server, Connection connection, ServerPlayer serverPlayer, CommonListenerCookie clientData) {
        super(server, connection, serverPlayer, clientData);
    }

    /**
     * Only a BotPlayer is handled here; for any other player the disconnect overloads take no
     * action. A bot still joining keeps its place, and any other bot leaves on the next tick with
     * the same message.
     */
    private void botDisconnect(Component message) {
        if (this.player instanceof BotPlayer bot) {
            if (bot.botJoining) {
                // A kick while the bot is still joining is ignored so the bot stays.
                TellaRix.LOGGER.info(
                        "[TellaRix] Ignored a join-time disconnect for bot '{}' (reason: {}) — a plugin tried to kick it; keeping the bot.",
                        bot.getGameProfile().name(), message.getString());
                return;
            }
            bot.leaveNextTick(message);
        }
    }

    /**
     * Adventure components are converted to vanilla ones so all overloads share one path; the kick
     * cause is always dropped.
     */
    public void disconnect(net.kyori.adventure.text.@NonNull Component message) {
        botDisconnect(PaperAdventure.asVanilla(message));
    }

    public void disconnect(net.kyori.adventure.text.@NonNull Component message, PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(PaperAdventure.asVanilla(message));
    }

    public void disconnect(@NonNull Component message, PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(message);
    }

    @Override
    public boolean hasClientLoaded() {
        // Bots are reported as loaded unconditionally; other players get the inherited check.
        if (this.player instanceof BotPlayer) {
            return true;
        } else {
            return super.hasClientLoaded();
        }
    }

    /** Bots never mark their client as unloaded after death. */
    @Override
    public void markClientUnloadedAfterDeath() {
        if (!(this.player instanceof BotPlayer)) super.markClientUnloadedAfterDeath();
    }

    /**
     * After a teleport, ask a bot's path follower to recalculate, then reset the position and move the
     * player in the chunk source if it is still in its level.
     */
    @Override
    public void teleport(@NonNull PositionMoveRotation pos, @NonNull Set<Relative> relatives) {
        super.teleport(pos, relatives);
        if (this.player instanceof BotPlayer bot && bot.getPathFollower() != null)
            bot.getPathFollower().requestRecalc();
        // Skipped when the level no longer finds the player by its UUID, so the reset and chunk
        // move only apply to a player still in its level.
        if (this.player.level().getPlayerByUUID(this.player.getUUID()) == null) return;
        this.resetPosition();
        this.player.level().getChunkSource().move(this.player);
    }
}
