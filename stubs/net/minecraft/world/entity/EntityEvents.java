// Stand-in only (no such class in the game): where the entity code fires Paper's resurrect event at
// a totem check.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;

import org.bukkit.event.entity.EntityResurrectEvent;

public final class EntityEvents {
    private EntityEvents() { }

    /** The resurrect event, cancelled to begin with when no hand holds a totem; true if the entity is saved. */
    static boolean resurrect(LivingEntity e, InteractionHand hand) {
        EntityResurrectEvent event = new EntityResurrectEvent((org.bukkit.entity.LivingEntity) e.getBukkitEntity(),
                hand == null ? null : hand == InteractionHand.MAIN_HAND ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
        event.setCancelled(hand == null);
        org.bukkit.Server.get().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }
}
