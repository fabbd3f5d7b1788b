// Stand-in for Minecraft's ItemEntity: a dropped stack lying in the level; after a short delay a
// player touching it picks it up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack;
    private int pickupDelay = 10;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.stack = stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) { pickupDelay--; return; }
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1, 0.5, 1), p -> p.isAlive() && !p.isSpectator())) {
            p.getInventory().add(stack);
            if (stack.isEmpty()) { discard(); return; }
        }
    }
}
