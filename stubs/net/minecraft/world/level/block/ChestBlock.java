// Stand-in for Minecraft's ChestBlock: a block keeping a 27-slot chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block implements EntityBlock {
    /**
     * Has no facing, type or waterlogged properties, unlike Minecraft's chest.
     */
    public ChestBlock() { super(SOLID | FLAMMABLE, 2.5f); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
