// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack, each with its level.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    /**
     * Unlike Minecraft, whose constructor throws IllegalArgumentException for any level below 0 or
     * above 255, this stub accepts whatever levels it is given.
     */
    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = Collections.unmodifiableMap(levels); }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

    /** The level, 0 when absent. */
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override public int hashCode() { return levels.hashCode(); }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) { levels = new LinkedHashMap<>(from.levels); }

        /** Sets the level; 0 or less takes the enchantment off. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new LinkedHashMap<>(levels)); }
    }
}
