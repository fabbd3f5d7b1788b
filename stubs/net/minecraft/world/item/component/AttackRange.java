// Stand-in for Minecraft's AttackRange: how near and how far a weapon reaches (mobs: scaled by
// mobFactor), with the margin added around a target's box.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record AttackRange(float minRange, float maxRange, float hitboxMargin, float mobFactor) {
    private static final AttackRange DEFAULT = new AttackRange(0, 3, 0.3f, 1);

    public static AttackRange defaultFor(LivingEntity entity) { return DEFAULT; }

    public float effectiveMinRange(LivingEntity entity) { return entity instanceof Player ? minRange : minRange * mobFactor; }

    public float effectiveMaxRange(LivingEntity entity) { return entity instanceof Player ? maxRange : maxRange * mobFactor; }

    /** The living entities the weapon reaches along the attacker's look, nearest first. */
    static List<LivingEntity> targets(LivingEntity attacker, ItemStack weapon) {
        AttackRange r = weapon.getOrDefault(DataComponents.ATTACK_RANGE, defaultFor(attacker));
        Vec3 eye = attacker.getEyePosition(), look = attacker.getViewVector(1f);
        double min = r.effectiveMinRange(attacker), max = r.effectiveMaxRange(attacker);
        AABB area = attacker.getBoundingBox().expandTowards(look.scale(max)).inflate(1 + r.hitboxMargin);
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : attacker.level().getEntities(attacker, area, e -> e instanceof LivingEntity l && l.isAlive())) {
            double t = entry(e.getBoundingBox().inflate(r.hitboxMargin), eye, look);
            if (t >= min && t <= max) out.add((LivingEntity) e);
        }
        out.sort(Comparator.comparingDouble(attacker::distanceToSqr));
        return out;
    }

    /** How far along the ray from o in direction d it enters the box (0 if it starts inside); NaN if it misses. */
    private static double entry(AABB b, Vec3 o, Vec3 d) {
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ}, p = {o.x, o.y, o.z}, v = {d.x, d.y, d.z};
        double near = 0, far = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i]) < 1e-9) {
                if (p[i] < lo[i] || p[i] > hi[i]) return Double.NaN;
                continue;
            }
            double a = (lo[i] - p[i]) / v[i], c = (hi[i] - p[i]) / v[i];
            near = Math.max(near, Math.min(a, c));
            far = Math.min(far, Math.max(a, c));
        }
        return near <= far ? near : Double.NaN;
    }
}
