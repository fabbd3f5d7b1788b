// Stand-in for Paper's PlayerInteractEvent: a player's right click with a hand, in the air or on a
// block, before the item or block acts; cancelling it stops the use.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends Event implements Cancellable {
    private final Player player;
    private final Action action;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, EquipmentSlot hand) {
        this.player = who;
        this.action = action;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }

    public Action getAction() { return action; }

    public EquipmentSlot getHand() { return hand; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
