// Stand-in for Minecraft's BlockState: a block with its property values; its facts come from the block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean canBeReplaced() { return block.replaceable; }

    public boolean blocksMotion() { return block.solid; }

    public boolean ignitedByLava() { return block.ignitedByLava; }

    public int getLightEmission() { return block.light; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.destroyTime; }

    /** Share of the block broken per tick: a sword or shears cut cobweb at speed 15, else hand speed 1. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        if (block.destroyTime < 0) return 0;
        if (block.destroyTime == 0) return 1;
        boolean cut = block == Blocks.COBWEB && (player.getMainHandItem().is(ItemTags.SWORDS) || player.getMainHandItem().is(net.minecraft.world.item.Items.SHEARS));
        // Other tools, enchantments and effects are ignored, and the divisor stays 100, while
        // Minecraft uses 30 when the player can harvest the block, so dirt dug by hand is 1/0.5/30
        // there and 1/0.5/100 here.
        return (cut ? 15f : 1f) / block.destroyTime / (cut ? 30 : 100);
    }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.solid ? Shapes.block() : Shapes.empty(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this); }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return block.solid; }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) { return (T) values.get(p); }

    /**
     * Accepts any property, while Minecraft throws for one the block lacks.
     */
    public <T extends Comparable<T>> BlockState setValue(Property<T> p, T v) {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return new BlockState(block, m);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
        values.forEach((p, v) -> j.add(p.getName() + "=" + v.toString().toLowerCase()));
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + j;
    }
}
