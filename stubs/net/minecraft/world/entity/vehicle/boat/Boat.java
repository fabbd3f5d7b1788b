// Stand-in for Minecraft's Boat: floats at the water surface, falls and slows on land; two seats.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    /** Rises or sinks to the water surface and drifts; off water, falls and stops on the ground. */
    @Override
    public void tick() {
        baseTick();
        if (isPassenger()) return;
        Vec3 v = getDeltaMovement();
        double surface = surface();
        v = Double.isNaN(surface) ? new Vec3(v.x * 0.98, (v.y - 0.04) * 0.98, v.z * 0.98)
                : new Vec3(v.x * 0.9, (surface - getY()) * 0.5, v.z * 0.9);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.5, 1, 0.5));
    }

    /** The top of the water at or just around the boat's bottom, or NaN when there is none. */
    private double surface() {
        BlockPos at = blockPosition();
        for (int dy = 1; dy >= -1; dy--) if (level().getFluidState(at.above(dy)).is(FluidTags.WATER)) return at.getY() + dy + 1;
        return Double.NaN;
    }

    @Override public boolean isPickable() { return !isRemoved(); }

    @Override protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 2; }

    @Override protected Vec3 seat(int index, int count) { return new Vec3(0, 0.4, count < 2 ? 0 : index == 0 ? 0.2 : -0.6); }
}
