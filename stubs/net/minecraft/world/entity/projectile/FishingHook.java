// Stand-in for Minecraft's FishingHook: the bobber a player casts (Player.fishing while out); it
// rests where it lands and is gone once its owner no longer holds a fishing rod.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Projectile {
    public FishingHook(Player owner) {
        super(EntityType.FISHING_BOBBER, owner.level(), 0.03, 0.92, false);
        shootFromRotation(owner, owner.getXRot(), owner.getYRot(), 1.0f);
        owner.fishing = this;
    }

    @Override
    public void tick() {
        if (getOwner() instanceof Player p && p.isAlive() && p.level() == level()
                && (p.getMainHandItem().is(Items.FISHING_ROD) || p.getOffhandItem().is(Items.FISHING_ROD))) super.tick();
        else discard();
    }

    @Override
    protected void onHit(HitResult hit) { setDeltaMovement(Vec3.ZERO); }

    @Override
    public void remove() {
        super.remove();
        if (getOwner() instanceof Player p && p.fishing == this) p.fishing = null;
    }
}
