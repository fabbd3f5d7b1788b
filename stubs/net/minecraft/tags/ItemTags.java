// Stand-in for Minecraft's ItemTags: the item tags the plug-in tests; Items puts items in them.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Only these four item tags exist here, unlike the game's full list.
 */
public final class ItemTags {
    private ItemTags() { }

    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("item"));

    public static final TagKey<Item> SWORDS = bind("swords");
    public static final TagKey<Item> AXES = bind("axes");
    public static final TagKey<Item> SPEARS = bind("spears");
    public static final TagKey<Item> ARROWS = bind("arrows");

    private static TagKey<Item> bind(String name) { return TagKey.create(REGISTRY, Identifier.withDefaultNamespace(name)); }
}
