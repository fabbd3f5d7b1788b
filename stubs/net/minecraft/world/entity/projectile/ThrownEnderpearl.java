// Stand-in for Minecraft's ThrownEnderpearl: where it hits, its owner is teleported; then it is gone.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level, 0.03, 0.99, false); }

    @Override
    protected void onHit(HitResult hit) {
        Vec3 at = hit.getLocation();
        if (getOwner() instanceof LivingEntity o && o.isAlive() && o.level() == level()) o.teleportTo(at.x, at.y, at.z);
        discard();
    }
}
