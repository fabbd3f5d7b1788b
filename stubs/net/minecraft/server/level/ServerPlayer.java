// Stand-in for Minecraft's ServerPlayer: a player on the server, reached through its connection,
// with its game mode; a dead player lies dead 20 ticks (the death screen), then respawns at spawn.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int permissionLevel = 4;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
    }

    private final org.bukkit.craftbukkit.entity.CraftPlayer bukkit = new org.bukkit.craftbukkit.entity.CraftPlayer(this);

    /** The API view of this player, as Paper gives it. */
    public org.bukkit.craftbukkit.entity.CraftPlayer getBukkitEntity() { return bukkit; }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    private int deadTicks;

    /** The player's own movement and state, run from its connection each tick; dead, its client respawns it after 20. */
    public void doTick() {
        if (!isDeadOrDying()) super.tick();
        else if (++deadTicks >= 20) { deadTicks = 0; respawn(); }
    }

    /** A level ticks no players: their connection does. */
    @Override public void tick() { }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    /** The op level the server gives this player (the launcher's join gives 4). */
    public void setPermissionLevel(int level) { permissionLevel = level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getYRot(), getXRot(), level(), permissionLevel,
                getScoreboardName(), getDisplayName(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.getConnection().deliver("[" + getScoreboardName() + "] " + message.getString());
    }

    /** What the player looks at within {@code distance}: the first block the look ray hits. */
    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector(partial).scale(distance));
        return level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** A player is moved through its connection, as the game does. */
    @Override
    public boolean teleportTo(ServerLevel to, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        if (connection == null) return super.teleportTo(to, x, y, z, relatives, yRot, xRot, resetCamera);
        if (to != level()) changeLevel(to);
        connection.teleport(new net.minecraft.world.entity.PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, yRot, xRot), relatives);
        return true;
    }

    @Override
    public void teleportTo(double x, double y, double z) { teleportTo(level(), x, y, z, java.util.Set.of(), getYRot(), getXRot(), true); }

    /** Death: the player lies dead (health 0) until doTick respawns it. */
    @Override
    public void die(DamageSource source) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(getScoreboardName() + " died"), false);
    }

    /** Back at the overworld spawn with full health. */
    protected void respawn() {
        ServerLevel spawn = server.overworld();
        if (level() != spawn) changeLevel(spawn);
        stopUsingItem();
        stopFallFlying();
        removeAllEffects();
        setHealth(getMaxHealth());
        setAbsorptionAmount(0);
        setDeltaMovement(Vec3.ZERO);
        teleportTo(spawn.getSharedSpawnPos().getX() + 0.5, spawn.getSharedSpawnPos().getY(), spawn.getSharedSpawnPos().getZ() + 0.5);
    }
}
