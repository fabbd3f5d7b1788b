// Stand-in for Minecraft's PlayerList: the players online, joining, leaving and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Puts a player into the game: its connection listener is made, it enters its level and the list. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        if (player.connection == null) new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        player.level().addFreshEntity(player);
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName()), false);
    }

    public void remove(ServerPlayer player) {
        // Nothing about the player is saved here, unlike the game's remove.
        if (!players.remove(player)) return;
        player.remove();
        player.level().removeEntity(player);
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getDisplayName()), false);
    }

    /**
     * The overlay flag is ignored; in the game true shows the message above the hotbar instead of
     * in chat.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message);
    }

    /** Each player's connection ticks it. */
    public void tick() { for (ServerPlayer p : List.copyOf(players)) p.connection.tick(); }
}
