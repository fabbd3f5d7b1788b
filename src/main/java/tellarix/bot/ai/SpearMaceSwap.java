/*
 * Runs a per-bot spear-to-mace combo as a small state machine: claim starts a hold through
 * tryBegin when a forecast of the bot's fall shows the target coming into spear reach only, with
 * enough fall, and tick then drives tickHold each game tick until strike, abort or finish ends it.
 * Every decision rests on simulate, which fills the dist and fall scratch arrays using the target
 * velocity that track smooths on each tick call. Two static maps keyed by player UUID publish hold
 * and planned-fall timestamps, so other code can query them without the instance.
 */
package tellarix.bot.ai;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.tierlab.TierLab;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Spear-to-mace swap combo. While falling toward a target that only the
 * spear's reach covers, the spear is held; once the target is in reach and
 * the fall is deep enough, the mace strikes through a stale swap.
 *
 * Reach is forecast by simulating the bot's fall (gravity plus drag) against
 * the target's bounding box moved along its smoothed velocity, with ranges
 * read from the spear's AttackRange component and the default range for the
 * mace.
 *
 * An aborted hold leaves the mace selected.
 */
final class SpearMaceSwap {

    /** Minimum height above the target to start a hold. */
    private static final double MIN_DROP = 1.0;
    /** Maximum horizontal distance to the target to start a hold. */
    private static final double MAX_HORIZ = 9.0;
    /** Fall distance a strike needs. */
    private static final double SMASH_FALL = 1.5;
    /** Ticks of fall to forecast. */
    private static final int SIM_TICKS = 40;
    /** Give up a hold after this many ticks. */
    private static final int MAX_HOLD = 40;
    /** Margin below the spear's max reach at which the next tick counts as the last chance. */
    private static final double EDGE = 0.4;

    /** Game time of each player's last tick spent holding the spear. */
    private static final Map<UUID, Long> HOLDING = new ConcurrentHashMap<>();

    /**
     * True while a hold runs: tickHold refreshes the timestamp every tick, so a gap of more than
     * one game tick, or the removal in finish, makes this false.
     */
    static boolean holdsSmash(ServerPlayer bot) {
        Long t = HOLDING.get(bot.getUUID());
        return t != null && bot.level().getGameTime() - t <= 1;
    }

    /** Cap on the tracked target's horizontal speed per tick. */
    private static final double MAX_TARGET_SPEED = 0.7;
    /** Ticks after a finished or aborted hold during which no new hold
     *  starts (see {@link #finish}). */
    private static final int REST_TICKS = 10;

    /** Game time at which each player last planned a spear fall while still rising. */
    private static final Map<UUID, Long> PLANNED = new ConcurrentHashMap<>();

    /** True if this player planned a spear fall within the last tick. */
    static boolean plansFall(ServerPlayer bot) {
        Long t = PLANNED.get(bot.getUUID());
        return t != null && bot.level().getGameTime() - t <= 1;
    }

    /**
     * The bot this instance drives; the static maps are keyed by its UUID.
     */
    private final ServerPlayer bot;
    private final String botName;

    /**
     * Set only by tryBegin and cleared only by finish.
     */
    private boolean holding;
    private LivingEntity target;
    /**
     * Hotbar slots chosen when the hold began, or -1 when no hold runs.
     */
    private int spearSlot = -1, maceSlot = -1;
    /**
     * Hold ticks so far; incremented before the reach checks, so the first hold tick sees 1 and a
     * strike needs at least 2.
     */
    private int held;
    /**
     * Fall distance seen on the previous hold tick, used to detect a reset fall.
     */
    private double lastFall;
    /** Game time before which no new hold starts. */
    private long restUntil = Long.MIN_VALUE;

    // Smoothed per-tick velocity of the tracked target, reset when the target
    // changes or jumps more than 4 blocks in a tick.
    private LivingEntity tracked;
    private Vec3 trackedPos, targetVel = Vec3.ZERO;

    // Simulation scratch (avoids allocation at 20 Hz).
    private final double[] dist = new double[SIM_TICKS];
    /**
     * Both arrays hold SIM_TICKS entries, so simulate must never be asked for more ticks than
     * that; MAX_HOLD equals SIM_TICKS, so the hold-time forecast fits.
     */
    private final double[] fall = new double[SIM_TICKS];

    SpearMaceSwap(ServerPlayer bot, String botName) {
        this.bot = bot;
        this.botName = botName;
    }

    boolean active() {
        return holding;
    }

    /** Starts a hold if none is running and one is allowed. */
    void claim(LivingEntity target, boolean allowed) {
        if (!holding && allowed) tryBegin(target);
    }

    /**
     * Tracking runs on every call, holding or not, because tryBegin's forecast reads the velocity
     * it builds.
     */
    void tick(LivingEntity target, boolean allowed) {
        track(target);
        if (holding) tickHold(target, allowed);
    }

    private void track(LivingEntity t) {
        if (t == null) {
            tracked = null;
            return;
        }
        Vec3 p = t.position();
        // A new target, no previous sample, or a jump of more than 4 blocks (16 squared) drops the
        // history instead of blending a teleport into the velocity.
        if (t != tracked || trackedPos == null || p.distanceToSqr(trackedPos) > 16.0) {
            targetVel = Vec3.ZERO;
        } else {
            Vec3 raw = p.subtract(trackedPos);
            double h = Math.hypot(raw.x, raw.z);
            if (h > MAX_TARGET_SPEED) {
                // Scales the horizontal part down to 0.7 while keeping its direction, e.g. a step
                // of (1.0, 0, 0) becomes (0.7, 0, 0); vertical motion is not capped.
                raw = new Vec3(raw.x * MAX_TARGET_SPEED / h, raw.y, raw.z * MAX_TARGET_SPEED / h);
            }
            // Exponential average with weight one half: from zero velocity, a capped step of (0.7,
            // 0, 0) gives (0.35, 0, 0), and the same step again gives (0.525, 0, 0).
            targetVel = targetVel.scale(0.5).add(raw.scale(0.5));
        }
        tracked = t;
        trackedPos = p;
    }

    private void tryBegin(LivingEntity t) {
        if (t == null || !t.isAlive() || t.level() != bot.level()) return;
        // Rest after the last hold ended.
        if (bot.level().getGameTime() < restUntil) return;
        if (bot.onGround() || bot.isFallFlying() || bot.isInWater() || bot.isPassenger()) return;
        // Sampled here but acted on only after the forecast, so a rising bot can still record a
        // plan.
        boolean rising = bot.getDeltaMovement().y > 0.1;
        if (bot.getY() - t.getY() < MIN_DROP) return;
        if (Math.hypot(t.getX() - bot.getX(), t.getZ() - bot.getZ()) > MAX_HORIZ) return;
        // Don't interrupt eating or blocking.
        if (bot.isUsingItem()) return;

        Inventory inv = bot.getInventory();
        int spear = find(inv, true), mace = find(inv, false);
        if (spear < 0 || mace < 0) return;
        // The spear's own range component; without it no spear reach can be computed.
        AttackRange ar = inv.getItem(spear).get(DataComponents.ATTACK_RANGE);
        if (ar == null) return;

        int n = simulate(t, SIM_TICKS);
        double maceMax = maceMax(), sMin = spearMin(ar), sMax = spearMax(ar);
        boolean maceReaches = false, spearReaches = false;
        // The loop stops at the first tick where the mace reaches; spearReaches keeps any earlier
        // spear-only tick.
        for (int k = 0; k < n && !maceReaches; k++) {
            // Only ticks with enough fall for a strike count.
            if (fall[k] <= SMASH_FALL) continue;
            if (dist[k] <= maceMax) maceReaches = true;
            else if (dist[k] >= sMin && dist[k] <= sMax) spearReaches = true;
        }
        // The mace reaches on its own, or the spear never does: no hold.
        if (maceReaches || !spearReaches) return;
        // Still rising: record the plan and retry on a later tick.
        if (rising) {
            // plansFall reads this timestamp; it expires on its own after one tick if not
            // refreshed.
            PLANNED.put(bot.getUUID(), bot.level().getGameTime());
            return;
        }
        PLANNED.remove(bot.getUUID());

        // Both weapons must sit in the hotbar for direct slot selection.
        spear = InventoryUtils.moveToHotbarSafe(inv, spear);
        // The returned hotbar slots are rechecked so the hold only starts when both stacks sit
        // where the hold expects them.
        mace = InventoryUtils.moveToHotbarSafe(inv, mace);
        if (spear == mace || inv.getItem(spear).get(DataComponents.ATTACK_RANGE) == null || !inv.getItem(mace).is(Items.MACE))
            return;

        this.target = t;
        this.spearSlot = spear;
        this.maceSlot = mace;
        this.held = 0;
        this.lastFall = bot.fallDistance;
        this.holding = true;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spearmaceswap: spear out over {} ({} away).",
                botName, t.getScoreboardName(), String.format(Locale.ROOT, "%.1f", bot.distanceTo(t)));
        // Published right away so holdsSmash is true from the tick the hold begins.
        HOLDING.put(bot.getUUID(), bot.level().getGameTime());
    }

    private void tickHold(LivingEntity t, boolean allowed) {
        Inventory inv = bot.getInventory();
        AttackRange ar = inv.getItem(spearSlot).get(DataComponents.ATTACK_RANGE);
        // Each abort condition is checked before HOLDING is refreshed, so an ended hold never
        // extends its timestamp.
        if (!allowed || t != target || ar == null || !inv.getItem(maceSlot).is(Items.MACE)
                || !target.isAlive() || target.level() != bot.level()) {
            abort("stopped");
            return;
        }
        if (bot.onGround() || bot.isInWater() || bot.isFallFlying()) {
            abort("landed");
            return;
        }

        // Fall distance dropped: the fall was reset.
        if (bot.fallDistance + 0.5 < lastFall) {
            finish();
            return;
        }
        if (bot.isUsingItem()) {
            abort("hands busy");
            return;
        }
        if (held >= MAX_HOLD) {
            abort("held too long");
            return;
        }
        lastFall = bot.fallDistance;
        if (held > 0 && McCompat.justSwung(bot))
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spearmaceswap: arm swung during the hold.", botName);
        HOLDING.put(bot.getUUID(), bot.level().getGameTime());
        if (InventoryUtils.selected(inv) != spearSlot) {
            InventoryUtils.select(inv, spearSlot);
            // Synced right after selection so the held item is updated the same tick.
            EquipmentSync.syncNow(bot);
        }
        held++;

        double maceMax = maceMax(), sMin = spearMin(ar), sMax = spearMax(ar);
        // Distance from the eye to the nearest point of the target's box, the same measure
        // simulate uses.
        double reach = Math.sqrt(target.getBoundingBox().distanceToSqr(bot.getEyePosition()));
        boolean inMace = reach <= maceMax;
        boolean inSpear = reach >= sMin && reach <= sMax;
        if ((inMace || inSpear) && held >= 2 && bot.fallDistance > SMASH_FALL && bot.hasLineOfSight(target)) {
            // Strike now if the mace reaches, the spear's reach is about to
            // run out, or the hold is about to time out.
            int n = simulate(target, 2);
            // dist[1] is the forecast for the next tick; if it lies beyond sMax minus EDGE (e.g.
            // above 4.1 if sMax were 4.5), the strike happens now rather than risking the spear
            // losing reach.
            boolean lastChance = n < 2 || dist[1] > sMax - EDGE;
            if (inMace || lastChance || held >= MAX_HOLD - 1) {
                strike(reach);
                return;
            }
        }
        // Out of reach: keep holding only if a later tick of the fall comes
        // into reach with enough fall.
        if (!inMace && !inSpear) {
            int n = simulate(target, MAX_HOLD);
            boolean later = false;
            // Starts at k = 1 because index 0 is the current position, already known to be out of
            // reach.
            for (int k = 1; k < n && !later; k++) later = dist[k] <= sMax && fall[k] > SMASH_FALL;
            if (!later) {
                abort("out of reach");
                return;
            }
        }
    }

    private void strike(double reach) {
        aimAt(target);
        // Captured before the attack call so the log shows the fall at the moment of the hit.
        float fallNow = (float) bot.fallDistance;
        SwapEngine.staleSwapAttack(bot, maceSlot, target);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spearmaceswap: mace hit on {} at {} (fall {}).",
                botName, target.getScoreboardName(), String.format(Locale.ROOT, "%.2f", reach),
                String.format(Locale.ROOT, "%.1f", fallNow));
        TierLab.onSpearMaceSwap(botName);
        finish();
    }

    private void abort(String why) {
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spearmaceswap: spear down ({}).", botName, why);
        // Leave the mace selected.
        if (maceSlot >= 0 && bot.getInventory().getItem(maceSlot).is(Items.MACE)) {
            InventoryUtils.select(bot.getInventory(), maceSlot);
            EquipmentSync.syncNow(bot);
        }
        finish();
    }

    private void finish() {
        HOLDING.remove(bot.getUUID());
        holding = false;
        target = null;
        spearSlot = maceSlot = -1;
        // Blocks tryBegin for REST_TICKS: finishing at game time 1000 allows no new hold before
        // 1010.
        restUntil = bot.level().getGameTime() + REST_TICKS;
    }

    void reset() {
        if (holding) abort("reset");
    }

    // ------------------------------------------------------------------
    // Reach + trajectory
    // ------------------------------------------------------------------

    private double maceMax() {
        AttackRange d = AttackRange.defaultFor(bot);
        // Mace reach is the bot's default attack range widened by its hitbox margin.
        return d.effectiveMaxRange(bot) + d.hitboxMargin();
    }

    private double spearMin(AttackRange ar) {
        // The margin widens the spear's band on both sides: it is subtracted here and added to the
        // maximum.
        return ar.effectiveMinRange(bot) - ar.hitboxMargin();
    }

    private double spearMax(AttackRange ar) {
        return ar.effectiveMaxRange(bot) + ar.hitboxMargin();
    }

    /**
     * Simulates the bot's fall (gravity and drag) for up to maxTicks ticks and
     * fills dist[] with the eye-to-target-box distance and fall[] with the
     * fall distance per tick. The target's box moves along its smoothed
     * velocity, falling under gravity if airborne until it reaches its ground.
     * Returns the number of ticks filled; stops once the bot reaches the ground.
     */
    private int simulate(LivingEntity t, int maxTicks) {
        Vec3 p = bot.position();
        Vec3 v = bot.getDeltaMovement();
        double ground = groundBelow(p);
        double eye = bot.getEyeHeight();
        AABB box = t.getBoundingBox();
        boolean tAir = !t.onGround();
        // A grounded target keeps its height: tAir stays false, so ty never changes below.
        double tGround = tAir ? groundBelow(t.position()) : t.getY();
        double ty = 0.0;
        double tvy = targetVel.y;
        double top = p.y;
        double fall0 = bot.fallDistance;
        int n = 0;
        for (int k = 0; k < maxTicks; k++) {
            top = Math.max(top, p.y);
            // Index k is measured before stepping, so dist[0] and fall[0] describe the current
            // position.
            dist[k] = Math.sqrt(box.move(targetVel.x * k, ty, targetVel.z * k)
                    .distanceToSqr(new Vec3(p.x, p.y + eye, p.z)));
            // top tracks the highest simulated point, so fall stays at fall0 while rising and
            // grows by the drop from the peak afterwards.
            fall[k] = fall0 + (top - p.y);
            n = k + 1;
            p = p.add(v);
            // The tick that reaches the ground is not recorded; with no ground found (negative
            // infinity) the loop runs the full maxTicks.
            if (p.y <= ground) break;
            // One tick of air motion: with v.y = -0.5 the next v.y is (-0.5 - 0.08) * 0.98 =
            // -0.5684, and horizontal speed shrinks to 91%.
            v = new Vec3(v.x * 0.91, (v.y - 0.08) * 0.98, v.z * 0.91);
            if (tAir) {
                ty += tvy;
                tvy = (tvy - 0.08) * 0.98;
                // The target's box is clamped to its ground height, so it never falls through it.
                if (t.getY() + ty < tGround) {
                    ty = tGround - t.getY();
                    tvy = 0.0;
                }
            }
        }
        return n;
    }

    /** Top of the first collision shape at or below p, scanning up to 48
     *  blocks down. */
    private double groundBelow(Vec3 p) {
        Level level = bot.level();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(p.x), z = Mth.floor(p.z);
        int top = Mth.floor(p.y);
        // Scans from floor(p.y) down through 49 block levels, top - 48 included.
        for (int y = top; y >= top - 48; y--) {
            m.set(x, y, z);
            VoxelShape s = level.getBlockState(m).getCollisionShape(level, m);
            if (s.isEmpty()) continue;
            double surface = y + s.max(Direction.Axis.Y);
            // Only surfaces at or below p count.
            if (surface <= p.y + 1e-6) return surface;
        }
        return Double.NEGATIVE_INFINITY; // no ground within the scan
    }

    // ------------------------------------------------------------------
    // Aiming + inventory
    // ------------------------------------------------------------------

    private void aimAt(LivingEntity t) {
        Vec3 eye = bot.getEyePosition();
        // Aims at the middle of the target's height, not its feet or eyes.
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ());
        bot.setYRot(a[0]);
        bot.setYHeadRot(a[0]);
        bot.setXRot(a[1]);
    }

    private int find(Inventory inv, boolean spear) {
        int sel = InventoryUtils.selected(inv);
        // The selected slot is checked first, so a matching item already in hand wins over any
        // other slot.
        if (is(inv.getItem(sel), spear)) return sel;
        // Scans slots 0 through 35, hotbar included; -1 means no match anywhere.
        for (int i = 0; i < 36; i++)
            if (is(inv.getItem(i), spear)) return i;
        return -1;
    }
    private static boolean is(ItemStack s, boolean spear) {
        // A spear is any stack carrying both the kinetic-weapon and attack-range components; the
        // other case matches only the mace item.
        return spear ? (s.has(DataComponents.KINETIC_WEAPON) && s.has(DataComponents.ATTACK_RANGE)) : s.is(Items.MACE);
    }
}
