// Stand-in for Minecraft's Arrow: hurts the entity it hits by twice its speed (rounded up), its
// shooter the cause; gone on any hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Arrow extends Projectile {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level, 0.05, 0.99, true); }

    @Override
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult eh) {
            float damage = (float) Math.ceil(2 * getDeltaMovement().length());
            eh.getEntity().hurtServer((ServerLevel) level(), new DamageSource(new DamageType("arrow"), this, getOwner()), damage);
        }
        discard();
    }
}
