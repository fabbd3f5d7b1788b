// Stand-in for Minecraft's DamageTypeTags: the damage-type tags the plug-in tests (membership: the
// damage side).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() { }

    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));

    public static final TagKey<DamageType> IS_FALL = TagKey.create(REGISTRY, Identifier.withDefaultNamespace("is_fall"));
}
