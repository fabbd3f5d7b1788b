// Stand-in for Minecraft's BlockStateProperties: the shared block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() { }

    /**
     * The Y axis and up or down are allowed here, unlike in Minecraft.
     */
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class);
    public static final BooleanProperty EYE = BooleanProperty.create("eye");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
}
