// Stand-in for Paper's PaperAdventure: converts an adventure component to a Minecraft one through
// the plain-text serializer.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.Component;

public final class PaperAdventure {
    private PaperAdventure() { }

    public static Component asVanilla(net.kyori.adventure.text.Component component) {
        return Component.literal(PlainTextComponentSerializer.plainText().serialize(component));
    }
}
