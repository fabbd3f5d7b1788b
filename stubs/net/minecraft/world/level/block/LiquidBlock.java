// Stand-in for Minecraft's LiquidBlock: water or lava; LEVEL 0 is a source, 1-7 flowing, 8+ falling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    private final Fluid source, flowing;

    public LiquidBlock(Fluid source, Fluid flowing) {
        super(REPLACEABLE, 100);
        this.source = source;
        this.flowing = flowing;
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    @Override public FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        // Flowing states carry no amount or falling flag here, while Minecraft derives both from
        // LEVEL.
        return level == 0 ? source.defaultFluidState() : new FluidState(flowing);
    }
}
