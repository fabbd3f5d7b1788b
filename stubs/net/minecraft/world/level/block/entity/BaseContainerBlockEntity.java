// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding 27 item slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * Stores the stack as it is, while Minecraft also caps its count and marks the entity changed.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
}
