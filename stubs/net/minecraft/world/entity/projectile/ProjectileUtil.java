// Stand-in for Minecraft's ProjectileUtil: the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** Among the entities in {@code box}, the nearest whose box the segment from-to enters within maxSqDist. */
    public static EntityHitResult getEntityHitResult(Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxSqDist) {
        EntityHitResult best = null;
        double bestD = maxSqDist;
        for (Entity e : source.level().getEntities(source, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> hit = eb.contains(from) ? Optional.of(from) : eb.clip(from, to);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < bestD) {
                bestD = d;
                best = new EntityHitResult(e, hit.get());
            }
        }
        return best;
    }
}
