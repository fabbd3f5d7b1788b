// Stand-in for Paper's EntityExplodeEvent: an entity's explosion before it breaks blocks; listeners
// may take blocks out of the list or cancel the block damage.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, List<Block> blocks) {
        this.entity = what;
        this.blocks = blocks;
    }

    public Entity getEntity() { return entity; }

    /** The blocks the explosion will break; changes to this list count. */
    public List<Block> blockList() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
