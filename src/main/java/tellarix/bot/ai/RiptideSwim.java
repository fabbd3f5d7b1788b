/*
 * Moves a bot through water toward a goal by charging and releasing a Riptide trident. Each tick
 * picks a hotbar trident and an aim point, which is the goal itself when a bundle of rays reaches
 * it, otherwise a fixed-length step toward it. It holds use for at least CHARGE_TICKS ticks, then
 * faces the aim point and hands off to TridentMaceController.launchRiptide. chargeTicks carries
 * the charge across calls, and prevSlot keeps the hotbar selection from before the first charge
 * until stop() restores it, so callers should call stop() when they stop ticking.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

public final class RiptideSwim {
    static final int CHARGE_TICKS = 11;
    /**
     * If launch keeps failing, charging gives up once chargeTicks passes this: after 30 charging
     * ticks the 31st calls stop().
     */
    private static final int MAX_CHARGE = 30;
    static final double MIN_DIST = 7.0;
    static final double RUN = 9.0;
    /**
     * Only applies when fully submerged: air supply below this blocks charging so the bot does not
     * keep diving while short of air.
     */
    private static final int LOW_AIR = 60;

    private final ServerPlayer bot;
    private int chargeTicks;
    /**
     * -1 means no selection is saved; any other value is the slot to restore.
     */
    private int prevSlot = -1;

    public RiptideSwim(ServerPlayer bot) { this.bot = bot; }

    public boolean charging() { return chargeTicks > 0; }

    /**
     * Returns true on the tick a launch succeeds, otherwise whether a spin attack is running;
     * returns false when there is no aim point and no spin that is still in water.
     */
    public boolean tick(Vec3 goal) {
        int slot = usable() ? tridentSlot(bot) : -1;
        Vec3 aimPt = slot >= 0 ? aimPoint(bot, goal) : null;
        if (aimPt == null) {
            boolean spinning = bot.isAutoSpinAttack();
            stop();
            // The spin state is read before stop() so a launch already in flight is still reported
            // while the bot stays in water.
            return spinning && inWater(bot);
        }
        // Saved only on the first charging tick, so later ticks do not overwrite it with the
        // trident slot itself.
        if (prevSlot < 0) prevSlot = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), slot);
        ItemStack trident = bot.getMainHandItem();
        // Re-checked after selecting because the held item is what gets used and launched.
        if (!trident.is(Items.TRIDENT)) { stop(); return false; }
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        chargeTicks++;
        if (chargeTicks > MAX_CHARGE) { stop(); return false; }
        // From tick 11 on, every tick re-aims and tries to launch; chargeTicks resets only when
        // launchRiptide returns true, so a failed try keeps charging toward MAX_CHARGE.
        if (chargeTicks >= CHARGE_TICKS) {
            float[] angles = aim(bot, aimPt);
            bot.setYRot(angles[1]);
            bot.yHeadRot = angles[1];
            bot.setXRot(angles[0]);
            if (TridentMaceController.launchRiptide(bot, trident, angles[0], angles[1])) {
                chargeTicks = 0;
                return true;
            }
        }
        return bot.isAutoSpinAttack();
    }

    public void stop() {
        // The use is released only if this class was charging, so a use begun elsewhere with
        // chargeTicks at 0 is left alone.
        if (chargeTicks > 0 && bot.isUsingItem()) bot.stopUsingItem();
        chargeTicks = 0;
        if (prevSlot >= 0) InventoryUtils.select(bot.getInventory(), prevSlot);
        prevSlot = -1;
    }

    private boolean usable() {
        if (!inWater(bot)) return false;
        if (!EffectiveSettings.of(bot.getScoreboardName()).riptideUnderwater()) return false;
        // Swimming at the surface is always allowed; fully submerged needs at least LOW_AIR air.
        return !bot.isUnderWater() || bot.getAirSupply() >= LOW_AIR;
    }

    static boolean inWater(ServerPlayer bot) {
        // Standing on the bottom in shallow water does not count; the bot must be off the ground
        // or fully submerged.
        return bot.isInWater() && (!bot.onGround() || bot.isUnderWater());
    }

    static int tridentSlot(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        // Only hotbar slots 0 to 8 are searched, and the first trident with Riptide level 1 or
        // more wins.
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 1)) return i;
        }
        return -1;
    }

    /**
     * Returns null when the goal is nearer than MIN_DIST, when it is blocked and less than
     * MIN_DIST away horizontally, or when the fallback step is blocked too.
     */
    static Vec3 aimPoint(ServerPlayer bot, Vec3 goal) {
        Vec3 from = body(bot);
        double dist = from.distanceTo(goal);
        if (dist < MIN_DIST) return null;
        if (clear(bot, from, goal)) return goal;
        // Blocked: aim a RUN-long step horizontally toward the goal instead.
        double dx = goal.x - from.x, dz = goal.z - from.z;
        double flat = Math.hypot(dx, dz);
        if (flat < MIN_DIST) return null;
        // Height change is clamped to ±RUN, then scaled by RUN/dist: from.y 60, goal.y 70, dist 20
        // gives min(9, 10) × 0.45 = 4.05, so y = 64.05.
        double y = from.y + Math.max(-RUN, Math.min(RUN, goal.y - from.y)) * (RUN / dist);
        // For goals at or above the surface, keep the run just below the surface.
        double surface = surfaceY(bot.level(), from);
        if (!Double.isNaN(surface) && goal.y >= surface - 0.6) {
            y = Math.min(y, surface - 0.4);
        }
        // The step is RUN blocks along the horizontal unit direction toward the goal.
        Vec3 ahead = new Vec3(from.x + dx / flat * RUN, y, from.z + dz / flat * RUN);
        return clear(bot, from, ahead) ? ahead : null;
    }

    static float[] aim(ServerPlayer bot, Vec3 p) {
        Vec3 from = body(bot);
        double dx = p.x - from.x, dy = p.y - from.y, dz = p.z - from.z;
        // Minecraft yaw is 0 facing +Z and −90 facing +X, hence atan2(−dx, dz); pitch is negative
        // when looking up, and the result is clamped to ±89.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        return new float[]{Math.max(-89f, Math.min(89f, pitch)), yaw};
    }

    private static Vec3 body(ServerPlayer bot) {
        // Rays and distances start 0.3 above the feet.
        return bot.position().add(0, 0.3, 0);
    }

    // Casts five parallel rays (centre, both sides, above, below) against block
    // colliders, ignoring fluids.
    private static boolean clear(ServerPlayer bot, Vec3 from, Vec3 to) {
        Level level = bot.level();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 0.001) return true;
        // Horizontal vector perpendicular to the path, scaled to 0.3; a straight vertical path has
        // none, so a fixed 0.3 along X is used instead.
        Vec3 side = new Vec3(-d.z, 0, d.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(0.3, 0, 0) : side.normalize().scale(0.3);
        Vec3 up = new Vec3(0, 0.25, 0);
        for (Vec3 o : new Vec3[]{Vec3.ZERO, side, side.reverse(), up, up.reverse()}) {
            HitResult hit = level.clip(new ClipContext(
                    from.add(o), to.add(o),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
            // Any block hit on any of the five rays counts as blocked.
            if (hit.getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    // Y of the first non-water block above pos, or NaN if pos is not in water.
    private static double surfaceY(Level level, Vec3 pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(pos.x), Mth.floor(pos.y), Mth.floor(pos.z));
        if (!level.getFluidState(p).is(FluidTags.WATER)) return Double.NaN;
        // The climb is capped at 64 blocks, so very deep water returns the Y reached at that cap
        // rather than the real surface.
        for (int i = 0; i < 64 && level.getFluidState(p).is(FluidTags.WATER); i++) p.move(0, 1, 0);
        return p.getY();
    }
}
