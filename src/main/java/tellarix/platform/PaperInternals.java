/*
 * The program's own Internals: each hook does the plain server call its name describes. Panel
 * snapshots go to the client as plug-in channel messages, encoded with their codec.
 */
package tellarix.platform;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.net.PanelSnapshot;
import tellarix.net.SettingsSnapshot;

/** Internals on the running server. */
public final class PaperInternals implements Internals {
    @Override
    public void setConnectionChannel(Connection conn, Channel channel) {
        // Assigns the connection's public channel field directly, so the connection sends and
        // receives through whichever netty channel is passed in.
        conn.channel = channel;
    }

    @Override
    public void setGameProfile(Player player, GameProfile profile) {
        player.setGameProfile(profile);
    }

    @Override
    public ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId) {
        // Looks up the chunk map's tracking entry by numeric entity id; a missing id gives null,
        // so callers must handle an entity the map does not track.
        return chunkMap.entityMap.get(entityId);
    }

    @Override
    public void detectEquipmentUpdates(LivingEntity entity) {
        entity.detectEquipmentUpdates();
    }

    @Override
    public boolean checkTotemDeathProtection(LivingEntity entity, DamageSource source) {
        return entity.checkTotemDeathProtection(source);
    }

    @Override
    public void playSecondaryHurtSound(LivingEntity entity, DamageSource source) {
        entity.playSecondaryHurtSound(source);
    }

    @Override
    public void setLastDamage(LivingEntity entity, DamageSource source, long time) {
        // Source and stamp are written together so the recorded last damage and its time always
        // describe the same hit.
        entity.lastDamageSource = source;
        entity.lastDamageStamp = time;
    }

    @Override
    public void disableBlocking(BlocksAttacks blocksAttacks, ServerLevel level, LivingEntity player, float damagedShield,
                                ItemStack shield, LivingEntity attacker) {
        // Only the level, the defender, the shield damage and the shield stack reach the
        // component's disable call.
        blocksAttacks.disable(level, player, damagedShield, shield);
    }

    @Override
    public BotPlayerActionPack actionPack(ServerPlayer player) {
        // Only a BotPlayer has an action pack; any real player gets null, so callers must check
        // before using it.
        return player instanceof BotPlayer bot ? bot.actionPack : null;
    }

    @Override
    public void setLatency(ServerPlayer player, int latency) {
        // Overwrites the latency kept on the player's connection.
        player.connection.latency = latency;
    }

    @Override
    public boolean hasPanelClient(ServerPlayer player) {
        // The client counts as having the panel only if it registered the channel id's string
        // form; sendPanel sends on that same string, so the check and the send agree.
        return player.getBukkitEntity().getListeningPluginChannels().contains(PanelSnapshot.CHANNEL.toString());
    }

    @Override
    public void sendPanel(ServerPlayer player, PanelSnapshot payload) {
        // The snapshot goes out as raw bytes produced by its stream codec, through the plug-in's
        // outgoing channel.
        player.getBukkitEntity().sendPluginMessage(TellaRix.plugin(), PanelSnapshot.CHANNEL.toString(), encode(PanelSnapshot.CODEC, payload));
    }

    @Override
    public boolean hasSettingsClient(ServerPlayer player) {
        return player.getBukkitEntity().getListeningPluginChannels().contains(SettingsSnapshot.CHANNEL.toString());
    }

    @Override
    public void sendSettings(ServerPlayer player, SettingsSnapshot payload) {
        player.getBukkitEntity().sendPluginMessage(TellaRix.plugin(), SettingsSnapshot.CHANNEL.toString(), encode(SettingsSnapshot.CODEC, payload));
    }

    @Override
    public CommandSourceStack capturingSource(ServerPlayer player, Consumer<Component> sink) {
        // The player's own command source is kept, but its output is swapped, so feedback text
        // goes to the sink instead of the player's chat.
        return player.createCommandSourceStack().withSource(sink::accept);
    }

    /** A payload's bytes as its codec writes them. */
    static <T> byte[] encode(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(new FriendlyByteBuf(buf), value);
            // The array is sized to exactly what the codec wrote: a payload of 12 bytes gives
            // readableBytes 12 and a 12-byte array.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            // Releasing in finally frees the buffer even when the codec throws partway through
            // encoding.
            buf.release();
        }
    }
}
