// Stand-in for Minecraft's HolderLookup: the holders of one registry, found by key.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    final class RegistryLookup<T> {
        private final Map<ResourceKey<T>, Holder.Reference<T>> holders;

        public RegistryLookup(Map<ResourceKey<T>, Holder.Reference<T>> holders) { this.holders = holders; }

        public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return Optional.ofNullable(holders.get(key)); }

        public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            // The message shows only the entry id, where Minecraft's shows the whole key, registry
            // included.
            return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key.identifier()));
        }
    }
}
