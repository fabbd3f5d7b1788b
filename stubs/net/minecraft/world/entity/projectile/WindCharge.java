// Stand-in for Minecraft's WindCharge: flies straight and bursts on a hit or after 100 ticks,
// pushing living entities within 2.5 blocks away from the burst (toward their eyes: a burst at the
// feet lifts the thrower about 1.1 a tick, some 5-6 blocks) and clearing their fall. It also
// bursts on a thrown ender pearl it meets: that pearl lands there, after the push, so its owner
// arrives at the burst (the pearl catch).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WindCharge extends Projectile {
    private static final double RADIUS = 2.5, STRENGTH = 1.3;

    public WindCharge(EntityType<? extends WindCharge> type, Level level) { super(type, level, 0, 1, false); }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && tickCount > 100) onHit(null);
    }

    @Override
    protected boolean canHit(Entity e) { return e instanceof ThrownEnderpearl ? e.isAlive() : super.canHit(e); }

    /** The burst: the push falls off from STRENGTH at the burst to none at RADIUS. */
    @Override
    protected void onHit(HitResult hit) {
        Vec3 at = position();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(RADIUS), LivingEntity::isAlive)) {
            double d = e.position().distanceTo(at);
            if (d > RADIUS) continue;
            Vec3 push = e.getEyePosition().subtract(at).normalize().scale(STRENGTH * (1 - d / RADIUS));
            e.push(push.x, push.y, push.z);
            e.resetFallDistance();
        }
        if (hit instanceof EntityHitResult eh && eh.getEntity() instanceof ThrownEnderpearl pearl) pearl.onHit(new EntityHitResult(pearl, pearl.position()));
        discard();
    }
}
