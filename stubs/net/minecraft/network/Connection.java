// Stand-in for Minecraft's Connection: the link to a player's game client. A person's client (made
// by the launcher's join) shows what reaches it through a printer; a bot's connection has none.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class Connection {
    private final Consumer<String> client;
    /** What the client does with a plug-in channel message: decode and show it. */
    public java.util.function.BiConsumer<String, byte[]> payloads = (channel, bytes) -> { };
    /** The plug-in channels the client listens on. */
    public final Set<String> listening = new HashSet<>();
    public io.netty.channel.Channel channel;
    private boolean connected = true;

    public Connection(Consumer<String> client) { this.client = client; }

    /** Shows a line on the client, if there is one. */
    public void deliver(String line) { if (client != null && connected) client.accept(line); }

    /** A plug-in channel message reaches the client. */
    public void receivePayload(String channel, byte[] message) { if (connected) payloads.accept(channel, message); }

    public void disconnect() { connected = false; }
}
