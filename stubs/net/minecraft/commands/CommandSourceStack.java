// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and
// where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, float yRot, float xRot, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** The same source with its replies going to {@code output}. */
    public CommandSourceStack withSource(CommandSource output) {
        return new CommandSourceStack(output, position, 0, 0, level, permission, textName, displayName, server, entity);
    }

    /** The same source at another position. */
    public CommandSourceStack withPosition(Vec3 at) {
        return new CommandSourceStack(source, at, 0, 0, level, permission, textName, displayName, server, entity);
    }

    /** The same source with its replies dropped. */
    public CommandSourceStack withSuppressedOutput() { return withSource(message -> { }); }

    /**
     * broadcastToAdmins is ignored, whereas in Minecraft the message also goes to operators when
     * broadcasting is on, and reaches the source only if it accepts success output.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }

    /**
     * Flattens the message to plain text with a §c colour prefix, whereas Minecraft keeps the
     * component and styles it red.
     */
    public void sendFailure(Component message) { source.sendSystemMessage(Component.literal("§c" + message.getString())); }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    public Entity getEntity() { return entity; }

    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }
}
