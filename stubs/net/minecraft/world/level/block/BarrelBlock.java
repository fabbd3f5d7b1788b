// Stand-in for Minecraft's BarrelBlock: a block keeping a 27-slot barrel.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlock extends Block implements EntityBlock {
    /**
     * Has no facing or open properties, unlike Minecraft's barrel block.
     */
    public BarrelBlock() { super(SOLID | FLAMMABLE, 2.5f); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
}
