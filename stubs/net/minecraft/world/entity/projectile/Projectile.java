// Stand-in for Minecraft's Projectile: a thrown or shot entity with an owner; flies by its own
// gravity and drag, stops at the first block or entity on its way and acts on the hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;
    private boolean leftOwner;
    private final double gravity, drag;
    /** Arrows move before gravity and drag act; thrown things after. */
    private final boolean movesFirst;

    protected Projectile(EntityType<?> type, Level level, double gravity, double drag, boolean movesFirst) {
        super(type, level);
        this.gravity = gravity;
        this.drag = drag;
        this.movesFirst = movesFirst;
    }

    public Entity getOwner() { return owner; }

    public void setOwner(Entity owner) { this.owner = owner; }

    /** Sets off from the shooter's eye along (xRot, yRot) at speed, plus the shooter's own motion (vertical only in the air). */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float speed) {
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setYRot(yRot);
        setXRot(xRot);
        Vec3 m = shooter.getKnownMovement();
        setDeltaMovement(calculateViewVector(xRot, yRot).scale(speed).add(m.x, shooter.onGround() ? 0 : m.y, m.z));
    }

    @Override
    public void tick() {
        baseTick();
        if (isRemoved()) return;
        if (!leftOwner) leftOwner = owner == null || !owner.getBoundingBox().inflate(0.5).intersects(getBoundingBox());
        if (!movesFirst) setDeltaMovement(getDeltaMovement().add(0, -gravity, 0).scale(drag));
        Vec3 from = position(), v = getDeltaMovement();
        HitResult hit = level().clip(new ClipContext(from, from.add(v), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult onEntity = ProjectileUtil.getEntityHitResult(this, from, hit.getLocation(), getBoundingBox().expandTowards(v).inflate(1), this::canHit, Double.MAX_VALUE);
        if (onEntity != null) hit = onEntity;
        setPos(hit.getLocation());
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (movesFirst && !isRemoved()) setDeltaMovement(getDeltaMovement().scale(drag).add(0, -gravity, 0));
    }

    /** Living (or pickable) entities, the owner only once the projectile has left it. */
    protected boolean canHit(Entity e) {
        return (e instanceof LivingEntity || e.isPickable()) && e.isAlive() && !e.isSpectator() && (e != owner || leftOwner);
    }

    /** What the projectile does where it hit a block or an entity. */
    protected abstract void onHit(HitResult hit);
}
