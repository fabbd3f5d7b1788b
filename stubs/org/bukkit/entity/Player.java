// Stand-in for Paper's Player: the plug-in channel parts.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface Player {
    Set<String> getListeningPluginChannels();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
