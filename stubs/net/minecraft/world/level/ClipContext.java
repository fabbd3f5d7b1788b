// Stand-in for Minecraft's ClipContext: a ray from-to and which block shapes and fluids it stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    final Block block;
    final Fluid fluid;

    /**
     * The entity is dropped; in the game it gives the collision context that block shapes are read
     * with.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public enum Block {
        COLLIDER, OUTLINE;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos) {
            return this == COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY;

        public boolean canPick(FluidState state) { return this == ANY ? !state.isEmpty() : this == SOURCE_ONLY && state.isSource(); }
    }
}
