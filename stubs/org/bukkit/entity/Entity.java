// Stand-in for Paper's Entity: the API view of an entity; the plug-in reaches the game's entity
// through CraftEntity.getHandle().
package org.bukkit.entity;

public interface Entity { }
