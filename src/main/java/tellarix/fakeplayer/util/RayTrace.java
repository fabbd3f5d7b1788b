/*
 * Finds what an entity is looking at by casting its view ray at a given partial tick, first
 * against blocks and then against entities. rayTrace runs the block clip and turns that hit's
 * squared distance from the eye into the limit for the entity sweep. An entity result therefore
 * wins only when it lies in front of the block; otherwise the block result is returned.
 */
package tellarix.fakeplayer.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RayTrace {
    private RayTrace() {}

    public static HitResult rayTrace(final Entity source, final float partialTicks, final double reach,
                                     final boolean fluids) {
        final BlockHitResult block = rayTraceBlocks(source, partialTicks, reach, fluids);
        final Vec3 eye = source.getEyePosition(partialTicks);
        // Entities only count if they are closer than the block the ray stopped on.
        final double limitSq = block == null
                ? reach * reach : block.getLocation().distanceToSqr(eye);

        // With the ray stopping on a block 2.5 from the eye, limitSq is 6.25, so an entity 3 away
        // is not returned.
        final EntityHitResult entity = rayTraceEntities(source, partialTicks, reach, limitSq);

        return entity != null ? entity : block;
    }

    public static BlockHitResult rayTraceBlocks(final Entity source, final float partialTicks, final double reach,
                                                final boolean fluids) {
        final Vec3 eye = source.getEyePosition(partialTicks);
        final Vec3 end = eye.add(source.getViewVector(partialTicks).scale(reach));
        // ANY stops the ray at water and lava surfaces; NONE lets it pass through fluids.
        final ClipContext.Fluid fluid = fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE;
        return source.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, source));
    }

    public static EntityHitResult rayTraceEntities(final Entity source, final float partialTicks,
                                                   final double reach, final double maxSqDist) {
        final Vec3 eye = source.getEyePosition(partialTicks);
        final Vec3 ray = source.getViewVector(partialTicks).scale(reach);
        // The box, stretched along the ray and grown by one block, gathers candidates near it;
        // each candidate's own box is then tested against the eye-to-end segment and the nearest
        // within maxSqDist is kept.
        final AABB sweep = source.getBoundingBox().expandTowards(ray).inflate(1.0);
        return ProjectileUtil.getEntityHitResult(source, eye, eye.add(ray), sweep,
                entity -> entity.isPickable() && !entity.isSpectator(), maxSqDist);
    }
}
