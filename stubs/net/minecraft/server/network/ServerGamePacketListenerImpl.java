// Stand-in for Minecraft's (and Paper's) ServerGamePacketListenerImpl: a player's play connection;
// ticks the player, handles kicks and teleports.
package net.minecraft.server.network;

import java.util.Set;

import io.papermc.paper.adventure.PaperAdventure;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.bukkit.event.player.PlayerKickEvent;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    public int latency;
    private boolean clientLoaded = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    /**
     * Only ticks the player; the game's listener also keeps the connection alive and checks how
     * long the player has been idle.
     */
    public void tick() { player.doTick(); }

    public boolean hasClientLoaded() { return clientLoaded; }

    public void markClientUnloadedAfterDeath() { clientLoaded = false; }

    /** Kicks the player (Paper's overloads all come here). */
    public void disconnect(Component message) { disconnect(message, PlayerKickEvent.Cause.UNKNOWN); }

    public void disconnect(net.kyori.adventure.text.Component message) { disconnect(message, PlayerKickEvent.Cause.UNKNOWN); }

    public void disconnect(net.kyori.adventure.text.Component message, PlayerKickEvent.Cause cause) {
        disconnect(PaperAdventure.asVanilla(message), cause);
    }

    /** The player leaves the server. */
    public void disconnect(Component message, PlayerKickEvent.Cause cause) {
        // The cause goes unused and no kick event fires here, and the player leaves the list at
        // once rather than when the connection closes.
        connection.deliver("[" + player.getScoreboardName() + "] disconnected: " + message.getString());
        connection.disconnect();
        server.getPlayerList().remove(player);
    }

    /** Moves the player; relative parts add to the current values. */
    public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
        double x = pos.position().x + (relatives.contains(Relative.X) ? player.getX() : 0);
        double y = pos.position().y + (relatives.contains(Relative.Y) ? player.getY() : 0);
        double z = pos.position().z + (relatives.contains(Relative.Z) ? player.getZ() : 0);
        float yRot = pos.yRot() + (relatives.contains(Relative.Y_ROT) ? player.getYRot() : 0);
        float xRot = pos.xRot() + (relatives.contains(Relative.X_ROT) ? player.getXRot() : 0);
        // Moves the player at once; the game instead sends a position packet and waits for the
        // client to confirm it.
        player.moveTo(x, y, z, yRot, xRot);
        player.resetFallDistance();
    }

    /** Takes the player's current position as the last one the client confirmed. */
    public void resetPosition() { }
}
