// Stand-in for Minecraft's PiercingWeapon (spears): the jab hits every living entity in reach along
// the look with the weapon's damage, pushing them back and off their mounts as set.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
    public void attack(LivingEntity attacker, EquipmentSlot slot) {
        if (!(attacker.level() instanceof ServerLevel level)) return;
        ItemStack weapon = attacker.getItemBySlot(slot);
        Vec3 look = attacker.getViewVector(1f), push = new Vec3(look.x, 0, look.z).normalize().scale(0.4);
        for (LivingEntity target : AttackRange.targets(attacker, weapon)) {
            target.hurtServer(level, KineticWeapon.attackSource(attacker), weapon.getItem().attackDamage);
            if (dealsKnockback) target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.1, push.z));
            if (dismounts) target.stopRiding();
        }
    }
}
