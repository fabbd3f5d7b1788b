// Stand-in for Minecraft's EndCrystal: stays where it is put and explodes (power 6) when hurt, the
// one who hurt it counting as the cause.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }

    /** No gravity, no movement. */
    @Override public void tick() { baseTick(); }

    @Override public boolean isPickable() { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        discard();
        new ServerExplosion(level, this, source.getEntity(), getX(), getY(), getZ(), 6).explode();
        return true;
    }
}
