// Stand-in for Paper's Messenger: the plug-in channels registered in each direction.
package org.bukkit.plugin.messaging;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Ignores the plug-in argument, so unregistering clears every channel and a second listener on a
 * channel replaces the first; Paper tracks channels and listeners per plug-in.
 */
public final class Messenger {
    private final Set<String> outgoing = new LinkedHashSet<>();
    private final Map<String, PluginMessageListener> incoming = new LinkedHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.put(channel, listener); }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.clear(); }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.clear(); }

    public Set<String> getOutgoingChannels() { return outgoing; }

    /** A client's message arriving on {@code channel}; unregistered channels are dropped. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener l = incoming.get(channel);
        if (l != null) l.onPluginMessageReceived(channel, source, message);
    }
}
