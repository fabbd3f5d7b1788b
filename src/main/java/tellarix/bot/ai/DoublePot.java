/*
 * Drives a per-bot, tick-driven dive combo in three phases. IDLE checks every tick whether a dive
 * can start. SPEAR holds the spear in use and applies its contact damage until the server records
 * a new stab or the target gets too close. MACE then selects the mace and swings once in range.
 * The owner calls tick each game tick and reset to stop; every exit runs through finish, which
 * starts a short rest. The static HOLDING map, shared by every instance, lets holdsSmash tell
 * other code that a bot is holding the spear.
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
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * The double pot. While falling onto a target the bot holds a spear until its stab lands
 * (or the spear gets too close to be of use), then swaps to the mace and swings before
 * touching the ground.
 */
final class DoublePot {

    // Minimum height above the target for a dive to start.
    private static final double MIN_DROP = 2.5;
    /** Maximum horizontal distance to the target for a dive to start. */
    private static final double MAX_HORIZ = 5.0;
    // Distance within which the mace is swung.
    private static final double MACE_REACH = 3.0;
    // Closer than this, the spear is skipped in favour of the mace.
    private static final double SPEAR_MIN = 2.2;
    /**
     * A dive starts only when the straight-line distance is above SPEAR_MIN and at most this.
     */
    private static final double MAX_START_DIST = 14.0;
    /**
     * In the spear phase the attempt is dropped beyond this distance, leaving some slack over the
     * start limit.
     */
    private static final double GIVE_UP_DIST = 16.0;
    /**
     * Spear-phase ticks before the attempt is abandoned.
     */
    private static final int MAX_HOLD = 60;
    /**
     * Also the window for a stab already on the target at the start. maceTicks is tested before it
     * is incremented, so eleven mace ticks may swing and the twelfth call ends the attempt.
     */
    private static final int MACE_WAIT = 10;
    /**
     * Ticks after finish before tryBegin accepts a new dive.
     */
    private static final int REST_TICKS = 10;

    // Bots currently holding a smash, mapped to the game time of the last tick they did.
    private static final Map<UUID, Long> HOLDING = new ConcurrentHashMap<>();
    /**
     * True when stamped this tick or the last; an entry at 100 reads true at 100 and 101 and false
     * from 102.
     */
    static boolean holdsSmash(ServerPlayer bot) {
        Long t = HOLDING.get(bot.getUUID());
        return t != null && bot.level().getGameTime() - t <= 1L;
    }

    private enum Phase { IDLE, SPEAR, MACE }

    private final ServerPlayer bot;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private LivingEntity target;
    /**
     * Hotbar slots from the start, -1 between attempts; their items are rechecked every tick.
     */
    private int spearSlot = -1;
    private int maceSlot = -1;
    /**
     * Spear-phase ticks, incremented before each damage call.
     */
    private int held;
    private int maceTicks;
    private boolean markedAtStart;
    /**
     * MIN_VALUE lets the first attempt start without waiting.
     */
    private long restUntil = Long.MIN_VALUE;

    DoublePot(ServerPlayer bot, String botName) {
        this.bot = bot;
        this.botName = botName;
    }

    /**
     * @param allowed false when no dive may start and a running one should stop
     */
    void tick(LivingEntity target, boolean allowed) {
        // In IDLE a false allowed does nothing; the other phases receive it and end the attempt
        // themselves.
        switch (phase) {
            case IDLE -> {
                if (allowed) tryBegin(target);
            }
            case SPEAR -> tickSpear(target, allowed);
            case MACE -> tickMace(target, allowed);
        }
    }

    private void tryBegin(LivingEntity t) {
        if (t == null || !t.isAlive() || t.level() != bot.level()) return;
        if (bot.level().getGameTime() < restUntil) return;
        if (bot.onGround() || bot.isFallFlying() || bot.isInWater()) return;
        // Only start while falling or near the top of a jump; with a mace in hand a
        // slight upward speed is still accepted.
        double vy = bot.getDeltaMovement().y;
        // vy 0.05 passes only with a mace in hand; otherwise vy must be -0.08 or lower.
        if (vy > (bot.getMainHandItem().is(Items.MACE) ? 0.1 : -0.08)) return;
        if (bot.getY() - t.getY() < MIN_DROP) return;
        // Together with MIN_DROP this keeps the bot roughly above the target.
        if (Math.hypot(t.getX() - bot.getX(), t.getZ() - bot.getZ()) > MAX_HORIZ) return;

        double d = bot.distanceTo(t);
        // Inside SPEAR_MIN the first spear tick would skip to the mace, so no dive is started.
        if (d <= SPEAR_MIN || d > MAX_START_DIST) return;
        if (bot.isUsingItem()) return;

        Inventory inv = bot.getInventory();
        // find returns an index from 0 to 35, preferring the selected slot.
        int spear = find(inv, true);
        int mace = find(inv, false);
        if (spear < 0 || mace < 0) return;
        spear = InventoryUtils.moveToHotbarSafe(inv, spear);
        mace = InventoryUtils.moveToHotbarSafe(inv, mace);
        // Both moves can end in one hotbar slot; no attempt then.
        if (spear == mace) return;
        // Rechecked at the final slots after both moves.
        if (!inv.getItem(spear).has(DataComponents.KINETIC_WEAPON)
                || !inv.getItem(mace).is(Items.MACE)) return;

        this.target = t;
        this.spearSlot = spear;
        this.maceSlot = mace;
        this.held = 0;
        // the server's own record of the stab decides the mace swing — but a stab left
        // over from an earlier hit is not evidence of THIS one
        this.markedAtStart = bot.wasRecentlyStabbed(t, MACE_WAIT);
        phase = Phase.SPEAR;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pot: spear out over {}.",
                botName, t.getScoreboardName());
        // The spear is raised on the start tick itself.
        tickSpear(t, true);
    }

    private void tickSpear(LivingEntity t, boolean allowed) {
        Inventory inv = bot.getInventory();
        ItemStack spear = inv.getItem(spearSlot);
        KineticWeapon kw = spear.get(DataComponents.KINETIC_WEAPON);
        if (!allowed || t != target || kw == null || !inv.getItem(maceSlot).is(Items.MACE)
                || !target.isAlive() || target.level() != bot.level() || bot.onGround()) {
            // abort also selects the mace if it is still in its slot.
            abort(bot.onGround() ? "landed" : "stopped");
            return;
        }
        double dist = bot.distanceTo(target);
        if (held >= MAX_HOLD) { abort("held too long"); return; }
        if (dist > GIVE_UP_DIST) { abort("too far"); return; }

        // Too close for the spear: go straight to the mace.
        if (dist <= SPEAR_MIN || (dist <= MACE_REACH && bot.getY() - target.getY() < 1.5)) {
            // dist 2.8 with the bot 1.2 above the target swaps; at 2.0 above the spear stays.
            toMace("the spear was too late");
            return;
        }

        // Restamped every spear tick, so holdsSmash holds for the whole phase.
        HOLDING.put(bot.getUUID(), bot.level().getGameTime());
        if (InventoryUtils.selected(inv) != spearSlot) {
            InventoryUtils.select(inv, spearSlot);
            EquipmentSync.syncNow(bot);
        }
        // Use restarts only if no kinetic weapon is in use in the main hand, so a running use
        // keeps its timer.
        if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.MAIN_HAND
                || !bot.getUseItem().has(DataComponents.KINETIC_WEAPON)) {
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        aimAt(target);
        held++;
        // Apply the spear's contact damage for the current point of its use time.
        kw.damageEntities(spear, spear.getUseDuration(bot) - held, bot, EquipmentSlot.MAINHAND);
        // With cooldown 10 and a mark at the start, no stab counts before held reaches 11.
        int cooldown = kw.contactCooldownTicks();
        // A stab counts once past the spear's delay; if the target was already marked at
        // the start, the cooldown is waited out so the old mark is not taken for a new one.
        if (held > kw.delayTicks()
                && bot.wasRecentlyStabbed(target, cooldown)
                && (!markedAtStart || held > cooldown)) {
            toMace("spear landed");
        }
    }

    private void toMace(String why) {
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pot: {}, mace.", botName, why);
        // Releases the spear and clears HOLDING before the phase change.
        releaseSpear();
        HOLDING.remove(bot.getUUID());
        phase = Phase.MACE;
        maceTicks = 0;
        // The first mace tick runs in the same game tick and counts against MACE_WAIT.
        tickMace(target, true);
    }

    private void tickMace(LivingEntity t, boolean allowed) {
        // maceTicks++ follows the other checks, so only ticks that reach it are counted.
        if (!allowed || t != target || target == null || !target.isAlive()
                || target.level() != bot.level() || bot.onGround() || maceTicks++ > MACE_WAIT
                || !bot.getInventory().getItem(maceSlot).is(Items.MACE)) {
            finish();
            return;
        }
        Inventory inv = bot.getInventory();
        if (InventoryUtils.selected(inv) != maceSlot) {
            InventoryUtils.select(inv, maceSlot);
            EquipmentSync.syncNow(bot);
        }
        // Measured between entity positions; the swing is retried each tick until MACE_WAIT runs
        // out.
        if (bot.distanceTo(target) > MACE_REACH || !bot.hasLineOfSight(target)) return;
        // Re-aim after the swap, right before the swing.
        aimAt(target);
        // Read before the attack for the log line.
        float fall = (float) bot.fallDistance;
        SwapEngine.syncedAttack(bot, maceSlot, target);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pot: mace hit on {} (fall {}).",
                botName, target.getScoreboardName(), String.format(Locale.ROOT, "%.1f", fall));
        finish();
    }

    private void abort(String why) {
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' double pot: spear down ({}).", botName, why);
        releaseSpear();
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
        // A finish at game time 500 blocks new starts until 510.
        restUntil = bot.level().getGameTime() + REST_TICKS;
    }

    /**
     * Stops any running attempt. In the spear phase the spear is released and the mace
     * selected first.
     */
    void reset() {
        // In MACE the spear is already released, so only finish runs.
        if (phase == Phase.SPEAR) abort("reset");
        else if (phase != Phase.IDLE) finish();
    }

    private void releaseSpear() {
        // Stops use only for a kinetic weapon in the main hand.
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
        // The item in hand is preferred; otherwise slots 0 to 35 are scanned in order.
        int sel = InventoryUtils.selected(inv);
        if (is(inv.getItem(sel), spear)) return sel;
        for (int i = 0; i < 36; i++) if (is(inv.getItem(i), spear)) return i;
        return -1;
    }

    private static boolean is(ItemStack s, boolean spear) {
        return spear ? s.has(DataComponents.KINETIC_WEAPON) : s.is(Items.MACE);
    }
}
