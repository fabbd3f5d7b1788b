// Stand-in for Minecraft's RegistryAccess: the server's data registries (here: enchantments).
package net.minecraft.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantments;

public class RegistryAccess {
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only enchantments resolve here; the server has every data registry.
        if ((Object) key == Registries.ENCHANTMENT) return (HolderLookup.RegistryLookup<T>) Enchantments.LOOKUP;
        throw new IllegalStateException("Missing registry: " + key.identifier());
    }
}
