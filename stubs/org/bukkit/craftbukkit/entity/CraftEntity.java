// Stand-in for Paper's CraftEntity: the API view of a game entity, holding it.
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.Entity;

public class CraftEntity implements Entity {
    protected final net.minecraft.world.entity.Entity entity;

    public CraftEntity(net.minecraft.world.entity.Entity entity) { this.entity = entity; }

    /** The view of a game entity, by its kind (players make their own). */
    public static CraftEntity getEntity(net.minecraft.world.entity.Entity entity) {
        return entity instanceof net.minecraft.world.entity.LivingEntity le ? new CraftLivingEntity(le) : new CraftEntity(entity);
    }

    public net.minecraft.world.entity.Entity getHandle() { return entity; }
}
