// Stand-in for Minecraft's chat Component: plain text with an optional style.
package net.minecraft.network.chat;

public interface Component {
    /** The text as shown, with its parts joined. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
