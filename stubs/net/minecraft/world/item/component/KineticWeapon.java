// Stand-in for Minecraft's KineticWeapon (spears): while the item is held in use, past delayTicks,
// it hurts what it runs into by the closing speed; each target at most once per contactCooldownTicks.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** minSpeed in blocks per tick; damage = closing speed in blocks per second x damageMultiplier. */
public record KineticWeapon(int contactCooldownTicks, int delayTicks, float minSpeed, float damageMultiplier) {
    public void damageEntities(ItemStack stack, int remainingUseTicks, LivingEntity attacker, EquipmentSlot slot) {
        if (stack.getUseDuration(attacker) - remainingUseTicks < delayTicks || !(attacker.level() instanceof ServerLevel level)) return;
        Vec3 look = attacker.getViewVector(1f);
        for (LivingEntity target : AttackRange.targets(attacker, stack)) {
            if (attacker.wasRecentlyStabbed(target, contactCooldownTicks)) continue;
            double speed = attacker.getDeltaMovement().subtract(target.getDeltaMovement()).dot(look);
            if (speed < minSpeed) continue;
            attacker.rememberStabbedEntity(target);
            target.hurtServer(level, attackSource(attacker), (float) (speed * 20 * damageMultiplier));
        }
    }

    static DamageSource attackSource(LivingEntity attacker) {
        return new DamageSource(new DamageType(attacker instanceof Player ? "player_attack" : "mob_attack"), attacker, attacker);
    }
}
