/*
 * Runs a wind-charge mace combo as a per-tick state machine. From IDLE it checks settings, the
 * target, cooldowns and hotbar gear. LAUNCHING fires a wind charge straight down and jumps,
 * AIRBORNE holds the mace and steers until it is falling past a rolled height, and SMASHING
 * strikes once in range with enough fall distance. tick must be called every game tick, and its
 * result says whether the combo owns the bot that tick. The hotbar slot held before launch is
 * restored on success, abort or reset.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;

public final class MaceController
{
    private enum Phase { IDLE, LAUNCHING, AIRBORNE, SMASHING }

    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldownLeft = 0;
    /**
     * Bot Y at the moment the wind charge fires; AIRBORNE measures the climb from here.
     */
    private double launchY = 0;
    /**
     * Climb in blocks required before diving, rolled once per combo in the range [4, 5).
     */
    private double targetHeight = 0;
    private int prevSlot = 0;
    /**
     * Both slots are -1 until tickIdle finds them and are only trusted after a combo starts.
     */
    private int maceSlot = -1;
    private int windChargeSlot = -1;

    /**
     * Phase timeouts in ticks; exceeding either one aborts the combo.
     */
    private static final int MAX_AIRBORNE_TICKS = 80;
    private static final int MAX_SMASH_TICKS = 40;
    /**
     * After a finished smash the combo rests 12 ticks, after an abort 10, and after a failed roll
     * 20.
     */
    private static final int COOLDOWN_TICKS = 12;
    private static final int ABORT_COOLDOWN = 10;
    private static final int ROLL_COOLDOWN = 20;
    private static final double MIN_FALL_DIST = 1.5;
    /**
     * The combo may start within 10 blocks, but the hit itself needs the configured attack range.
     */
    private static final double TRIGGER_RANGE = 10.0;
    /**
     * Read fresh on each call, so a settings change applies even mid-dive.
     */
    private double attackRange()
    {
        return new EffectiveSettings(bot.getScoreboardName()).attackRange();
    }
    private static final Random RNG = new Random();
    private final StunSlam stunSlam = new StunSlam();

    private final ServerPlayer bot;
    private final MinecraftServer server;

    public MaceController(ServerPlayer bot, MinecraftServer server)
    {
        this.bot = bot;
        this.server = server;
    }

    /**
     * The cooldown drops by one on every call in every phase, so it only counts down while the
     * caller keeps ticking. The method returns true while a combo is starting or running, and
     * false when idle or when a combo has just ended.
     */
    public boolean tick(LivingEntity target, double dist)
    {
        if (cooldownLeft > 0) cooldownLeft--;

        return switch (phase)
        {
            case IDLE -> tickIdle(target, dist);
            case LAUNCHING -> tickLaunching();
            case AIRBORNE -> tickAirborne(target);
            case SMASHING -> tickSmashing(target);
        };
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    int cooldownLeft()
    {
        return cooldownLeft;
    }

    /**
     * Calling this can move a wind charge from the main inventory into the hotbar, because
     * findWindChargeSlot does so when the hotbar has none.
     */
    public boolean hasGearForCombo()
    {
        return findMaceSlot() >= 0 && findWindChargeSlot() >= 0;
    }

    public void reset()
    {
        // The saved slot is restored only if a combo was running; unlike abort, this sets no
        // cooldown.
        if (phase != Phase.IDLE) InventoryUtils.select(bot.getInventory(), prevSlot);
        if (crouchBoostActive) { bot.setShiftKeyDown(false); crouchBoostActive = false; }   // boost cut short
        phase = Phase.IDLE;
        phaseTick = 0;
    }

    /**
     * Holds the name of the last gate reached; it keeps the name of the check that rejected, or
     * "started".
     */
    String idleWhy = "-";
    private boolean tickIdle(LivingEntity target, double dist)
    {
        idleWhy = "technique";
        // Windcharge roll is an opt-in technique.
        if (!EffectiveSettings.of(bot.getScoreboardName()).techniques().windchargeMace) return false;

        idleWhy = "target";
        if (target == null || !target.isAlive()) return false;
        idleWhy = "cooldown";
        if (cooldownLeft > 0) return false;
        idleWhy = "air";
        if (!bot.onGround()) return false;
        idleWhy = "range";
        if (dist > TRIGGER_RANGE) return false;

        idleWhy = "wcCooldown";
        // The value is the fraction of cooldown left. With discipline it must be exactly 0;
        // without it, 0.15 passes and 0.25 fails.
        float wcLeft = bot.getCooldowns().getCooldownPercent(new ItemStack(Items.WIND_CHARGE), 0.0f);
        boolean discipline = new EffectiveSettings(bot.getScoreboardName()).techniques().wcFullCooldownDiscipline;
        if (wcLeft > (discipline ? 0.0f : 0.2f)) return false;

        idleWhy = "slots";
        maceSlot = findMaceSlot();
        windChargeSlot = findWindChargeSlot();
        if (maceSlot < 0 || windChargeSlot < 0) return false;

        idleWhy = "roll";
        // A failed roll skips the combo for a while.
        if (!EffectiveSettings.of(bot.getScoreboardName()).roll())
        {
            // Without this lockout, the roll would be retried on every following tick until it
            // passed.
            cooldownLeft = ROLL_COOLDOWN;
            return false;
        }

        idleWhy = "started";
        // Saved before any slot change so that later restores return to the player's own choice.
        prevSlot = bot.getInventory().getSelectedSlot();
        targetHeight = rollTargetHeight();
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    private boolean tickLaunching()
    {
        phaseTick++;
        String name = bot.getScoreboardName();
        InventoryUtils.select(bot.getInventory(), windChargeSlot);
        // A pitch of 80 degrees aims nearly straight down, so the charge bursts under the bot's
        // feet.
        bot.setXRot(80f);

        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);

        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE)))
        {
            // The wait covers phaseTick 1 to 4; a charge still on cooldown on the fifth tick
            // aborts.
            if (phaseTick > 4) { abort(); return false; }
            return true;
        }

        launchY = bot.getY();
        boolean crouch = new EffectiveSettings(bot.getScoreboardName()).techniques().wcCrouchBoost;
        if (crouch) bot.setShiftKeyDown(true);
        // If firing fails, sneak is released here so it does not stay held after the abort.
        if (!fireWindCharge())
        {
            if (crouch) bot.setShiftKeyDown(false);
            abort();
            return false;
        }
        BotCommands.jumpOnce(server, bot.getScoreboardName());
        // Keep sneaking through the airborne phase — the crouch boost needs it held
        // while the wind charge detonates below us. Released when the dive begins.
        if (crouch) crouchBoostActive = true;

        enterPhase(Phase.AIRBORNE);
        return true;
    }

    private boolean tickAirborne(LivingEntity target)
    {
        phaseTick++;
        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > MAX_AIRBORNE_TICKS) { abort(); return false; }

        // Switch to mace mid-air (so the attack in SMASHING lands without a delay)
        InventoryUtils.select(bot.getInventory(), maceSlot);

        // Peak detection: start the dive once we're falling after climbing the rolled height.
        double heightGained = bot.getY() - launchY;
        double yVel = bot.getDeltaMovement().y;
        faceTarget(target);
        driftToward(target);

        // Example: launched at y=64 with targetHeight 4.3, a tick at y=68.5 with yVel -0.1 has
        // gained 4.5 and starts the dive.
        boolean reachedGoal = yVel < -0.05 && heightGained >= targetHeight;
        // Safety: also commit if we're falling after 20 ticks without reaching the goal height
        boolean alreadyFalling = yVel < -0.05 && phaseTick > 20;
        // Example: at phaseTick 21, falling after only 3 blocks of climb still commits to the
        // dive.
        if (reachedGoal || alreadyFalling) enterPhase(Phase.SMASHING);
        return true;
    }

    private boolean tickSmashing(LivingEntity target)
    {
        phaseTick++;
        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > MAX_SMASH_TICKS) { abort(); return false; }

        // Keep mace selected + aim on each tick
        InventoryUtils.select(bot.getInventory(), maceSlot);
        faceTarget(target);
        driftToward(target);

        // distanceTo is 3D, so a bot high above the target is out of range until it drops close.
        double dist = bot.distanceTo(target);
        boolean inRange = dist <= attackRange();
        boolean hasFall = bot.fallDistance > MIN_FALL_DIST
                && MaceSmashGates.botMayUseSmashFallBonus(bot);
        // onGround is ignored for the first three smash ticks.
        boolean landed = bot.onGround() && phaseTick > 3;

        // A hit needs both range and a real fall; otherwise the bot keeps steering until it lands.
        if (inRange && hasFall)
        {
            // Don't attack through the roof: the swing needs the target visible.
            // No line of sight -> hold the fall (fallDistance accrues) until they
            // emerge; abort only once we've landed.
            if (!bot.hasLineOfSight(target))
            {
                if (landed)
                {
                    abort();
                    return false;
                }
                return true;
            }
            bot.setSprinting(true);

            EffectiveSettings ssEffs = EffectiveSettings.of(bot.getScoreboardName());
            TechniqueConfig ssCfg = ssEffs.techniques();
            // HOLD keeps the phase for another tick, SMASHED means stunSlam already delivered the
            // hit, and any other result falls back to a plain mace hit below.
            StunSlam.Result ssRes = stunSlam.tick(bot, target, findAxeSlot(), maceSlot, ssCfg.stunSlamVariant, ssCfg.stunSlam, ssEffs);
            if (ssRes == StunSlam.Result.HOLD)
            {
                return true;
            }
            if (ssRes != StunSlam.Result.SMASHED)
            {
                // stunSlam is given the axe slot, so the mace is reselected and synced before
                // attacking.
                InventoryUtils.select(bot.getInventory(), maceSlot);
                tellarix.util.EquipmentSync.syncNow(bot);
                bot.attack(target);
                tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
            }
            // The success path restores the slot and returns false so that the caller resumes its
            // normal combat.
            InventoryUtils.select(bot.getInventory(), prevSlot);
            cooldownLeft = COOLDOWN_TICKS;
            enterPhase(Phase.IDLE);
            return false;
        }

        // Fell short or landed without in-range — abort
        if (landed) { abort(); return false; }
        return true;
    }

    /**
     * Resetting phaseTick makes each phase's timeouts count from that phase's own start.
     */
    private void enterPhase(Phase p)
    {
        phase = p;
        phaseTick = 0;
    }

    private void abort()
    {
        InventoryUtils.select(bot.getInventory(), prevSlot);
        if (crouchBoostActive) { bot.setShiftKeyDown(false); crouchBoostActive = false; }   // boost cut short
        cooldownLeft = ABORT_COOLDOWN;
        enterPhase(Phase.IDLE);
    }

    private boolean fireWindCharge() { return SwapEngine.fireWindCharge(bot, windChargeSlot, 80f); }

    private int findMaceSlot()
    {
        // The search goes on only when the first mace InventoryWatcher.find reports lies in hotbar
        // slots 0 to 8.
        int first = InventoryWatcher.find(bot, Items.MACE);
        if (first < 0 || first >= 9) return -1;
        // Pick the best-scoring mace in the hotbar.
        var inv = bot.getInventory();
        int best = -1;
        double bestS = -1;
        for (int i = 0; i < 9; i++)
        {
            var s = inv.getItem(i);
            if (!s.is(Items.MACE)) continue;
            double score = ItemEvaluator.scoreMace(s);
            // A strict comparison keeps the lowest slot when two maces score the same.
            if (score > bestS)
            {
                bestS = score;
                best = i;
            }
        }
        return best;
    }

    private int findAxeSlot()
    {
        var inv = bot.getInventory();
        for (int i = 0; i < 9; i++)
        {
            if (inv.getItem(i).is(net.minecraft.tags.ItemTags.AXES)) return i;
        }
        return -1;
    }

    private int findWindChargeSlot()
    {
        var inv = bot.getInventory();
        for (int i = 0; i < 9; i++)
        {
            if (inv.getItem(i).is(Items.WIND_CHARGE)) return i;
        }
        // Otherwise move one from the main inventory to the hotbar
        int i = InventoryWatcher.find(bot, Items.WIND_CHARGE);
        // The hotbar slot that moveToHotbarSafe returns becomes the wind charge slot.
        return i < 0 ? -1 : InventoryUtils.moveToHotbarSafe(inv, i);
    }

    /** Random dive height of 4 to 5 blocks above the launch point. */
    private double rollTargetHeight() { return 4.0 + RNG.nextDouble(); }

    /** Crouch is held from the launch until the first aiming tick, an abort or a reset — the boost. */
    private boolean crouchBoostActive = false;

    private void faceTarget(LivingEntity target)
    {
        // The first aiming tick is the first AIRBORNE tick, so sneak is released as soon as the
        // bot is in the air.
        if (crouchBoostActive)
        {
            bot.setShiftKeyDown(false); // real-sneak boost window is up
            crouchBoostActive = false;
        }
        // Aim at the feet, or near the eyes for a horizontal hit once the attack is charged.
        TechniqueConfig.HitPreference hitPref = new EffectiveSettings(bot.getScoreboardName()).techniques().wcHitPreference;
        double aimY = target.getY();
        // Aim goes to the feet by default, or 0.4 below the eyes with the horizontal preference
        // once attack strength exceeds 0.9.
        if (hitPref == TechniqueConfig.HitPreference.HORIZONTAL && bot.getAttackStrengthScale(0.0f) > 0.9f)
        {
            aimY = target.getEyeY() - 0.4;
        }
        // The current yaw and the eye-to-aim vector go in; look[0] comes back as yaw and look[1]
        // as pitch.
        float[] look = BotMath.overheadSafeAngles(
                bot.getYRot(),
                target.getX() - bot.getEyePosition().x,
                aimY - bot.getEyeY(),
                target.getZ() - bot.getEyePosition().z);
        bot.setYRot(look[0]);
        bot.setXRot(look[1]);
        bot.yHeadRot = look[0];
    }

    private final DiveLead lead = new DiveLead();

    private void driftToward(LivingEntity target)
    {
        String name = bot.getScoreboardName();
        // Meet the target wherever they'll be when we land, not where they are
        var aimPt = lead.lead(target,
                DiveLead.ticksToDrop(Math.max(0, bot.getY() - target.getEyeY()),
                        Math.min(0, bot.getDeltaMovement().y)));
        double tx = aimPt.x - bot.getX();
        double tz = aimPt.z - bot.getZ();
        double horiz = Math.sqrt(tx * tx + tz * tz);
        // The horizontal part uses the lead point, while the vertical part uses the target's own
        // Y.
        double dist = Math.sqrt(horiz * horiz + Math.pow(target.getY() - bot.getY(), 2));
        // Example: a lead point 2 blocks away with a 1-block drop gives dist 2.24, so the bot
        // moves without sprinting; beyond 3 it sprints, and within 1.5 it stops.
        if (dist > 1.5 && horiz > 0.05)
        {
            BotCommands.moveToward(server, bot, tx, tz);
            bot.setSprinting(dist > 3.0);
        }
        else
        {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }
}
