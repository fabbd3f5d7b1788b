// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states. Kept as one state per layer until
// a layer gets a second state; the palette lists every state ever set.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] layers;
    private BlockState[] states;
    private final Set<BlockState> palette;
    private int nonAir;

    public LevelChunkSection(BlockState[] layers) {
        this.layers = layers;
        palette = new HashSet<>(List.of(layers));
        for (BlockState s : layers) if (!s.isAir()) nonAir += 256;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public boolean maybeHas(Predicate<BlockState> test) {
        for (BlockState s : palette) if (test.test(s)) return true;
        return false;
    }

    public BlockState getBlockState(int x, int y, int z) { return states != null ? states[y << 8 | z << 4 | x] : layers[y]; }

    /** Sets the state and returns the one before. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (old.equals(state)) return old;
        if (states == null) {
            states = new BlockState[4096];
            for (int i = 0; i < 4096; i++) states[i] = layers[i >> 8];
        }
        states[y << 8 | z << 4 | x] = state;
        palette.add(state);
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }
}
