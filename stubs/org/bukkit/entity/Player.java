// Stand-in for Paper's Player: a living entity's view with the plug-in channel parts.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity {
    Set<String> getListeningPluginChannels();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
