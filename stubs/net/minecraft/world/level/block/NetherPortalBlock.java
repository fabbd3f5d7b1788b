// Stand-in for Minecraft's NetherPortalBlock: a portal cell along an axis; its outline is a thin plate.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock() {
        super(0, -1);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }

    @Override public VoxelShape getShape(BlockState state) {
        return state.getValue(AXIS) == Direction.Axis.X ? Shapes.box(0, 0, 0.375, 1, 1, 0.625) : Shapes.box(0.375, 0, 0, 0.625, 1, 1);
    }
}
