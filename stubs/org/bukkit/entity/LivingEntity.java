// Stand-in for Paper's LivingEntity: the API view of a living entity.
package org.bukkit.entity;

public interface LivingEntity extends Entity { }
