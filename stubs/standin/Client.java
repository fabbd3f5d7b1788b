// Stand-in for a person's game client with the plug-in's client mod: what the person does (look,
// select a hotbar slot, use, attack, panel actions, tab completion) and how received plug-in messages
// are shown.
package standin;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.bukkit.plugin.Plugin;

final class Client {
    private Client() { }

    /** The payload classes of the client mod, by channel; each has a static CODEC. */
    private static final Map<String, String> PAYLOADS = Map.of(
            "tellarix:panel2", "tellarix.net.PanelSnapshot",
            "tellarix:settings", "tellarix.net.SettingsSnapshot");

    /** A received message decoded as the client mod reads it. */
    @SuppressWarnings("unchecked")
    static String decode(String channel, byte[] bytes) {
        try {
            StreamCodec<FriendlyByteBuf, Object> codec = (StreamCodec<FriendlyByteBuf, Object>)
                    Class.forName(PAYLOADS.get(channel)).getField("CODEC").get(null);
            return String.valueOf(codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes))));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return bytes.length + " bytes (" + e + ")";
        }
    }

    /** The server's completions for a partly typed command, as the chat box asks for them while one types. */
    static void complete(ServerPlayer p, String typed) {
        CommandDispatcher<CommandSourceStack> d = p.server.getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = d.parse(typed.startsWith("/") ? typed.substring(1) : typed, p.createCommandSourceStack());
        StringJoiner j = new StringJoiner(" ");
        for (Suggestion s : d.getCompletionSuggestions(parse).join().getList()) j.add(s.getText());
        p.connection.getConnection().deliver("[" + p.getScoreboardName() + "] suggestions: " + j);
    }

    /** Does what the person does; false for an unknown action. */
    static boolean act(Plugin plugin, ServerPlayer p, String[] w) {
        switch (w[0]) {
            case "look" -> {
                p.setYRot(Float.parseFloat(w[1]));
                p.setXRot(Float.parseFloat(w[2]));
            }
            case "select" -> p.getInventory().setSelectedSlot(Integer.parseInt(w[1]));
            case "use" -> {
                HitResult hit = p.pick(4.5, 1, false);
                for (InteractionHand hand : InteractionHand.values()) {
                    if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK
                            && p.gameMode.useItemOn(p, p.level(), p.getItemInHand(hand), hand, bh).consumesAction()) return true;
                    if (p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand).consumesAction()) return true;
                }
            }
            case "release" -> p.releaseUsingItem();
            case "attack" -> {
                for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(3), e -> e.getName().getString().equalsIgnoreCase(w[1]))) {
                    p.attack(e);
                    return true;
                }
                p.sendSystemMessage(net.minecraft.network.chat.Component.literal("Nothing named " + w[1] + " in reach"));
            }
            case "panel" -> {
                ByteBuf buf = Unpooled.buffer();
                FriendlyByteBuf out = new FriendlyByteBuf(buf);
                out.writeUtf(w[1], 32);
                // The panel's command box sends its whole line as one argument; other verbs send words.
                List<String> args = w[1].equals("cmd") ? List.of(String.join(" ", List.of(w).subList(2, w.length)))
                        : List.of(w).subList(2, w.length);
                out.writeVarInt(args.size());
                for (String a : args) out.writeUtf(a, 256);
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                plugin.getServer().getMessenger().dispatchIncomingMessage(p.getBukkitEntity(), "tellarix:panel_action", bytes);
            }
            default -> { return false; }
        }
        return true;
    }
}
