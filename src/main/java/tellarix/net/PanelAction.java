/*
 * Carries one control-panel instruction from client to server as a custom payload on its own
 * channel. The codec writes the verb (up to 32 characters), then an argument count clamped to
 * eight, then that many arguments of up to 256 characters each. Reading clamps the count again, so
 * no payload ever yields more than eight arguments.
 */
package tellarix.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One control-panel instruction: a verb and up to eight arguments. */
public record PanelAction(String verb, List<String> args) implements CustomPacketPayload {
    public static final Identifier CHANNEL = Identifier.parse("tellarix:panel_action");
    public static final Type<PanelAction> TYPE = new Type<>(CHANNEL);

    public static final StreamCodec<FriendlyByteBuf, PanelAction> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeUtf(p.verb(), 32);
                // The count written and the loop bound below use the same clamp, so count and
                // entries stay in step. For example, a list of 10 sends 8 arguments and silently
                // drops the last two.
                buf.writeVarInt(Math.min(p.args().size(), 8));
                for (int i = 0; i < Math.min(p.args().size(), 8); i++) {
                    buf.writeUtf(p.args().get(i), 256);
                }
            },
            buf -> {
                String verb = buf.readUtf(32);
                // Clamping here too bounds the allocation and the read loop, even when the
                // incoming count is larger than eight.
                int n = Math.min(buf.readVarInt(), 8);
                List<String> args = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    args.add(buf.readUtf(256));
                }
                return new PanelAction(verb, args);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
