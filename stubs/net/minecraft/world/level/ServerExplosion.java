// Stand-in for Minecraft's ServerExplosion: an entity's blast. The blocks within the radius (not
// air, fluids, bedrock, obsidian or unbreakable ones) go to the explode event; those left after its
// listeners break (TNT among them is primed with a short fuse). Entities within twice the radius
// are hurt ("explosion", the cause as causing entity) and pushed away, both falling off with distance.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.event.entity.EntityExplodeEvent;

public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source, cause;
    private final Vec3 center;
    private final float radius;

    /** A blast of {@code source} (TNT, a crystal) at x, y, z; {@code cause} is who set it off, or null. */
    public ServerExplosion(ServerLevel level, Entity source, Entity cause, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.cause = cause;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public void explode() {
        List<org.bukkit.block.Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(center).offset(-r, -r, -r), BlockPos.containing(center).offset(r, r, r))) {
            BlockState s = level.getBlockState(p);
            if (Vec3.atCenterOf(p).distanceTo(center) > radius || s.isAir() || !s.getFluidState().isEmpty() || s.is(Blocks.OBSIDIAN) || s.getDestroySpeed(level, p) < 0) continue;
            blocks.add(CraftBlock.at(level, p));
        }
        EntityExplodeEvent event = new EntityExplodeEvent(source.getBukkitEntity(), blocks);
        org.bukkit.Server.get().getPluginManager().callEvent(event);
        if (!event.isCancelled()) for (org.bukkit.block.Block b : blocks) breakBlock(((CraftBlock) b).getPosition());
        hurtEntities();
    }

    private void breakBlock(BlockPos p) {
        if (!level.getBlockState(p).is(Blocks.TNT)) {
            level.destroyBlock(p, false, source);
            return;
        }
        level.removeBlock(p, false);
        PrimedTnt t = new PrimedTnt(level, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, cause instanceof LivingEntity le ? le : null);
        t.setFuse(10 + ThreadLocalRandom.current().nextInt(20));
        level.addFreshEntity(t);
    }

    private void hurtEntities() {
        double reach = radius * 2;
        DamageSource damage = new DamageSource(new DamageType("explosion"), source, cause);
        for (Entity e : level.getEntities(source, new AABB(center, center).inflate(reach), e -> !e.isSpectator())) {
            double near = 1 - e.position().distanceTo(center) / reach;
            Vec3 away = new Vec3(e.getX(), e instanceof PrimedTnt ? e.getY() : e.getEyeY(), e.getZ()).subtract(center).normalize();
            if (near <= 0 || away == Vec3.ZERO) continue;
            e.setDeltaMovement(e.getDeltaMovement().add(away.scale(near)));
            e.hurtServer(level, damage, (float) ((near * near + near) / 2 * 7 * reach + 1));
        }
    }
}
