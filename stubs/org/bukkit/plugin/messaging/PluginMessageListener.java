// Stand-in for Paper's PluginMessageListener: receives a plug-in channel's messages from clients.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
