// Stand-in for Paper's CraftLivingEntity: the API view of a living game entity.
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    public CraftLivingEntity(net.minecraft.world.entity.LivingEntity entity) { super(entity); }

    @Override public net.minecraft.world.entity.LivingEntity getHandle() { return (net.minecraft.world.entity.LivingEntity) entity; }
}
