// Stand-in only (no such class in the game): where the entity code tells the plug-in's event
// listeners about a totem about to save its holder and one that did.
package net.minecraft.world.entity;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.world.item.ItemStack;

public final class EntityEvents {
    private EntityEvents() { }

    /** Before a totem check: may the totem (null when none is held) save the entity? */
    public static BiPredicate<LivingEntity, ItemStack> resurrect = (e, totem) -> totem != null;
    /** After a totem saved its holder. */
    public static BiConsumer<LivingEntity, ItemStack> popped = (e, totem) -> { };

    static boolean resurrect(LivingEntity e, ItemStack totem) { return resurrect.test(e, totem); }

    static void popped(LivingEntity e, ItemStack totem) { popped.accept(e, totem); }
}
