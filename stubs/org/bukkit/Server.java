// Stand-in for Paper's Server: the plug-in messenger and the plug-in manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

public final class Server {
    private static final Server INSTANCE = new Server();
    private final Messenger messenger = new Messenger();

    public static Server get() { return INSTANCE; }

    public Messenger getMessenger() { return messenger; }

    private PluginManager pluginManager;
    private Object pluginManagerOf;

    /** The running server's plug-in manager (a newly started server begins with no listeners). */
    public PluginManager getPluginManager() {
        net.minecraft.server.MinecraftServer running = net.minecraft.server.MinecraftServer.getServer();
        if (pluginManager == null || pluginManagerOf != running) {
            pluginManager = new PluginManager();
            pluginManagerOf = running;
        }
        return pluginManager;
    }
}
