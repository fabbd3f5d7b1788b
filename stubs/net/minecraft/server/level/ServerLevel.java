// Stand-in for Minecraft's ServerLevel: a level of the stand-in server; ticks its entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Players tick through their connection; every other entity ticks here. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) { entities.remove(e); continue; }
            if (!(e instanceof ServerPlayer)) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Takes an entity out of this level (a player leaving, a change of dimension). */
    public void removeEntity(Entity e) { entities.remove(e); }

    /** Particles are not shown in the stand-in; no player receives them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
}
