/*
 * Builds the chat components that replies and broadcasts carry. Text keeps its § formatting codes;
 * the client shows them as colours.
 */
package tellarix.i18n;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Text for replies and broadcasts. */
public final class VexText {
    private VexText() {}

    /** A plain text component. */
    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }
}
