// Stand-in for Minecraft's CompoundTag: named values (strings, ints, booleans).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public boolean contains(String key) { return values.containsKey(key); }

    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }

    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Integer i ? i : fallback; }

    /**
     * Only a stored Boolean counts here; Minecraft keeps booleans as bytes and reads any number,
     * where this stub gives the fallback.
     */
    public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Boolean b ? b : fallback; }

    public CompoundTag copy() {
        CompoundTag t = new CompoundTag();
        t.values.putAll(values);
        return t;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
