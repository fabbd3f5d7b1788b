// Stand-in for Minecraft's MobEffects: the effects the plug-in names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only slow falling is declared here; the game's class holds every effect.
 */
public final class MobEffects {
    private MobEffects() { }

    private static final ResourceKey<Registry<MobEffect>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("mob_effect"));

    public static final Holder<MobEffect> SLOW_FALLING = new Holder.Reference<>(
            ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("slow_falling")), new MobEffect());
}
