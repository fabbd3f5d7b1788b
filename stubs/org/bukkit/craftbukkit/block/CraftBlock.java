// Stand-in for Paper's CraftBlock: a block position of a game level as an API block.
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.bukkit.block.Block;

/**
 * Holds only a level and a block position with equality; Paper's CraftBlock implements the whole
 * Block API.
 */
public final class CraftBlock implements Block {
    private final Level world;
    private final BlockPos position;

    private CraftBlock(Level world, BlockPos position) {
        this.world = world;
        this.position = position.immutable();
    }

    public static CraftBlock at(Level world, BlockPos position) { return new CraftBlock(world, position); }

    public BlockPos getPosition() { return position; }

    @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.position.equals(position); }

    @Override public int hashCode() { return position.hashCode(); }
}
