// Stand-in only (no such class in the game): where the entity code fires Paper's resurrect event at
// a totem check, and a stand-in hook told after a totem saved its holder (Paper has no such event).
package net.minecraft.world.entity;

import java.util.function.BiConsumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.bukkit.event.entity.EntityResurrectEvent;

public final class EntityEvents {
    private EntityEvents() { }

    /** After a totem saved its holder: the entity and the totem used (null if a listener saved it without one). */
    public static BiConsumer<LivingEntity, ItemStack> popped = (e, totem) -> { };

    /** The resurrect event, cancelled to begin with when no hand holds a totem; true if the entity is saved. */
    static boolean resurrect(LivingEntity e, InteractionHand hand) {
        EntityResurrectEvent event = new EntityResurrectEvent((org.bukkit.entity.LivingEntity) e.getBukkitEntity(),
                hand == null ? null : hand == InteractionHand.MAIN_HAND ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
        event.setCancelled(hand == null);
        org.bukkit.Server.get().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    static void popped(LivingEntity e, ItemStack totem) { popped.accept(e, totem); }
}
