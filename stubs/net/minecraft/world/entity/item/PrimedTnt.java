// Stand-in for Minecraft's PrimedTnt: lit TNT that falls and slides (gravity 0.04, drag 0.98) and
// explodes with power 4 when its fuse runs out.
package net.minecraft.world.entity.item;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    /** Lit at a spot by {@code owner} (null when nobody lit it), with a small random hop. */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        double a = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
        setDeltaMovement(-Math.sin(a) * 0.02, 0.2, -Math.cos(a) * 0.02);
        this.owner = owner;
    }

    public LivingEntity getOwner() { return owner; }

    public void setFuse(int fuse) { this.fuse = fuse; }

    @Override
    public void tick() {
        super.tick();
        if (--fuse > 0 || isRemoved()) return;
        discard();
        if (level() instanceof ServerLevel level) new ServerExplosion(level, this, owner, getX(), getY() + getBbHeight() * 0.0625, getZ(), 4).explode();
    }
}
