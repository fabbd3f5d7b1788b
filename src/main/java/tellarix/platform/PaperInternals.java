/*
 * The program's own Internals: each hook does the plain server call its name describes.
 */
package tellarix.platform;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.BotPlayerActionPack;

/** Internals on the running server. */
public final class PaperInternals implements Internals {
    @Override
    public void setConnectionChannel(Connection conn, Channel channel) {
        conn.channel = channel;
    }

    @Override
    public void setGameProfile(Player player, GameProfile profile) {
        player.setGameProfile(profile);
    }

    @Override
    public ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId) {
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
        entity.lastDamageSource = source;
        entity.lastDamageStamp = time;
    }

    @Override
    public void disableBlocking(BlocksAttacks blocksAttacks, ServerLevel level, LivingEntity player, float damagedShield,
                                ItemStack shield, LivingEntity attacker) {
        blocksAttacks.disable(level, player, damagedShield, shield);
    }

    @Override
    public BotPlayerActionPack actionPack(ServerPlayer player) {
        return player instanceof BotPlayer bot ? bot.actionPack : null;
    }

    @Override
    public void setLatency(ServerPlayer player, int latency) {
        player.connection.latency = latency;
    }
}
