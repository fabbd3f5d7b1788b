/*
 * Gives the invulnerability ticks to count for a new hit on a target: zero when the last damage
 * came from no entity and was not a fall, and the raw value otherwise.
 */
package tellarix.util;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import tellarix.compat.McCompat;

public final class IFrames {
    private IFrames() {
    }

    public static int forHit(LivingEntity target) {
        int ift = McCompat.invulnerableTime(target);
        if (ift <= 0) {
            // Zero or negative values are returned unchanged without checking the damage source.
            return ift;
        }

        DamageSource source = target.getLastDamageSource();
        // Last damage had no attacking entity and was not fall damage: treat the target as
        // immediately hittable.
        if (source != null && source.getEntity() == null && !source.is(DamageTypeTags.IS_FALL)) {
            return 0;
        }

        return ift;
    }
}
