// Stand-in for Minecraft's MutableComponent: a literal or a translated pattern, plus appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableComponent implements Component {
    /** The few translation keys the stand-in server shows; others print as their key. */
    private static final Map<String, String> LANG = Map.of(
            "chat.type.text", "<%s> %s",
            "chat.type.announcement", "[%s] %s",
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (text != null) sb.append(text);
        else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            String pattern = LANG.get(key);
            sb.append(pattern == null ? key : String.format(pattern, shown));
        }
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Gives the shown text, while Minecraft's MutableComponent.toString gives a debug form listing
     * contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
