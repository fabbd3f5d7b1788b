// Stand-in for Paper's Server: only the plug-in messenger is used.
package org.bukkit;

import org.bukkit.plugin.messaging.Messenger;

public final class Server {
    private static final Server INSTANCE = new Server();
    private final Messenger messenger = new Messenger();

    public static Server get() { return INSTANCE; }

    public Messenger getMessenger() { return messenger; }
}
