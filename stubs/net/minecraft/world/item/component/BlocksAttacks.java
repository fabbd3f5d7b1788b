// Stand-in for Minecraft's BlocksAttacks (shields): blocking starts blockDelaySeconds into the use; a
// disabling hit puts the item on cooldown and lowers it.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    public void disable(ServerLevel level, LivingEntity user, float seconds, ItemStack stack) {
        if (user instanceof Player p) p.getCooldowns().addCooldown(stack, Math.round(seconds * disableCooldownScale * 20));
        user.stopUsingItem();
    }
}
