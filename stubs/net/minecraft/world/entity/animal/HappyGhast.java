// Stand-in for Minecraft's HappyGhast: a flying mount (no gravity) that carries up to four riders
// around its top while it wears a harness in the BODY slot.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HappyGhast extends Mob {
    /** Seats on top, as (sideways, forward): front, left, right, back. */
    private static final double[][] SEATS = {{0, 1.4}, {1.4, 0}, {-1.4, 0}, {0, -1.4}};

    public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !getItemBySlot(EquipmentSlot.BODY).isEmpty() && getPassengers().size() < SEATS.length;
    }

    @Override
    protected Vec3 seat(int index, int count) {
        double[] s = SEATS[Math.min(index, SEATS.length - 1)];
        return new Vec3(s[0], getBbHeight(), s[1]);
    }
}
