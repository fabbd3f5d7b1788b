// Stand-in for Minecraft's Blocks: the blocks the plug-in and the jobs use, registered by id.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.Block.FLAMMABLE;
import static net.minecraft.world.level.block.Block.REPLACEABLE;
import static net.minecraft.world.level.block.Block.SOLID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() { }

    public static final Block AIR = register("air", new Block(REPLACEABLE, 0));
    public static final Block STONE = register("stone", new Block(SOLID, 1.5f, BlockTags.BASE_STONE_OVERWORLD));
    public static final Block DIRT = register("dirt", new Block(SOLID, 0.5f, BlockTags.DIRT));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(SOLID, 0.6f, BlockTags.DIRT));
    /**
     * Farmland is a full cube here, while Minecraft's is 15/16 high.
     */
    public static final Block FARMLAND = register("farmland", new Block(SOLID, 0.6f));
    public static final Block CLAY = register("clay", new Block(SOLID, 0.6f));
    public static final Block SAND = register("sand", new FallingBlock(SOLID, 0.5f, BlockTags.SAND));
    public static final Block GRAVEL = register("gravel", new FallingBlock(SOLID, 0.6f));
    public static final Block BEDROCK = register("bedrock", new Block(SOLID, -1));
    public static final Block COBBLESTONE = register("cobblestone", new Block(SOLID, 2));
    public static final Block OBSIDIAN = register("obsidian", new Block(SOLID, 50));
    public static final Block NETHERRACK = register("netherrack", new Block(SOLID, 0.4f, BlockTags.BASE_STONE_NETHER));
    public static final Block END_STONE = register("end_stone", new Block(SOLID, 3));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(SOLID | FLAMMABLE, 2));
    /**
     * The log has no axis property here, unlike Minecraft's.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(SOLID | FLAMMABLE, 2));
    public static final Block GLASS = register("glass", new Block(SOLID, 0.3f));
    /**
     * The cactus collides as a full cube and deals no contact damage here, while Minecraft insets
     * its collision box by 1/16.
     */
    public static final Block CACTUS = register("cactus", new Block(SOLID, 0.4f));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(SOLID, 0.5f).light(3));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(SOLID, 0));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(SOLID, 0));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(SOLID, 5));
    /**
     * TNT is a plain block here, so lighting or powering it does not prime it as Minecraft's TNT
     * does.
     */
    public static final Block TNT = register("tnt", new Block(SOLID | FLAMMABLE, 0));
    public static final Block COBWEB = register("cobweb", new Block(0, 4));
    public static final Block TORCH = register("torch", new Block(0, 0).light(14));
    public static final Block FIRE = register("fire", new Block(REPLACEABLE, 0).light(15));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Fluids.FLOWING_WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Fluids.FLOWING_LAVA).light(15));
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock().light(11));
    public static final Block END_PORTAL = register("end_portal", new Block(0, -1).light(15));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new EndPortalFrameBlock().light(1));

    private static Block register(String id, Block block) { return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block); }
}
