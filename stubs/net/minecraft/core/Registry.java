// Stand-in for Minecraft's Registry: ids to values and back.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) { return byValue.get(value); }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    /**
     * Unknown ids give null, where Minecraft's defaulted item and block registries give air.
     */
    public T getValue(Identifier id) { return byId.get(id); }

    public Iterable<T> values() { return byId.values(); }
}
