/*
 * Runs a per-bot, tick-driven state machine for an aerial spear-then-mace combo. IDLE checks every
 * tick whether a dive can start. SPEAR keeps the spear in use and applies its contact damage until
 * a fresh stab is recorded or the target gets too close. MACE selects the mace and swings once the
 * target is in reach, before the bot lands. The owner calls tick every game tick with the current
 * target and permission, and calls reset to stop. Every exit runs through finish, and the static
 * HOLDING map, shared by all instances, lets holdsSmash report a bot that is mid-spear.
 */
package tellarix.bot.ai;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.tierlab.TierLab;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * The double pop. While falling onto a target the bot holds a spear until its stab lands
 * (or the spear gets too close to be of use), then swaps to the mace and swings before
 * touching the ground.
 */
final class DoublePop {

    // Minimum height above the target for a dive to start.
    private static final double MIN_DROP = 2.5;
    /** Maximum horizontal distance to the target for a dive to start. */
    private static final double MAX_HORIZ = 5.0;
    // Eye-to-hitbox reach within which the mace is swung.
    private static final double MACE_REACH = 3.0;
    // Closer than this, the spear is skipped in favour of the mace.
    private static final double SPEAR_MIN = 2.2;
    /**
     * A dive starts only when the straight-line distance to the target is above SPEAR_MIN and no
     * more than this.
     */
    private static final double MAX_START_DIST = 14.0;
    /**
     * Once the spear is out, the attempt is dropped beyond this distance; the margin over
     * MAX_START_DIST lets the target drift a little without an instant abort.
     */
    private static final double GIVE_UP_DIST = 16.0;
    // Ticks to keep the spear selected after a landed stab before swapping to the mace;
    // cut short as soon as the bot would land within the remaining ticks.
    private static final int SWITCH_DELAY =
            Integer.getInteger("tellarix.dpswitch", 2);
    /**
     * Spear-phase ticks allowed before giving up; this is checked before the distance checks.
     */
    private static final int MAX_HOLD = 60;
    /**
     * Also the look-back window for a stab already on the target at the start. maceTicks is tested
     * before it is incremented, so mace ticks 0 through 10 may swing and the twelfth call ends the
     * attempt.
     */
    private static final int MACE_WAIT = 10;
    // Ticks after an attempt ends before another may start.
    private static final int REST_TICKS = 10;

    // Bots currently holding a smash, mapped to the game time of the last tick they did.
    private static final Map<UUID, Long> HOLDING = new ConcurrentHashMap<>();
    /**
     * True when the entry was stamped this tick or the one before; stamped at 100, it reads true
     * at 100 and 101 and false from 102, so a leftover entry expires by itself.
     */
    static boolean holdsSmash(ServerPlayer bot) {
        Long t = HOLDING.get(bot.getUUID());
        return t != null && bot.level().getGameTime() - t <= 1L;
    }

    /**
     * Only tick dispatches on the phase; every path back to IDLE goes through finish.
     */
    private enum Phase { IDLE, SPEAR, MACE }

    private final ServerPlayer bot;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private LivingEntity target;
    /**
     * Hotbar slots chosen at the start, or -1 outside an attempt; their contents are rechecked
     * every tick because the inventory may change.
     */
    private int spearSlot = -1;
    private int maceSlot = -1;
    /**
     * Spear-phase ticks so far; it also sets the point in the use time that is passed to the
     * damage call.
     */
    private int held;
    private int maceTicks;
    /**
     * Remaining ticks to keep the spear after a landed stab; it is zero when the mace phase began
     * because the spear was too close.
     */
    private int switchIn;
    private boolean markedAtStart;
    private boolean spearLanded;
    /**
     * MIN_VALUE lets the very first attempt start at once.
     */
    private long restUntil = Long.MIN_VALUE;

    DoublePop(ServerPlayer bot, String botName) {
        this.bot = bot;
        this.botName = botName;
    }

    /**
     * True from a successful start until finish runs.
     */
    boolean active() {
        return phase != Phase.IDLE;
    }

    /**
     * @param allowed false when no dive may start and a running one should stop
     */
    void tick(LivingEntity target, boolean allowed) {
        // When allowed is false in IDLE, nothing happens; in SPEAR and MACE it is passed on so the
        // phase handler ends the attempt itself.
        switch (phase) {
            case IDLE -> {
                if (allowed) tryBegin(target);
            }
            case SPEAR -> tickSpear(target, allowed);
            case MACE -> tickMace(target, allowed);
        }
    }

    private void tryBegin(LivingEntity t) {
        // The target must be alive and in the bot's level, and the bot airborne, not gliding, not
        // in water.
        if (t == null || !t.isAlive() || t.level() != bot.level()) return;
        if (bot.level().getGameTime() < restUntil) return;
        if (bot.onGround() || bot.isFallFlying() || bot.isInWater()) return;
        // Only start while falling or near the top of a jump; with a mace in hand a
        // slight upward speed is still accepted.
        double vy = bot.getDeltaMovement().y;
        // With a mace in hand and vy 0.05 the check passes; holding anything else, vy must be
        // -0.08 or lower.
        if (vy > (bot.getMainHandItem().is(Items.MACE) ? 0.1 : -0.08)) return;
        if (bot.getY() - t.getY() < MIN_DROP) return;
        // Horizontal offset only; together with MIN_DROP this keeps the bot roughly above the
        // target.
        if (Math.hypot(t.getX() - bot.getX(), t.getZ() - bot.getZ()) > MAX_HORIZ) return;

        double d = bot.distanceTo(t);
        // Inside SPEAR_MIN the first spear tick would go straight to the mace, so such dives are
        // not started.
        if (d <= SPEAR_MIN || d > MAX_START_DIST) return;
        if (bot.isUsingItem()) return;

        Inventory inv = bot.getInventory();
        int spear = find(inv, true);
        int mace = find(inv, false);
        if (spear < 0 || mace < 0) return;
        spear = InventoryUtils.moveToHotbarSafe(inv, spear);
        mace = InventoryUtils.moveToHotbarSafe(inv, mace);
        // Both moves may end in the same hotbar slot; the attempt then does not start.
        if (spear == mace) return;
        // Rechecked at the final slots, since moving the mace may have disturbed the spear's slot.
        if (!inv.getItem(spear).has(DataComponents.KINETIC_WEAPON)
                || !inv.getItem(mace).is(Items.MACE)) return;

        this.target = t;
        this.spearSlot = spear;
        this.maceSlot = mace;
        this.held = 0;
        // the server's own record of the stab decides the mace swing — but a stab left
        // over from an earlier hit is not evidence of THIS one
        this.markedAtStart = bot.wasRecentlyStabbed(t, MACE_WAIT);
        this.spearLanded = false;
        phase = Phase.SPEAR;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pop: spear out over {}.",
                botName, t.getScoreboardName());
        // Runs the first spear tick at once, so the spear is raised on the start tick itself.
        tickSpear(t, true);
    }

    private void tickSpear(LivingEntity t, boolean allowed) {
        Inventory inv = bot.getInventory();
        ItemStack spear = inv.getItem(spearSlot);
        KineticWeapon kw = spear.get(DataComponents.KINETIC_WEAPON);
        if (!allowed || t != target || kw == null || !inv.getItem(maceSlot).is(Items.MACE)
                || !target.isAlive() || target.level() != bot.level() || bot.onGround()) {
            // abort also selects the mace on the way out.
            abort(bot.onGround() ? "landed" : "stopped");
            return;
        }
        double dist = bot.distanceTo(target);
        if (held >= MAX_HOLD) { abort("held too long"); return; }
        if (dist > GIVE_UP_DIST) { abort("too far"); return; }

        // Too close for the spear: go straight to the mace.
        if (dist <= SPEAR_MIN || (dist <= MACE_REACH && bot.getY() - target.getY() < 1.5)) {
            // dist 2.8 with the bot 1.2 above the target goes to the mace; dist 2.8 at 2.0 above
            // keeps the spear.
            toMace("the spear was too late");
            return;
        }

        // Restamped every spear tick, so holdsSmash stays true for the whole phase.
        HOLDING.put(bot.getUUID(), bot.level().getGameTime());
        if (InventoryUtils.selected(inv) != spearSlot) {
            InventoryUtils.select(inv, spearSlot);
            EquipmentSync.syncNow(bot);
        }
        // Use is started only when no kinetic weapon is already in use in the main hand, so a
        // running use keeps its timer.
        if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.MAIN_HAND
                || !bot.getUseItem().has(DataComponents.KINETIC_WEAPON)) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        aimAt(target);
        // Incremented before the damage call, so the first call passes useDuration minus one.
        held++;
        // Apply the spear's contact damage for the current point of its use time.
        kw.damageEntities(spear, spear.getUseDuration(bot) - held, bot, EquipmentSlot.MAINHAND);
        int cooldown = kw.contactCooldownTicks();
        // A stab counts once past the spear's delay; if the target was already marked at
        // the start, the cooldown is waited out so the old mark is not taken for a new one.
        if (held > kw.delayTicks()
                && bot.wasRecentlyStabbed(target, cooldown)
                && (!markedAtStart || held > cooldown)) {
            // Set before toMace so that the swap delay applies.
            spearLanded = true;
            toMace("spear landed");
        }
    }

    private void toMace(String why) {
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pop: {}, mace.", botName, why);
        // HOLDING is cleared here; only the delay branch in tickMace stamps it again.
        releaseSpear();
        HOLDING.remove(bot.getUUID());
        phase = Phase.MACE;
        maceTicks = 0;
        // Only a landed stab waits before the swap.
        switchIn = spearLanded ? SWITCH_DELAY : 0;
        // Runs the first mace tick within the same game tick, and it counts against MACE_WAIT.
        tickMace(target, true);
    }

    /** Whether the bot, falling from here, touches ground within {@code ticks}. */
    private boolean landsWithin(int ticks) {
        // Each step adds the current velocity, then applies gravity 0.08 and drag 0.98, over
        // ticks+1 steps. With vy -0.5 and ticks 1: the drop is -0.5, vy becomes -0.5684, and the
        // drop becomes -1.0684.
        double vy = bot.getDeltaMovement().y, drop = 0;
        for (int k = 0; k <= ticks; k++) { drop += vy; vy = (vy - 0.080) * 0.980; }
        // A rising bot (drop not negative) never counts; otherwise the box moved down by the drop
        // is tested against terrain.
        return drop < 0 && !bot.level().noCollision(
                bot, bot.getBoundingBox().move(0, drop, 0));
    }

    private void tickMace(LivingEntity t, boolean allowed) {
        // maceTicks++ comes after the other checks, so it counts only ticks that reach it.
        if (!allowed || t != target || target == null || !target.isAlive()
                || target.level() != bot.level() || bot.onGround() || maceTicks++ > MACE_WAIT
                || !bot.getInventory().getItem(maceSlot).is(Items.MACE)) {
            // Read at class load from the tellarix.dpdebug property; the maceTicks logged is already
            // incremented.
            if (DEBUG && target != null)
                TellaRix.LOGGER.info("[DPDBG] {} mace phase ended without a hit: ground={} ticks={} "
                        + "reach={} dy={}", botName, bot.onGround(), maceTicks,
                        String.format(Locale.ROOT, "%.2f", reach(target)),
                        String.format(Locale.ROOT, "%.2f", bot.getY() - target.getY()));
            finish();
            return;
        }
        // With switchIn 2 and ground predicted within 2 ticks, the bot swaps now instead of
        // waiting.
        if (switchIn > 0 && !landsWithin(switchIn)) {
            switchIn--;
            HOLDING.put(bot.getUUID(), bot.level().getGameTime()); // hotbar keeps the spear
            return;
        }
        // Cleared so the delay is never resumed on a later tick.
        switchIn = 0;
        HOLDING.remove(bot.getUUID());
        Inventory inv = bot.getInventory();
        if (InventoryUtils.selected(inv) != maceSlot) {
            InventoryUtils.select(inv, maceSlot);
            EquipmentSync.syncNow(bot);
        }
        // The swap has already happened; the swing is retried each tick while reach is above 3 or
        // there is no line of sight.
        if (reach(target) > MACE_REACH || !bot.hasLineOfSight(target)) return;
        // Re-aim after the swap, right before the swing.
        aimAt(target);
        // Read before the attack, for the log line.
        float fall = (float) bot.fallDistance;
        SwapEngine.syncedAttack(bot, maceSlot, target);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pop: mace hit on {} (fall {}).",
                botName, target.getScoreboardName(), String.format(Locale.ROOT, "%.1f", fall));
        // Reports whether the stab landed, so hits reached through "too late" are recorded apart.
        TierLab.onDoublePop(botName, spearLanded);
        finish();
    }

    private static final boolean DEBUG = Boolean.getBoolean("tellarix.dpdebug");

    /** Eye-to-hitbox distance. */
    private double reach(LivingEntity t) {
        // Distance from the eyes to the nearest point of the target's box, not to its center.
        return Math.sqrt(t.getBoundingBox().distanceToSqr(bot.getEyePosition()));
    }

    private void abort(String why) {
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pop: spear down ({}).", botName, why);
        releaseSpear();
        // The mace is selected only if it is still in its slot; otherwise the hotbar is left as it
        // is.
        if (maceSlot >= 0 && bot.getInventory().getItem(maceSlot).is(Items.MACE)) {
            InventoryUtils.select(bot.getInventory(), maceSlot);
            EquipmentSync.syncNow(bot);
        }
        finish();
    }

    private void finish() {
        HOLDING.remove(bot.getUUID());
        phase = Phase.IDLE;
        target = null;
        spearSlot = -1;
        maceSlot = -1;
        // A finish at game time 500 blocks tryBegin until 510.
        restUntil = bot.level().getGameTime() + REST_TICKS;
    }

    /**
     * Stops any running attempt. In the spear phase the spear is released and the mace
     * selected first.
     */
    void reset() {
        // In MACE the spear was already released by toMace, so only finish runs.
        if (phase == Phase.SPEAR) abort("reset");
        else if (phase != Phase.IDLE) finish();
    }

    private void releaseSpear() {
        // Stops use only when a kinetic weapon is in use in the main hand; any other item use is
        // left alone.
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().has(DataComponents.KINETIC_WEAPON)) {
            bot.stopUsingItem();
        }
    }

    private void aimAt(LivingEntity t) {
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z,
                t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ());
        bot.setYRot(a[0]);
        bot.setYHeadRot(a[0]);
        bot.setXRot(a[1]);
    }

    private int find(Inventory inv, boolean spear) {
        // The selected slot wins so the item in hand is kept; otherwise indices 0 to 35 are
        // scanned in order.
        int sel = InventoryUtils.selected(inv);
        if (is(inv.getItem(sel), spear)) return sel;
        for (int i = 0; i < 36; i++) if (is(inv.getItem(i), spear)) return i;
        return -1;
    }

    private static boolean is(ItemStack s, boolean spear) {
        // Any stack with the kinetic weapon component counts as a spear.
        return spear ? s.has(DataComponents.KINETIC_WEAPON) : s.is(Items.MACE);
    }
}
