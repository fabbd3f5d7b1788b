// Stand-in for Paper's Block: the API view of a block position in a world.
package org.bukkit.block;

public interface Block {
}
