// Stand-in for Minecraft's BlockTags: the block tags the plug-in tests (membership: the blocks' side).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * Only these tags exist here; the game's class declares many more block tags.
 */
public final class BlockTags {
    private BlockTags() { }

    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block"));

    public static final TagKey<Block> BASE_STONE_OVERWORLD = bind("base_stone_overworld");
    public static final TagKey<Block> BASE_STONE_NETHER = bind("base_stone_nether");
    public static final TagKey<Block> DIRT = bind("dirt");
    public static final TagKey<Block> SAND = bind("sand");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> ICE = bind("ice");
    public static final TagKey<Block> SNOW = bind("snow");

    private static TagKey<Block> bind(String name) { return TagKey.create(REGISTRY, Identifier.withDefaultNamespace(name)); }
}
