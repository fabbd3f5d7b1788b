// Stand-in for Minecraft's EndPortalFrameBlock: a frame with a facing and an eye slot.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class EndPortalFrameBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_EYE = BlockStateProperties.EYE;

    public EndPortalFrameBlock() {
        // The outline and collision are a full cube here, while Minecraft's frame is 13/16 high.
        super(SOLID, -1);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(HAS_EYE, false));
    }
}
