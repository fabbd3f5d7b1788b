/*
 * Decides, once per bot tick, whether a hotbar swap replaces the bot's normal attack.
 * maybeSwapAttack tries the techniques in a fixed priority order and returns true when one fires.
 * Each technique is gated by its settings flag, its own tick cooldown, distance, target health or
 * armor, and attack charge. Most swaps select another slot, attack through SwapEngine and reselect
 * a slot within the same call. The spear/mace detap instead runs over several ticks as a small
 * state machine, keeping its step, due tick, target and saved slot in fields until driveDetap or
 * reset returns it to IDLE. spearReachSlot separately says when to hold the spear.
 */
package tellarix.bot.ai;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.IFrames;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Weapon/item swap techniques built on {@link SwapEngine}: spear reach strikes, the spear/mace detap
 * cluster, breach de-taps, breach swaps, wind-burst swaps and mace swaps. Every slot is found by a
 * hotbar search, never hardcoded.
 */
public final class SwapTechniques {

    /** Own cooldowns in ticks. */
    private static final int CD_SWAP = 60, CD_LAUNCH = 80, CD_DETAP = 100, CD_BREACH = 60;

    private final ServerPlayer bot;

    // ----- own cooldowns (ticks) -----
    private int cdMaceSwap, cdSwordWb, cdBreach, cdReach, cdDetapSpear, cdDetapBreach;

    /** Vanilla reach, the farthest sword strike while the spear is out, and the spear band's outer edge. */
    private static final double VANILLA_REACH = 3.0, SPEAR_REACH = 4.5, SPEAR_OUT_FROM = 8.5;

    /** Ticks the spear must be held before the sword reach strike may fire. */
    private static final int SWORD_CHARGE_TICKS = 13;
    /**
     * Counts consecutive spearReachStrike calls with the spear selected; it is cleared when the
     * spear is not selected and after every strike, so the 13-tick charge must be unbroken.
     */
    private int spearOutTicks;

    /**
     * detapStep stores an ordinal that driveDetap maps back with values(), so the constant order
     * matters and IDLE must stay first (ordinal 0).
     */
    private enum DetapStep { IDLE, OPEN, PIERCE, RELEASE, MACE, SWORD }
    private int detapStep = 0;               // DetapStep ordinal; 0 = IDLE
    /**
     * Game tick at which the next cluster step may run; driveDetap waits until it and abandons the
     * cluster once more than 5 ticks have passed beyond it.
     */
    private long detapDue = -1L;
    private LivingEntity detapTarget;
    /**
     * Hotbar slot selected when the cluster started, reselected by restore and reset; -1 means
     * nothing is saved.
     */
    private int detapPrevSlot = -1;

    /** True after {@link #maybeSwapAttack} fired a wind-burst mace swap this tick; read-and-cleared by
     * {@link #consumeLaunchFlag}. */
    private boolean launchedThisTick = false;

    public SwapTechniques(ServerPlayer bot) { this.bot = bot; }

    /** Read-and-clear the launch flag. */
    public boolean consumeLaunchFlag() { boolean f = launchedThisTick; launchedThisTick = false; return f; }

    /** Decrement the swap family's own cooldowns once per bot tick. */
    public void tickCooldowns() {
        // Each counter stops at zero, so 0 means ready and a counter never goes negative.
        if (cdMaceSwap > 0) cdMaceSwap--;
        if (cdSwordWb > 0) cdSwordWb--;
        if (cdBreach > 0) cdBreach--;
        if (cdReach > 0) cdReach--;
        if (cdDetapSpear > 0) cdDetapSpear--;
        if (cdDetapBreach > 0) cdDetapBreach--;
    }

    /** Is a detap cluster currently being driven tick-by-tick? */
    public boolean isExecuting() { return detapStep != DetapStep.IDLE.ordinal(); }

    /** Abort any in-progress cluster and restore the saved slot. */
    public void reset() {
        // Both actions require a running cluster, so a reset while IDLE only clears the fields and
        // leaves the held slot alone.
        if (detapStep != DetapStep.IDLE.ordinal() && bot.isUsingItem()) bot.stopUsingItem();
        if (detapStep != DetapStep.IDLE.ordinal() && detapPrevSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), detapPrevSlot);
            EquipmentSync.syncNow(bot);
        }
        detapStep = DetapStep.IDLE.ordinal();
        detapDue = -1L;
        detapTarget = null;
        detapPrevSlot = -1;
    }

    /**
     * Run the swap family for one tick. Returns true if a swap or cluster step fired this tick, in
     * which case the caller should skip its own attack; false otherwise.
     */
    public boolean maybeSwapAttack(LivingEntity target, double dist, EffectiveSettings effs) {
        // Cleared on every call, so consumeLaunchFlag reports true only after the call that fired
        // the wind-burst swap.
        launchedThisTick = false;   // only true on a launch tick
        // Cooldowns count down inside this call, so they measure calls here: after CD_SWAP of 60
        // is set, the next 59 calls are blocked and the 60th may swap again.
        tickCooldowns();

        // 1) An in-progress detap cluster owns the tick until it ends.
        if (detapStep != DetapStep.IDLE.ordinal()) {
            // A running cluster is driven even if the passed target has died or changed, because
            // driveDetap checks its own saved target.
            return driveDetap();
        }
        if (target == null || !target.isAlive()) return false;
        // A mace smash held by SpearMaceSwap or DoublePop takes precedence over every swap here.
        if (SpearMaceSwap.holdsSmash(bot) || DoublePop.holdsSmash(bot)) return false;
        TechniqueConfig cfg = effs.techniques();
        // 2) Spear reach strike.
        if (cfg.spearReachSwap && spearReachStrike(target)) return true;
        long now = bot.level().getGameTime();
        // Falling means a fall distance above 1.5 blocks while not gliding with an elytra.
        boolean falling = bot.fallDistance > 1.5 && !bot.isFallFlying();
        // Attack strength from 0 to 1, used below only at the 0.9 gate for steps 5 to 7.
        float charge = bot.getAttackStrengthScale(0f);

        // 3) The detap: spear thrust, then a mace or sword follow-up, on a low-health target at mid range.
        if (cfg.detapSpearMace && cdDetapSpear <= 0 && target.getHealth() <= 8f && dist >= 2.2 && dist <= 4.0
                && findSpear() >= 0 && findMace(false) >= 0) {
            detapStep = DetapStep.OPEN.ordinal();
            // Due now, so the driveDetap call just below runs the OPEN step in this same tick.
            detapDue = now;
            detapTarget = target;
            detapPrevSlot = InventoryUtils.selected(bot.getInventory());
            // The cooldown starts with the cluster, whether or not the later hits land.
            cdDetapSpear = CD_DETAP;
            return driveDetap();
        }

        // 4) Breach de-tap: close-range finishing hit with the best breach mace.
        if (cfg.detapBreach && cdDetapBreach <= 0 && target.getHealth() <= 8f && dist <= VANILLA_REACH
                && IFrames.forHit(target) <= 10 && findMace(true) >= 0) {
            // Needs no particular held item and ignores attack charge. For example, a target at 6
            // health and 2.5 blocks qualifies once IFrames.forHit reports 10 or less.
            SwapEngine.syncedAttack(bot, findMace(true), target);
            // No cluster is running here, so detapPrevSlot is -1 and restore falls back to the
            // first sword.
            restore();
            cdDetapBreach = CD_BREACH;
            return true;
        }

        // The remaining swaps only fire at (nearly) full attack charge.
        if (charge <= 0.9f) return false;

        int swordSlot = findSword();

        // 5) Breach swap: from a held sword onto a breach mace against a well-armored target.
        if (cfg.breachSwap && cdBreach <= 0 && swordSlot >= 0 && dist <= VANILLA_REACH && target.getArmorValue() >= 10) {
            int mb = findMace(true);
            // The sword must be the selected slot, because the swap returns to it with restoreTo.
            if (mb >= 0 && heldIsSynced(swordSlot)) {
                SwapEngine.staleSwapAttack(bot, mb, target);
                restoreTo(swordSlot);
                cdBreach = CD_BREACH;
                return true;
            }
        }

        // 6) Sword-swap wind-burst stomp while falling.
        if (cfg.swordWbSwap && cdSwordWb <= 0 && swordSlot >= 0 && falling && dist <= VANILLA_REACH) {
            int mw = findWindBurstMace();
            if (mw >= 0 && heldIsSynced(swordSlot)) {
                SwapEngine.staleSwapAttack(bot, mw, target);
                restoreTo(swordSlot);
                cdSwordWb = CD_LAUNCH;
                launchedThisTick = true;   // the wind-burst hit launches the bot
                return true;
            }
        }

        // 7) The mace swap, while falling or against a lightly armored target. The swap starts from a
        //    held wind charge, else from the held sword.
        if (cfg.maceSwap && cdMaceSwap <= 0 && dist <= VANILLA_REACH) {
            int mace = findMace(false);
            if (mace >= 0 && (falling || target.getArmorValue() < 10)) {
                int wc = findWindCharge();
                // A selected wind charge is preferred as the slot to return to. Otherwise a
                // selected sword is used, and with neither selected the mace swap does not fire.
                int precursor = (wc >= 0 && heldIsSynced(wc)) ? wc
                        : (swordSlot >= 0 && heldIsSynced(swordSlot)) ? swordSlot : -1;
                if (precursor >= 0) {
                    SwapEngine.staleSwapAttack(bot, mace, target);
                    restoreTo(precursor);
                    cdMaceSwap = CD_SWAP;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Spear reach strike: once the spear has been held for {@link #SWORD_CHARGE_TICKS} ticks and the
     * target is within {@link #SPEAR_REACH}, hit it with the sword and switch back to the sword.
     */
    private boolean spearReachStrike(LivingEntity target) {
        int spear = findSpear(), sword = findSword();
        // Holding anything other than the spear restarts the charge count.
        if (spear < 0 || !heldIsSynced(spear)) { spearOutTicks = 0; return false; }
        spearOutTicks++;
        if (sword < 0 || spearOutTicks < SWORD_CHARGE_TICKS) return false;
        double reach = reach(target);
        // A target at reach 4.0 passes this check and, being past 3.0, starts the reach cooldown
        // below, while one at 2.5 is struck without any cooldown.
        if (reach > SPEAR_REACH || IFrames.forHit(target) > 10 || !bot.hasLineOfSight(target)) return false;
        SwapEngine.syncedAttack(bot, sword, target);
        restoreTo(sword);
        spearOutTicks = 0;
        if (reach > VANILLA_REACH) {                  // a strike past vanilla reach starts the reach cooldown
            cdReach = CD_SWAP;
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spear reach swap: sword hit from {} blocks.",
                    bot.getScoreboardName(), String.format(Locale.ROOT, "%.2f", reach));
        }
        return true;
    }

    /**
     * The spear slot to hold this tick when the target sits in the (vanilla reach, spear band] range
     * and both a sword and a spear are on the hotbar; -1 otherwise.
     */
    public int spearReachSlot(LivingEntity target, EffectiveSettings effs) {
        // cdReach only blocks this slot choice; spearReachStrike does not check it.
        if (target == null || !effs.techniques().spearReachSwap || cdReach > 0) return -1;
        if (bot.isFallFlying() || bot.isInWater() || bot.fallDistance > 1.5) return -1;
        int sword = findSword(), spear = findSpear();
        if (sword < 0 || spear < 0) return -1;
        double reach = reach(target);
        // Reach 6.0 returns the spear slot, and 3.0 or 9.0 returns -1. Holding starts as far out
        // as 8.5 while strikes need 4.5 or less, so the spear can build its 13 held ticks while
        // the gap closes.
        return (reach > VANILLA_REACH && reach <= SPEAR_OUT_FROM) ? spear : -1;
    }

    private double reach(LivingEntity t) {                     // eye to target bounding box
        // Distance from the eye to the nearest point of the target's box, or 0 when the eye is
        // inside it.
        return Math.sqrt(t.getBoundingBox().distanceToSqr(bot.getEyePosition()));
    }

    // ===== The detap cluster, driven one step per bot tick =====

    /** Step the cluster; returns true (owning the tick) until it finishes, then false. */
    private boolean driveDetap() {
        long now = bot.level().getGameTime();
        if (detapTarget == null || !detapTarget.isAlive()) { reset(); return false; }
        // If the step was due at tick 100 and this runs at tick 106 or later, the cluster is
        // abandoned and the saved slot reselected.
        if (now > detapDue + 5) { reset(); return false; } // hard safety: never wedge the bot
        if (now < detapDue) return true;                   // wait for the step's due tick

        int spear = findSpear();
        int mace = findMace(false);
        // Uses entity-to-entity distance, not the eye-to-box reach() used by the spear reach
        // strike.
        boolean inReach = bot.distanceTo(detapTarget) <= VANILLA_REACH
                && bot.hasLineOfSight(detapTarget);

        switch (DetapStep.values()[detapStep]) {
            case OPEN:
                // Select the spear and start using it.
                if (spear < 0) { reset(); return false; }
                InventoryUtils.select(bot.getInventory(), spear);
                EquipmentSync.syncNow(bot);
                SwapEngine.useDown(bot, InteractionHand.MAIN_HAND);
                detapStep = DetapStep.PIERCE.ordinal();
                // Step timing from start tick t: OPEN at t, PIERCE at t+1, RELEASE at t+2, then
                // MACE at t+3 or SWORD at t+12.
                detapDue = now + 1;
                return true;

            case PIERCE: {
                // Thrust with the held spear while it is in use.
                ItemStack held = bot.getMainHandItem();
                PiercingWeapon pw = held.get(DataComponents.PIERCING_WEAPON);
                // Without a piercing component on the held stack, or if item use has stopped, the
                // thrust is skipped but the cluster still advances.
                if (pw != null && bot.isUsingItem()) pw.attack(bot, EquipmentSlot.MAINHAND);
                detapStep = DetapStep.RELEASE.ordinal();
                detapDue = now + 1;
                return true;
            }

            case RELEASE:
                // Release the spear; falling goes straight to the mace, otherwise wait for the sword.
                SwapEngine.useUp(bot);
                detapStep = (bot.fallDistance > 1.5 && !bot.isFallFlying())
                        ? DetapStep.MACE.ordinal() : DetapStep.SWORD.ordinal();
                // Falling waits 1 tick before the mace hit; otherwise the wait is 10 ticks before
                // the sword hit.
                detapDue = now + (detapStep == DetapStep.MACE.ordinal() ? 1 : 10);
                return true;

            case MACE:
                if (mace >= 0 && inReach) SwapEngine.syncedAttack(bot, mace, detapTarget);
                // restore reselects the saved slot, and reset, still seeing a non-IDLE step,
                // selects it again and clears the cluster state.
                restore();
                reset();
                return true;

            default: { // SWORD — sword hit if still in reach, then restore the original weapon.
                int sword = findSword();
                if (sword >= 0 && inReach) SwapEngine.syncedAttack(bot, sword, detapTarget);
                restore();
                reset();
                return true;
            }
        }
    }

    /** Restore the slot saved before the cluster, else the sword. */
    private void restore() { restoreTo(detapPrevSlot >= 0 ? detapPrevSlot : findSword()); }

    /** Select a hotbar slot and sync it to the client. */
    private void restoreTo(int slot) {
        // A -1 from a failed search, or any index outside the hotbar, is ignored and leaves the
        // selection unchanged.
        if (slot >= 0 && slot <= 8) {
            InventoryUtils.select(bot.getInventory(), slot);
            EquipmentSync.syncNow(bot);
        }
    }

    /** Is {@code slot} the currently selected hotbar slot? */
    private boolean heldIsSynced(int slot) {
        // Swaps use this as a precondition so they only start from a known held slot to return to.
        return InventoryUtils.selected(bot.getInventory()) == slot;
    }

    // ===== Hotbar item search =====

    private int findSword() {
        Inventory inv = bot.getInventory();
        // The lowest hotbar slot wins when several swords are present.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(ItemTags.SWORDS)) return i;
        return -1;
    }

    private int findSpear() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // Any stack carrying the piercing-weapon component counts as a spear.
            if (!s.isEmpty() && s.get(DataComponents.PIERCING_WEAPON) != null) return i;
        }
        return -1;
    }

    private int findMace(boolean requireBreach) {
        Inventory inv = bot.getInventory();
        int best = -1, bestBreach = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(Items.MACE)) continue;
            int b = EnchantmentUtils.getEnchantLevel(s, "breach");
            if (requireBreach) {           // highest breach level wins
                // Maces in slot 2 with breach 0 and in slot 5 with breach 3 give slot 5; a tie
                // keeps the earlier slot.
                if (b > bestBreach) { bestBreach = b; best = i; }
            } else if (best < 0) best = i; // otherwise the first mace found
        }
        // If the best breach level is below 1, no mace counts, even though one was found.
        return (requireBreach && bestBreach < 1) ? -1 : best;
    }

    private int findWindCharge() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        return -1;
    }

    private int findWindBurstMace() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            // Returns the first mace with wind burst at level 1 or higher; other maces are
            // skipped.
            if (s.is(Items.MACE) && EnchantmentUtils.getEnchantLevel(s, "wind_burst") >= 1) return i;
        }
        return -1;
    }
}
