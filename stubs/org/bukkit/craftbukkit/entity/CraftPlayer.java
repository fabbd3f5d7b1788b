// Stand-in for Paper's CraftPlayer: the API view of a server player.
package org.bukkit.craftbukkit.entity;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Delivers a plug-in message only on a channel the connection listens on, without Paper's
 * validation of source, channel and size.
 */
public final class CraftPlayer extends CraftLivingEntity implements Player {
    private final ServerPlayer handle;

    public CraftPlayer(ServerPlayer handle) {
        super(handle);
        this.handle = handle;
    }

    @Override public ServerPlayer getHandle() { return handle; }

    @Override
    public Set<String> getListeningPluginChannels() {
        return handle.connection == null ? Set.of() : Set.copyOf(handle.connection.getConnection().listening);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (getListeningPluginChannels().contains(channel)) handle.connection.getConnection().receivePayload(channel, message);
    }
}
