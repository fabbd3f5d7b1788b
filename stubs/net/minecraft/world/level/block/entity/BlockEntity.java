// Stand-in for Minecraft's BlockEntity: extra data kept at a block's position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;

    protected BlockEntity(BlockPos pos, BlockState state) { this.pos = pos.immutable(); }

    public BlockPos getBlockPos() { return pos; }

    public void setChanged() { }
}
