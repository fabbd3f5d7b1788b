// Stand-in for Minecraft's Block: a kind of block with its plain facts (collision, replaceable, hardness,
// flammable, light, tags) and its default state.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** Flags: a solid full cube (else no collision), replaceable by placing, set alight by lava. */
    public static final int SOLID = 1, REPLACEABLE = 2, FLAMMABLE = 4;

    public final boolean solid, replaceable, ignitedByLava;
    /** Hardness; -1 for unbreakable. */
    public final float destroyTime;
    public final Set<TagKey<Block>> tags;
    public int light;
    private BlockState defaultState = new BlockState(this, Map.of());

    @SafeVarargs
    public Block(int flags, float destroyTime, TagKey<Block>... tags) {
        solid = (flags & SOLID) != 0;
        replaceable = (flags & REPLACEABLE) != 0;
        ignitedByLava = (flags & FLAMMABLE) != 0;
        this.destroyTime = destroyTime;
        this.tags = Set.of(tags);
    }

    public Block light(int light) { this.light = light; return this; }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public String getDescriptionId() { return "block." + BuiltInRegistries.BLOCK.getKey(this).toString().replace(':', '.'); }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    /** The outline: none for air, fluids and fire, else the full block. */
    public VoxelShape getShape(BlockState state) { return replaceable ? Shapes.empty() : Shapes.block(); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
