// Stand-in for Minecraft's player Inventory: slots 0-35 (0-8 the hotbar), 36-39 armour (feet, legs,
// chest, head) and 40 the offhand; the last five live in the player's EntityEquipment.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND };
    public final Player player;
    private NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private final EntityEquipment equipment;
    private int selected;

    public Inventory(Player player, EntityEquipment equipment) {
        this.player = player;
        this.equipment = equipment;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }

    @Override public int getContainerSize() { return items.size() + EQUIPMENT.length; }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return slot < items.size() ? items.get(slot) : equipment.get(EQUIPMENT[slot - items.size()]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        if (slot < items.size()) items.set(slot, stack);
        else equipment.set(EQUIPMENT[slot - items.size()], stack);
    }

    /** Takes the whole stack out of the slot. */
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    /** Puts the stack into slots 0-35: first onto like stacks (selected slot first), then into empty
     *  slots. The stack shrinks by what fit; true when all of it did. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (fill(selected, stack)) return true;
        for (int i = 0; i < items.size(); i++) if (fill(i, stack)) return true;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) continue;
            items.set(i, stack.split(stack.getMaxStackSize()));
            if (stack.isEmpty()) return true;
        }
        return false;
    }

    private boolean fill(int slot, ItemStack stack) {
        ItemStack there = items.get(slot);
        if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) return false;
        int n = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
        if (n > 0) {
            there.grow(n);
            stack.shrink(n);
        }
        return stack.isEmpty();
    }

    @Override public void setChanged() { }
}
