// Stand-in for Minecraft's EntityType: an id, a size and a factory.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f, null);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f, null);

    private final String name;
    private final float width;
    private final float height;
    private final EntityFactory<T> factory;
    private float maxHealth = 20;

    EntityType(String name, float width, float height, EntityFactory<T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    /** The path of the type's id, e.g. "player". */
    public String name() { return name; }

    /** The name as shown, e.g. "Happy Ghast". */
    public String displayName() {
        StringBuilder sb = new StringBuilder();
        for (String w : name.split("_")) sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    public float width() { return width; }

    public float maxHealth() { return maxHealth; }

    public float height() { return height; }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    @Override public String toString() { return "minecraft:" + name; }
}
