// Stand-in for Minecraft's ItemStack: an item, a count and the stack's components (the item's
// defaults, changed per stack).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this(item, count, new HashMap<>(item.components)); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void grow(int n) { count += n; }

    public void shrink(int n) { count -= n; }

    public boolean is(Item item) { return getItem() == item; }

    public boolean is(TagKey<Item> tag) { return getItem().tags.contains(tag); }

    /**
     * This reads the item's field, whereas Minecraft reads the stack's MAX_STACK_SIZE component;
     * getMaxDamage likewise ignores any MAX_DAMAGE component.
     */
    public int getMaxStackSize() { return getItem().maxStackSize; }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, new HashMap<>(components)); }

    /** Takes up to n items off into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack part = copyWithCount(k);
        shrink(k);
        return part;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Two empty stacks with different components count as different here, whereas Minecraft
        // treats any two empty stacks as the same.
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** A component of the stack; an emptied stack has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return isEmpty() ? null : (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return !isEmpty() && components.containsKey(type); }

    /** Sets the component and returns the old value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public int getMaxDamage() { return getItem().maxDamage; }

    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getMaxDamage(), getOrDefault(DataComponents.DAMAGE, 0))); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(getMaxDamage(), damage))); }

    /** Wears the item by amount; at its durability it breaks (one item is used up). */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        // Minecraft spares creative players and applies Unbreaking, and this stub does neither;
        // after a break it also resets the damage to 0 instead of leaving it at the maximum.
        if (!isDamageableItem() || amount <= 0) return;
        int d = getDamageValue() + amount;
        if (d >= getMaxDamage()) {
            shrink(1);
            d = 0;
        }
        setDamageValue(d);
    }

    /**
     * The user is ignored, and the result is the item's fixed useDuration.
     */
    public int getUseDuration(LivingEntity user) { return getItem().useDuration; }

    /** The custom name, else the item's name. */
    public Component getHoverName() {
        Component c = get(DataComponents.CUSTOM_NAME);
        return c != null ? c : getOrDefault(DataComponents.ITEM_NAME, Component.empty());
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.set(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
