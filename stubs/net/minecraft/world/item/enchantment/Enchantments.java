// Stand-in for Minecraft's Enchantments: the keys of the enchantments the jobs use, and (the server's
// data-driven part) their registered holders.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    private Enchantments() { }

    private static final Map<ResourceKey<Enchantment>, Holder.Reference<Enchantment>> HOLDERS = new LinkedHashMap<>();
    /** What RegistryAccess.lookupOrThrow(Registries.ENCHANTMENT) gives. */
    public static final HolderLookup.RegistryLookup<Enchantment> LOOKUP = new HolderLookup.RegistryLookup<>(HOLDERS);

    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> DENSITY = key("density");
    public static final ResourceKey<Enchantment> BREACH = key("breach");
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    public static final ResourceKey<Enchantment> LUNGE = key("lunge");
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    private static ResourceKey<Enchantment> key(String name) {
        ResourceKey<Enchantment> k = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        // Each key also gets a holder with a bare Enchantment that has no effects; in the game
        // these keys register nothing and the enchantments come from data packs.
        HOLDERS.put(k, new Holder.Reference<>(k, new Enchantment()));
        return k;
    }
}
