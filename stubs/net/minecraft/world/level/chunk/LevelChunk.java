// Stand-in for Minecraft's LevelChunk: a 16x16 column of sections, generated flat (bedrock at the
// bottom, ground up to y=63, air above), and its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final int minY;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) {
        minY = level.getMinY();
        // Fills flat terrain when the chunk is built, while Minecraft's chunk constructor leaves
        // the sections empty for the generator.
        Block ground = level.dimension() == Level.NETHER ? Blocks.NETHERRACK : level.dimension() == Level.END ? Blocks.END_STONE : Blocks.STONE;
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) {
            BlockState[] layers = new BlockState[16];
            for (int y = 0; y < 16; y++) {
                int wy = minY + (i << 4) + y;
                layers[y] = (wy == minY ? Blocks.BEDROCK : wy <= 63 ? ground : Blocks.AIR).defaultBlockState();
            }
            sections[i] = new LevelChunkSection(layers);
        }
    }

    public LevelChunkSection[] getSections() { return sections; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockState getBlockState(BlockPos p) {
        int i = (p.getY() - minY) >> 4;
        if (i < 0 || i >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX() & 15, (p.getY() - minY) & 15, p.getZ() & 15);
    }

    /** Sets the state (the position must be inside the chunk's height), replacing the block entity when the block changes. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        BlockState old = sections[(p.getY() - minY) >> 4].setBlockState(p.getX() & 15, (p.getY() - minY) & 15, p.getZ() & 15, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(p);
            if (state.getBlock() instanceof EntityBlock eb) blockEntities.put(p.immutable(), eb.newBlockEntity(p, state));
        }
        // Returns the old state even when nothing changed, while Minecraft returns null then and
        // also updates heightmaps and light.
        return old;
    }
}
