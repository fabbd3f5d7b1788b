// Stand-in for Paper's EntityResurrectEvent: a dying entity's totem check. It comes cancelled when
// no totem is held (hand null); not cancelled after the listeners, the entity is saved.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        this.entity = what;
    }

    public LivingEntity getEntity() { return entity; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
