// Stand-in for Minecraft's Item: one kind of item with its plain facts (stack size, durability,
// weapon damage and speed, armour points, use time), its default components and its tags.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.Equippable;

public class Item {
    final Map<DataComponentType<?>, Object> components;
    final Set<TagKey<Item>> tags;
    public final int maxStackSize, maxDamage, useDuration, armor;
    /** Damage of a hit with it in hand (1 for a plain item) and attacks per second. */
    public final float attackDamage, attackSpeed;

    public Item(Properties p) {
        components = p.components;
        tags = p.tags;
        maxStackSize = p.maxStackSize;
        maxDamage = p.maxDamage;
        useDuration = p.useDuration;
        armor = p.armor;
        attackDamage = p.attackDamage;
        attackSpeed = p.attackSpeed;
    }

    public String getDescriptionId() { return "item." + toString().replace(':', '.'); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        /**
         * Starts empty, whereas Minecraft gives every item default components such as its name and
         * stack size; so here a stack's hover name is empty unless ITEM_NAME is set.
         */
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        final Set<TagKey<Item>> tags = new HashSet<>();
        int maxStackSize = 64, maxDamage, useDuration, armor;
        float attackDamage = 1, attackSpeed = 4;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }

        public Properties durability(int n) {
            maxDamage = n;
            maxStackSize = 1;
            return component(DataComponents.DAMAGE, 0);
        }

        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }

        public Properties attack(float damage, float speed) { attackDamage = damage; attackSpeed = speed; return this; }

        public Properties armor(int points, EquipmentSlot slot) { armor = points; return equip(slot); }

        public Properties equip(EquipmentSlot slot) { return component(DataComponents.EQUIPPABLE, new Equippable(slot)); }

        public Properties useDuration(int ticks) { useDuration = ticks; return this; }

        /**
         * Tags are fixed per item here, whereas Minecraft loads item tags from data packs through
         * the registry.
         */
        public Properties tag(TagKey<Item> tag) { tags.add(tag); return this; }
    }
}
