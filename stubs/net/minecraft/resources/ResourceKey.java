// Stand-in for Minecraft's ResourceKey: a registry name plus an entry name; one instance per pair.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<List<Identifier>, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    /**
     * No toString is defined, so a key prints as Object's default rather than Minecraft's
     * ResourceKey[registry / entry] form.
     */
    private final Identifier registry, identifier;

    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<?> registryKey, Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(List.of(registryKey.identifier, id),
                k -> new ResourceKey<>(registryKey.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> createRegistryKey(Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(List.of(ROOT, id), k -> new ResourceKey<>(ROOT, id));
    }

    public Identifier identifier() { return identifier; }
}
