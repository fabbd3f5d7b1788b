// Stand-in for Minecraft's EntityType: an id, a size and a factory.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.HappyGhast;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.WindCharge;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;

/**
 * Registers each constant under its id as it is built and keeps a name, a hitbox size, an optional
 * factory and a maximum health. In the game, maximum health belongs to the entity's attributes,
 * not to its type.
 */
public final class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f, null);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f, null);
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = new EntityType<>("tnt", 0.98f, 0.98f, net.minecraft.world.entity.item.PrimedTnt::new);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = new EntityType<>("end_crystal", 2f, 2f, net.minecraft.world.entity.boss.enderdragon.EndCrystal::new);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = new EntityType<>("ender_pearl", 0.25f, 0.25f, ThrownEnderpearl::new);
    public static final EntityType<WindCharge> WIND_CHARGE = new EntityType<>("wind_charge", 0.3125f, 0.3125f, WindCharge::new);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", 0.5f, 0.5f, Arrow::new);
    public static final EntityType<FishingHook> FISHING_BOBBER = new EntityType<>("fishing_bobber", 0.25f, 0.25f, null);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", 0.6f, 1.95f, Zombie::new);
    /**
     * Every horse gets 25 maximum health here. In the game, each horse's maximum health is rolled
     * when it spawns.
     */
    public static final EntityType<Horse> HORSE = new EntityType<Horse>("horse", 1.3964844f, 1.6f, Horse::new).health(25);
    public static final EntityType<HappyGhast> HAPPY_GHAST = new EntityType<>("happy_ghast", 4f, 4f, HappyGhast::new);
    public static final EntityType<Boat> OAK_BOAT = new EntityType<>("oak_boat", 1.375f, 0.5625f, Boat::new);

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
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), this);
    }

    private EntityType<T> health(float maxHealth) {
        this.maxHealth = maxHealth;
        return this;
    }

    /** The type of an id like "minecraft:horse" or "horse". */
    public static java.util.Optional<EntityType<?>> byString(String id) { return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)); }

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
