// Stand-in for Minecraft's ChunkMap: the entities each level tracks for its players, by entity id.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class ChunkMap {
    public final Map<Integer, TrackedEntity> entityMap = new HashMap<>();

    /** One tracked entity. */
    public class TrackedEntity {
        public final Entity entity;

        public TrackedEntity(Entity entity) { this.entity = entity; }
    }
}
