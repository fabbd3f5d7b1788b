/*
 * Runs a bot through a mace attack that takes many ticks, as a small state machine that advances
 * one step per call to tick. From IDLE, tickIdle checks cooldowns, finds a mace, a wind charge and
 * a pearl, and calls resolveVariant to set pitches and a tick schedule. LAUNCHING then holds the
 * bot still, throws on scheduled settled ticks and moves to AIRBORNE. From there the run goes to
 * GLIDING, to SMASHING, or back to IDLE for a spear dash. All phases share the per-throw fields
 * set at start, and the abort, smash and hand-off exits each set a cooldown. The caller must call
 * tick once per server tick with the current target.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.InventoryWatcher;
import tellarix.compat.McCompat;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.StunSlam;
import tellarix.util.SwapEngine;

/**
 * Pearl-catch maneuvers: throw an ender pearl, then a wind charge, and come down on the
 * target with the mace.
 *
 * Preset variants (STANDARD, HIGHER, INSTANT, ANGLE, SMART) cover close range; next to a
 * tall wall the STANDARD / SMART setting throws toward the wall instead. The diagonal run
 * ("DPC") covers longer distances over open ground and finishes with an elytra glide or a
 * hand-off to the spear dash.
 *
 * Phases: LAUNCHING (settle, then pearl and charge on fixed ticks), AIRBORNE (mace in
 * hand until the fall starts), GLIDING (elytra toward the target) and SMASHING.
 */
public final class PearlCatchController {

    /**
     * Settled tick on which the pearl is thrown by default. phaseTick restarts at 0 when the bot
     * settles and is incremented before the throw checks, so tick 1 is the first settled tick.
     */
    private static final int TICK_FIRE_PEARL = 1;
    /** Settled tick on which the wind charge is thrown by default. */
    private static final int TICK_FIRE_WC    = 3;

    /** Settled tick from which the airborne phase may start by default. */
    private static final int TICK_AIRBORNE = 5;

    /** SMART picks ANGLE from this distance on; also the minimum distance for the
        spear-dash hand-off. */
    private static final double DASH_HANDOFF_HORIZ = 6.0;

    /**
     * Phases of the state machine. tick dispatches on the current phase, and enterPhase is the
     * only place it changes, always resetting phaseTick to 0.
     */
    private enum Phase { IDLE, LAUNCHING, AIRBORNE, GLIDING, SMASHING }

    /* Per-throw variant, set by resolveVariant */
    private float   vPitch       = -90f;
    /** Settled ticks on which the pearl and the charge are thrown and the airborne
        phase may begin. */
    private int     vPearlTick    = TICK_FIRE_PEARL;
    private int     vWcTick       = TICK_FIRE_WC;
    private int     vAirborne     = TICK_AIRBORNE;
    /**
     * Cap on the ticks spent waiting to settle before the bot is treated as settled anyway;
     * INSTANT lowers it to 2.
     */
    private int     vSettleMax    = SETTLE_MAX;
    /** INSTANT: the wind charge is parked in the offhand. */
    private boolean vOffhandWc    = false;
    /** Skip the wind-charge throw (wall throw). */
    private boolean vNoWc         = false;
    /** Wall throw: yaw to face. NaN = no wall. */
    private float   vWallYaw      = Float.NaN;
    /** Wind-charge pitch. NaN = same as vPitch. */
    private float   vWcPitch      = Float.NaN;
    /** Face the target on each launch tick. */
    private boolean vFaceTarget   = false;
    /** HIGHER: wait for the jump apex before throwing; latched once reached. */
    private boolean vWaitForApex  = false;
    /**
     * Latched true the first tick the HIGHER wait sees upward speed at or below APEX_Y_VELOCITY,
     * so the rescheduled pearl and charge ticks are not recomputed on later ticks.
     */
    private boolean apexSeen      = false;
    /** HIGHER: the jump + wind charge before the pearl has been done. */
    private boolean preLaunchFired = false;
    private static final double APEX_Y_VELOCITY = 0.08;  // above this upward speed the bot is still rising
    private static final float  ANGLE_PEARL_PITCH = -55f;   // ANGLE: pearl pitch
    private static final float  ANGLE_DRAG_DOWN   = 20f;   // ANGLE: added to the pearl pitch for the charge
    private static final int    INSTANT_PARK_TICKS = 20;   // INSTANT: offhand park length
    private static final int    WALL_PROBE_DIST   = 3;      // blocks out checked for a wall
    private static final int    WALL_MIN_HEIGHT   = 4;      // blocks a column must stack to count as a wall

    private boolean vPreLaunch    = false;      // HIGHER: jump + wind charge before the pearl
    private static final int    PRELAUNCH_TICK    = 1;      // settled tick of the pre-launch
    private static final int    WC_COOLDOWN_TICKS = 11;     // wind-charge cooldown is 10 ticks; +1 margin
    private static final float  PRELAUNCH_PITCH   = 80f;    // pitch held during the pre-launch

    /* Preset range: the preset variants only start within this distance. */
    private static final double TRIGGER_RANGE = 7.0;

    /* DIAGONAL ("DPC"): pearl + charge over open ground, then glide or dash and smash. */
    private static final double DIAG_MIN_HORIZ = 8.0;   // closer than this, the presets handle it
    /** Farthest target distance for a diagonal run. */
    private static final double DIAG_MAX_HORIZ = 24.0;
    private static final double DIAG_MAX_RISE  = 6.0;    // target no more than this above the bot
    /** Aim the landing this many blocks short of the target. */
    private static final double DIAG_LEAD      = Double.parseDouble(System.getProperty("tellarix.dpc.lead", "3.0"));
    /** Flattest pearl pitch allowed for a diagonal run. */
    private static final float  DIAG_FLATTEST  = -60f;
    /** Past this distance a diagonal run needs a spear dash or an elytra to finish. */
    private static final double DIAG_SOLO_HORIZ = 13.0;
    /** The arc must top out at least this far above the target. */
    private static final double DIAG_MIN_ABOVE = 4.0;
    /** Non-null pins both throws to "pearlPitch,wcPitch". */
    private static final String  DPC_PITCHES   = System.getProperty("tellarix.dpc.pitches");
    /**
     * Set by the JVM property tellarix.dpcdebug. When true, diagonal runs log the launch, position
     * jumps and the start of the fall at info level.
     */
    private static final boolean DPC_DEBUG     = Boolean.getBoolean("tellarix.dpcdebug");

    /** Simulated rows of (pearlPitch, wcPitch, catchX, catchY). For each pearl pitch the
        pearl's path is stepped with drag and gravity; the charge, thrown `delay` ticks later
        on a straight line, takes the first pitch (from the pearl's own toward level) that
        meets the pearl within 0.3 blocks. */
    private static float[][] catchTable(int delay) {
        // One row per integer pearl pitch from -80 to -12 degrees. A pitch with no meeting point
        // adds no row, so the table can hold fewer than 69 rows.
        List<float[]> rows = new ArrayList<>();
        for (int pp = -80; pp <= -12; pp++) {
            double r = Math.toRadians(pp);
            double vel = 1.5, drag = 0.99, grav = 0.03;
            // Negative pitch looks up, so vy = -vel*sin(r) is positive. At pp = -80, vy is about
            // 1.48 and vx about 0.26. The path starts 0.1 below the throw point.
            double x = 0, y = -0.1, vx = vel * Math.cos(r), vy = -vel * Math.sin(r);
            double[] px = new double[61], py = new double[61];
            px[0] = x; py[0] = y;
            // Each step applies gravity, then drag, then moves. Positions for ticks 0 to 60 are
            // stored so the charge search can read the pearl's spot at any tick.
            for (int t = 1; t <= 60; t++) {
                vy -= grav; vx *= drag; vy *= drag;
                x += vx; y += vy; px[t] = x; py[t] = y;
            }
            float[] best = null;
            // pw10 is the charge pitch in tenths of a degree, stepped by 0.2 degrees from the
            // pearl's pitch toward 0. The outer condition stops at the first pitch that meets the
            // pearl, so the steepest matching charge pitch wins.
            for (int pw10 = pp * 10; pw10 <= 0 && best == null; pw10 += 2) {
                double w = Math.toRadians(pw10 / 10.0);
                // The charge leaves `delay` ticks after the pearl and has flown k = t - delay
                // ticks along a straight line at the same speed, with no drag or gravity.
                for (int t = delay + 1; t <= 60; t++) {
                    int k = t - delay;
                    double wx = vel * Math.cos(w) * k, wy = -vel * Math.sin(w) * k;
                    // A gap under 0.3 blocks in the x/y plane counts as a catch. The row keeps
                    // both pitches and the pearl's position at that tick as catchX and catchY.
                    if (Math.hypot(px[t] - wx, py[t] - wy) < 0.3) {
                        best = new float[] { pp, pw10 / 10.0f, (float) px[t], (float) py[t] };
                        break;
                    }
                }
            }
            if (best != null) rows.add(best);
        }
        return rows.toArray(new float[0][]);
    }
    /**
     * Built once at class load with a delay of 3 ticks. This matches the diagonal schedule in
     * resolveVariant: pearl on settled tick 1, charge on tick 4.
     */
    private static final float[][] CATCH_TABLE = catchTable(3);

    /* Debug: launch position and last logged position. */
    private double launchX;
    private double launchY;
    private double launchZ;
    private double lastX;
    private double lastY;
    private double lastZ;

    /**
     * Returns {pearlPitch, wcPitch} for a diagonal run. horiz is the horizontal distance to the
     * target; rise is the target's height minus the bot's eye height.
     */
    private static float[] diagonalAngles(double horiz, double rise) {
        // When the property is set it replaces the table lookup entirely. It must hold two
        // comma-separated numbers, pearl pitch first.
        if (DPC_PITCHES != null) {
            String[] p = DPC_PITCHES.split(",");
            return new float[] { Float.parseFloat(p[0].trim()), Float.parseFloat(p[1].trim()) };
        }
        // Landing closest to `horiz - DIAG_LEAD` among rows that are steep enough and
        // top out high enough above the target.
        double want = horiz - DIAG_LEAD;
        float[] best = null;
        for (float[] row : CATCH_TABLE) {
            // row[3] is the catch height above the throw point. With rise = 1, only rows catching
            // at least 5 blocks up pass.
            if (row[3] - rise < DIAG_MIN_ABOVE) continue;  // must clear the target by DIAG_MIN_ABOVE
            // Pitches above -60 are flatter than DIAG_FLATTEST and are skipped; -65 passes, -58
            // does not.
            if (row[0] > DIAG_FLATTEST) continue;
            if (best == null || Math.abs(row[2] - want) < Math.abs(best[2] - want)) best = row;
        }
        // Fixed fallback pair, used only when no table row passes both filters.
        return best != null ? new float[] { best[0], best[1] } : new float[] { -55f, -49.5f };
    }

    /**
     * Read fresh from the effective settings on every call, so a changed range applies mid-smash.
     */
    private double attackRange() {
        return EffectiveSettings.of(bot.getScoreboardName()).attackRange();
    }

    /**
     * Target captured when the run starts. LAUNCHING uses it for facing and the debug log; the
     * later phases use the target passed to tick.
     */
    private LivingEntity catchTarget = null;
    /**
     * True when the run was started by wantsDiagonal. It changes the pitches in resolveVariant and
     * the falling test in tickAirborne.
     */
    private boolean diagonal = false;
    private Phase phase = Phase.IDLE;
    /**
     * Ticks spent in the current phase. In LAUNCHING it is reset again on settling, so every
     * scheduled tick counts from the first settled tick.
     */
    private int phaseTick = 0;
    /**
     * Decremented at the start of every tick call. A new run cannot start while it is positive.
     * Smash and spear hand-off set it to COOLDOWN_TICKS, abort to half that.
     */
    private int cooldownLeft = 0;
    private boolean settled = false;
    private boolean wcFired = false;
    private boolean pearlFired = false;

    /** Throws are done when the pearl is out and the charge is out or skipped. */
    private boolean throwsDone() {
        // Example: a wall throw sets vNoWc, so the throws are done as soon as the pearl is out.
        return pearlFired && (wcFired || vNoWc);
    }

    /**
     * Unsettled ticks so far, compared against vSettleMax.
     */
    private int settleTicks = 0;
    /**
     * Hotbar slot selected before the run. Abort, reset and a finished smash select it again.
     */
    private int prevSlot = 0;
    /** Inventory slot holding the chest piece while the elytra is worn. */
    private int chestStashSlot = -1;
    /**
     * Slots found in tickIdle. maceSlot and windChargeSlot are hotbar indices, and pearlSlot is
     * moved into the hotbar before launch if needed.
     */
    private int maceSlot = -1;
    private int windChargeSlot = -1;
    private int pearlSlot = -1;
    /**
     * Kept across ticks so a HOLD result from StunSlam can continue its wind-up on the next smash
     * tick.
     */
    private final StunSlam stunSlam = new StunSlam();
    private final ServerPlayer bot;
    private final MinecraftServer server;

    public PearlCatchController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** @return true while the maneuver is running this tick. False also when it
        aborted -- check isExecuting() if the caller needs to know. */
    public boolean tick(LivingEntity target, double dist) {
        // Counts down on every call, even while a run is executing, so the cooldown starts when
        // the run ends.
        if (cooldownLeft > 0) cooldownLeft--;
        // The switch covers every Phase value, so every call runs exactly one phase handler.
        return switch (phase) {
            case IDLE      -> tickIdle(target, dist);
            case LAUNCHING -> tickLaunching();
            case AIRBORNE  -> tickAirborne(target);
            case GLIDING   -> tickGliding(target);
            case SMASHING  -> tickSmashing(target);
        };
    }

    public boolean isExecuting() {
        return phase != Phase.IDLE;
    }

    public boolean isDiagonal() {
        return phase != Phase.IDLE && diagonal;
    }

    /** Whether the target is in the band for a diagonal run and the bot has the kit for it. */
    public boolean wantsDiagonal(LivingEntity target) {
        // Cheap rejections come first. The bot must be standing on the ground, like the preset
        // start.
        if (target == null || !target.isAlive() || cooldownLeft > 0 || !bot.onGround()) return false;
        if (!EffectiveSettings.of(bot.getScoreboardName()).techniques().diagonalPearlCatch) return false;
        double horiz = Math.hypot(target.getX() - bot.getX(), target.getZ() - bot.getZ());
        // Example: 7.5 blocks is left to the presets, and 25 blocks is too far for a diagonal run.
        if (horiz < DIAG_MIN_HORIZ || horiz > DIAG_MAX_HORIZ) return false;
        // Example: a target 18 blocks away also needs canFinishDiagonal, but one 10 blocks away
        // does not.
        if (horiz > DIAG_SOLO_HORIZ && !canFinishDiagonal()) return false;
        // Only height above the bot is limited; a target any distance below passes.
        if (target.getY() - bot.getY() > DIAG_MAX_RISE) return false;
        // findWindChargeSlot returns -1 outside the hotbar, so the charge must already be in the
        // hotbar, while the pearl may be anywhere InventoryWatcher finds it.
        return findMaceSlot() >= 0 && findWindChargeSlot() >= 0 && findPearlSlot() >= 0;
    }

    public void reset() {
        // A parked offhand charge is released first, so the offhand does not stay held after an
        // outside reset.
        if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
        // The slot is restored only mid-run, so a reset while idle leaves the current selection
        // alone. cooldownLeft is not touched here.
        if (phase != Phase.IDLE) InventoryUtils.select(bot.getInventory(), prevSlot);
        unequipElytra();
        phase = Phase.IDLE;
        phaseTick = 0;
        catchTarget = null;
    }

    // ── Phase logic ──────────────────────────────────────────────────────────

    private boolean tickIdle(LivingEntity target, double dist) {
        if (target == null || !target.isAlive()) return false;
        if (cooldownLeft > 0) return false;
        if (!bot.onGround()) return false;

        /* Diagonal first: it covers the distances the preset range leaves out. */
        boolean diag = wantsDiagonal(target);
        // wantsDiagonal measures its own distance, while the presets use the dist passed in by the
        // caller. Example: at 10 blocks, without a diagonal kit the run does not start.
        if (!diag && dist > TRIGGER_RANGE) return false;

        /* The preset toggle guards only the preset; the diagonal has its own setting. */
        if (!diag && !EffectiveSettings.of(bot.getScoreboardName()).usePearlCatch()) return false;

        /* Both the wind charge and the pearl must be off cooldown. */
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;
        maceSlot        = findMaceSlot();
        windChargeSlot = findWindChargeSlot();
        pearlSlot   = findPearlSlot();
        // Any missing item stops the start before any state or inventory has changed.
        if (maceSlot < 0 || windChargeSlot < 0 || pearlSlot < 0) return false;

        /* A pearl outside the hotbar is moved into it first; the charge may have shifted,
           so look it up again. */
        if (pearlSlot >= 9) {
            pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
            windChargeSlot = findWindChargeSlot();
            // The charge is looked up again after the pearl moves. The start is dropped if the
            // charge is gone or now shares the pearl's slot.
            if (windChargeSlot < 0 || windChargeSlot == pearlSlot) return false;
        }

        // Captured before any selection change so that the exit paths can restore it.
        prevSlot = bot.getInventory().getSelectedSlot();
        settled   = false;
        settleTicks = 0;
        wcFired = false;
        pearlFired = false;
        preLaunchFired = false;

        catchTarget = target;
        diagonal = diag;
        // resolveVariant reads diagonal and windChargeSlot, so both must be set before this call.
        resolveVariant(target);
        if (DPC_DEBUG && diagonal) {
            launchX = lastX = bot.getX(); launchY = lastY = bot.getY(); launchZ = lastZ = bot.getZ();
            TellaRix.LOGGER.info("[DPC] {} launch horiz={} pearl={} charge={}",
                bot.getScoreboardName(), String.format("%.1f", horizDist(target)), vPitch, vWcPitch);
        }
        // Returns true because the start counts as running this tick; the first LAUNCHING work
        // happens on the next call.
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    /** True when the hotbar holds both a lunge spear and a wind-burst mace. */
    private boolean hasSpearDashKit() {
        // Only hotbar slots 0-8 are checked. A spear is any stack with the PIERCING_WEAPON
        // component and lunge at level 1 or above.
        Inventory inv = bot.getInventory();
        boolean spear = false, wbMace = false;
        for (int i = 0; i < 9; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            if (!spear && st.get(DataComponents.PIERCING_WEAPON) != null
                    && EnchantmentUtils.getEnchantLevel(st, "lunge") >= 1) spear = true;
            if (!wbMace && st.is(Items.MACE) && EnchantmentUtils.getEnchantLevel(st, "wind_burst") >= 1) wbMace = true;
        }
        return spear && wbMace;
    }

    // ── Variant ──────────────────────────────────────────────────────────────

    /** Sets pitches and tick schedule for this throw from the diagonal flag, the
        configured variant and the surroundings. */
    private void resolveVariant(LivingEntity target) {
        EffectiveSettings.of(bot.getScoreboardName()).techniques();

        // Every per-throw field is reset first so that values from a previous variant never carry
        // into this throw.
        vPitch       = -90f;
        vPearlTick   = TICK_FIRE_PEARL;
        vWcTick      = TICK_FIRE_WC;
        vAirborne    = TICK_AIRBORNE;
        vSettleMax   = SETTLE_MAX;
        vOffhandWc   = false;
        vNoWc        = false;
        vPreLaunch   = false;
        vWallYaw     = Float.NaN;
        vWcPitch     = Float.NaN;
        vFaceTarget  = false;
        vWaitForApex = false;
        apexSeen     = false;

        /* DIAGONAL: pitches from the catch table, facing the target. */
        if (diagonal) {
            // Unlike wantsDiagonal, the rise here is measured from the bot's eye, not its feet.
            float[] a = diagonalAngles(horizDist(target), target.getY() - bot.getEyeY());
            vPitch      = a[0];
            vWcPitch    = a[1];
            vFaceTarget = true;
            vPearlTick = 1;
            // Pearl on settled tick 1 and charge on tick 4, three ticks apart as in CATCH_TABLE;
            // the airborne phase may begin from tick 7.
            vWcTick    = TICK_FIRE_WC + 1;
            vAirborne  = vWcTick + 3;
            return;
        }

        // The configured value is kept apart from the resolved type because the wall check tests
        // the setting, not what SMART resolves to.
        TechniqueConfig.PearlCatchVariant setting = EffectiveSettings.of(bot.getScoreboardName()).pearlCatchType();
        TechniqueConfig.PearlCatchVariant type = setting;
        if (type == TechniqueConfig.PearlCatchVariant.SMART) {
            double horiz = Math.hypot(target.getX() - bot.getX(), target.getZ() - bot.getZ());
            // Example: SMART with a target 6.5 blocks away becomes ANGLE; at 4 blocks it becomes
            // HIGHER.
            type = horiz >= DASH_HANDOFF_HORIZ ? TechniqueConfig.PearlCatchVariant.ANGLE
                                               : TechniqueConfig.PearlCatchVariant.HIGHER;
        }

        /* WALL: with STANDARD or SMART, a tall wall nearby means a pearl thrown at -45
           toward it, no wind charge. */
        float wallYaw = probeWallYaw();
        // The wall probe runs for every preset, but only STANDARD and SMART use it. The wall
        // branch replaces the variant's schedule with an airborne start from settled tick 14.
        if (!Float.isNaN(wallYaw) && (setting == TechniqueConfig.PearlCatchVariant.STANDARD
                || setting == TechniqueConfig.PearlCatchVariant.SMART)) {
            vWallYaw       = wallYaw;
            vPitch        = -45f;
            vNoWc = true;
            vAirborne     = 14;
            return;
        }

        switch (type) {

            case HIGHER -> {
                /* Jump and fire the wind charge first, then throw the pearl at the apex of
                   the jump and the charge once its cooldown has passed. */
                vPreLaunch   = true;
                vWaitForApex = true;
                // Provisional schedule: vWcTick = max(5 + 4, 12) = 12 and vAirborne = 15.
                // tickLaunching rewrites all three once the apex is seen.
                vPearlTick = 5;
                vWcTick    = Math.max(vPearlTick + 4, WC_COOLDOWN_TICKS + 1);
                vAirborne  = vWcTick + 3;
            }
            case INSTANT -> {
                /* Park the wind charge in the offhand so both throws come on the first
                   ticks with no swap in between. */
                vOffhandWc   = OffhandManager.park(bot, windChargeSlot, INSTANT_PARK_TICKS);
                vPearlTick   = 1;
                vWcTick      = 2;
                vAirborne    = 4;
                vSettleMax   = 2;
            }
            case ANGLE -> {
                /* Two pitches: the pearl at ANGLE_PEARL_PITCH, the charge flatter by
                   ANGLE_DRAG_DOWN, both toward the target. */
                vPitch      = ANGLE_PEARL_PITCH;
                // The charge pitch is -55 + 20 = -35.
                vWcPitch    = ANGLE_PEARL_PITCH + ANGLE_DRAG_DOWN;
                vFaceTarget = true;
                vPearlTick  = 1;
                vWcTick     = TICK_FIRE_WC + 1;
                vAirborne   = vWcTick + 3;
            }
            // STANDARD: both throws straight up, pearl on settled tick 1, charge on tick 3,
            // airborne from tick 5.
            default -> { /* -90, defaults */ }
        }
    }

    // ── Sequence ──────────────────────────────────────────

    /** Keeps the item the next step needs selected in the hotbar. */
    private void holdForSequence() {
        // Priority order: the pre-launch charge, then the pearl, then a hotbar charge that is
        // neither skipped nor parked, then the mace.
        int want = (vPreLaunch && !preLaunchFired) ? windChargeSlot
                 : !pearlFired                     ? pearlSlot
                 : (!wcFired && !vNoWc && !vOffhandWc) ? windChargeSlot
                 : maceSlot;
        // Only hotbar slots 0-8 can be selected; anything else leaves the selection unchanged.
        if (want < 0 || want > 8) return;
        Inventory inv = bot.getInventory();
        if (InventoryUtils.selected(inv) != want) {
            InventoryUtils.select(inv, want);
            // The sync runs only when the selection actually changed.
            EquipmentSync.syncNow(bot);
        }
    }

    /* Yaw that faces the given entity. */
    private float yawTo(Entity e) {
        // Uses the game's yaw convention, where 0 faces +Z. Example: a target due +X gives
        // atan2(-1, 0) = -90 degrees.
        return (float) Math.toDegrees(Math.atan2(-(e.getX() - bot.getX()), e.getZ() - bot.getZ()));
    }

    /**
     * Looks up to {@link #WALL_PROBE_DIST} blocks out in eight directions for a sturdy
     * column at least {@link #WALL_MIN_HEIGHT} blocks tall, starting one block above the
     * feet. Returns the yaw toward the nearest one, or NaN if there is none.
     */
    private float probeWallYaw() {
        bot.level();
        BlockPos feet = bot.blockPosition();
        float best = Float.NaN;
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4);
            // Direction i faces yaw i * 45 degrees, in the same convention as yawTo, so the
            // returned angle can be used directly as a yaw.
            double dx = -Math.sin(ang), dz = Math.cos(ang);   // horizontal dir for this yaw
            for (int d = 1; d <= WALL_PROBE_DIST; d++) {
                // Offsets are rounded to the block grid. Example: at 45 degrees, d = 3 gives dx*d
                // ≈ -2.12 and dz*d ≈ 2.12, so the offset is (-2, 2).
                int ox = (int) Math.round(dx * d), oz = (int) Math.round(dz * d);
                BlockPos wall = feet.offset(ox, 1, oz);
                // Blocks without a sturdy top are passed over, so the probe keeps moving outward
                // past them.
                if (!isWallBlock(wall)) continue;
                boolean tall = true;
                for (int h = 1; h < WALL_MIN_HEIGHT; h++) {
                    if (!isWallBlock(wall.above(h))) { tall = false; break; }
                }
                // A short column stops the search in that direction without counting. Ties keep
                // the earlier direction because the comparison is strict.
                if (tall && d < bestDist) {
                    bestDist = d;
                    best = (float) Math.toDegrees(ang);
                }
                break;  // nearest solid in this direction -- don't look behind it
            }
        }
        return best;
    }

    private boolean isWallBlock(BlockPos pos) {
        var level = bot.level();
        // A block counts when its top face is sturdy; its height or shape is not checked
        // otherwise.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /* Debug: logs position jumps of more than 2.5 blocks during a diagonal run. */
    private void logTeleport() {
        if (!DPC_DEBUG || !diagonal) return;
        double jump = Math.sqrt(Math.pow(bot.getX() - lastX, 2) + Math.pow(bot.getY() - lastY, 2)
                + Math.pow(bot.getZ() - lastZ, 2));
        // Example: a move of 3 blocks between two consecutive calls is logged, while a steady 1
        // block per tick never is.
        if (jump > 2.5) {
            TellaRix.LOGGER.info("[DPC] {} teleport out={} up={} toTarget={}",
                bot.getScoreboardName(),
                String.format("%.1f", Math.hypot(bot.getX()-launchX, bot.getZ()-launchZ)),
                String.format("%.1f", bot.getY()-launchY),
                catchTarget == null ? "?" : String.format("%.1f", horizDist(catchTarget)));
        }
        // The last position is updated on every call, so only jumps between consecutive calls are
        // measured.
        lastX = bot.getX(); lastY = bot.getY(); lastZ = bot.getZ();
    }

    private boolean tickLaunching() {
        String name = bot.getScoreboardName();

        logTeleport();

        // phaseTick counts only settled ticks. Unsettled ticks are capped by vSettleMax, so
        // LAUNCHING can last at most vSettleMax + 41 calls.
        if (phaseTick > MAX_LAUNCH_TICKS) {
            TellaRix.LOGGER.debug("[PearlCatch] {} launch timed out — back to fighting", name);
            abort();
            return false;
        }

        /* Stand still for the throws. */
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);

        /* No look interpolation: the throws use exactly the angles set here. */
        BotCommands.stopLookInterpolation(server, name);
        float pitchNow = vPitch;
        // These checks see phaseTick before this tick's increment. The hotbar charge does not
        // depend on them because its pitch is passed to SwapEngine directly.
        if (vPreLaunch && settled && phaseTick <= PRELAUNCH_TICK) {
            pitchNow = PRELAUNCH_PITCH;   // HIGHER pre-launch
        } else if (!Float.isNaN(vWcPitch) && settled && phaseTick >= vWcTick) {
            pitchNow = vWcPitch;          // the charge has its own pitch
        }
        bot.setXRot(pitchNow);
        // Wall yaw and face-target come from separate branches of resolveVariant that exit early,
        // so at most one of them is set.
        if (!Float.isNaN(vWallYaw)) bot.setYRot(vWallYaw);
        if (vFaceTarget && catchTarget != null) bot.setYRot(yawTo(catchTarget));
        bot.setYHeadRot(bot.getYRot());
        bot.setYBodyRot(bot.getYRot());
        // The item is selected while the bot is still settling, so the pearl is already in hand on
        // the first throw tick.
        holdForSequence();

        if (!settled) {
            // Horizontal motion is zeroed every unsettled tick; the vertical part is kept so the
            // bot can land.
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
            double hSpeed = Math.hypot(bot.getDeltaMovement().x, bot.getDeltaMovement().z);
            /* Settled once on the ground and still, or after vSettleMax ticks. */
            if ((bot.onGround() && hSpeed < 0.03) || ++settleTicks >= vSettleMax) {
                settled  = true;
                phaseTick = 0;
            }
            // No throw ever happens on the tick the bot settles.
            return true;
        }
        phaseTick++;

        /* HIGHER: jump and fire the wind charge on the first settled tick. */
        if (vPreLaunch && phaseTick == PRELAUNCH_TICK) {
            SwapEngine.sameTickJumpAndWc(server, bot, windChargeSlot);
            preLaunchFired = true;
            // The early return skips all the other steps on the pre-launch tick.
            return true;
        }

        /* HIGHER: wait until the jump stops rising, then throw the pearl on this tick and
           the charge once its cooldown has passed. */
        if (vWaitForApex && !apexSeen && phaseTick > 1) {
            boolean rising = bot.getDeltaMovement().y > APEX_Y_VELOCITY;
            if (rising) {
                return true;   // wait for the real top
            }
            apexSeen = true;
            vPearlTick = phaseTick;
            vWcTick = Math.max(phaseTick + 1, WC_COOLDOWN_TICKS + 1);
            // Example: the apex is seen at phaseTick 6, giving pearl 6 (this same tick), charge
            // max(7, 12) = 12 and airborne 15. Tick 12 clears the charge cooldown started by the
            // pre-launch on tick 1.
            vAirborne = vWcTick + 3;
        }

        /* Hold horizontal motion until both throws are out. */
        if (!throwsDone()) {
            bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
        }

        if (phaseTick == vPearlTick && !pearlFired) {
            // The check is skipped for wall throws and after a pre-launch, whose own charge
            // started the cooldown the schedule already waits out.
            if (!vNoWc && !preLaunchFired && bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) {
                /* Charge still on cooldown when the pearl is due: give up before the
                   pearl is spent. */
                if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
                abort();   // pearl not thrown yet
                return false;
            }
            // The pearl slot is selected right here so getMainHandItem returns the pearl on this
            // tick.
            InventoryUtils.select(bot.getInventory(), pearlSlot);
            ItemStack pearl = bot.getMainHandItem();
            // The test uses ==, so a throw that does not happen here is not retried; throwsDone
            // stays false, and the launch then ends through the MAX_LAUNCH_TICKS timeout.
            if (pearl.is(Items.ENDER_PEARL)) {
                try {
                    // An exception is swallowed and leaves pearlFired false.
                    bot.gameMode.useItem(bot, bot.level(), pearl, InteractionHand.MAIN_HAND);
                    pearlFired = true;
                } catch (Exception e) { /* silent */ }
            }
        }

        /* Wind charge from its tick on; retried while it doesn't fire. */
        if (phaseTick >= vWcTick && !vNoWc && !wcFired) {
            float wcPitch = Float.isNaN(vWcPitch) ? vPitch : vWcPitch;
            boolean fired = false;
            if (vOffhandWc) {
                ItemStack wc = bot.getOffhandItem();
                if (wc.is(Items.WIND_CHARGE) && ((Entity) bot).level() instanceof ServerLevel level) {
                    try {
                        bot.gameMode.useItem(bot, level, wc, InteractionHand.OFF_HAND);
                        fired = true;
                    } catch (Exception e) { /* silent */ }
                }
            } else {
                fired = SwapEngine.fireWindChargeSelf(bot, windChargeSlot, wcPitch);
            }
            if (fired) {
                wcFired = true;
            } else if (phaseTick < vWcTick + WC_RETRY_TICKS) {
                vAirborne = Math.max(vAirborne, phaseTick + 3);   // not fired: retry, hold the airborne phase back
            } else {
                /* Gave up on the charge: ride the pearl alone. */
                TellaRix.LOGGER.debug("[PearlCatch] {} charge never fired — riding the pearl alone", name);
                vNoWc = true;
                vAirborne = phaseTick;
            }
        }

        /* Both throws out and the airborne tick reached: mace in hand, airborne. */
        if (phaseTick >= vAirborne && throwsDone()) {
            InventoryUtils.select(bot.getInventory(), maceSlot);
            if (vOffhandWc) { OffhandManager.unpark(bot); vOffhandWc = false; }
            enterPhase(Phase.AIRBORNE);
        }
        return true;
    }

    private boolean tickAirborne(LivingEntity target) {
        phaseTick++;
        logTeleport();

        if (target == null || !target.isAlive()) { abort(); return false; }
        // phaseTick restarts at 0 on entering AIRBORNE, so the bot gets at most 100 airborne ticks
        // before aborting.
        if (phaseTick > MAX_AIRBORNE_TICKS) { abort(); return false; }

        /* Mace in hand from here to the smash. */
        InventoryUtils.select(bot.getInventory(), maceSlot);

        /* Face and move toward the target on the way down. */
        faceTarget(target);
        driftToward(target);

        /* Descent: moving down after the first ten ticks. A diagonal run that is already
           back on the ground does not count. */
        boolean falling = bot.getDeltaMovement().y < -0.05 && phaseTick > 10
                && (!diagonal || !bot.onGround());
        if (falling) {
            double hd = horizDist(target);
            if (DPC_DEBUG && diagonal) TellaRix.LOGGER.info("[DPC] {} apex horiz={} above={}",
                bot.getScoreboardName(), String.format("%.1f", hd),
                String.format("%.1f", bot.getY() - target.getY()));
        }
        if (falling) {
            double hd = horizDist(target);
            // Branch order: glide beyond 4.5 blocks if it is enabled and an elytra can be worn;
            // else a spear hand-off beyond 6 blocks; else smash. Example: at 5 blocks with glide
            // off, the bot smashes, since 5 is not beyond 6.
            if (hd > GLIDE_ENTER_HORIZ && EffectiveSettings.of(bot.getScoreboardName()).elytraGlide()
                    && equipElytra()) {
                ElytraFlight.beginGlide(bot);
                enterPhase(Phase.GLIDING);
            } else if (hd > DASH_HANDOFF_HORIZ && !bot.isFallFlying()
                    && EffectiveSettings.of(bot.getScoreboardName()).techniques().spearMacing && hasSpearDashKit()) {
                /* Far off with a spear-dash kit: step out and leave the rest to the spear dash. */
                InventoryUtils.select(bot.getInventory(), maceSlot);
                // The hand-off leaves the mace selected instead of prevSlot, sets the full
                // cooldown, and returns false so the caller's spear dash can take over.
                cooldownLeft = COOLDOWN_TICKS;
                enterPhase(Phase.IDLE);
                return false;
            } else {
                enterPhase(Phase.SMASHING);
            }
        }
        return true;
    }

    private boolean tickGliding(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) {
            unequipElytra();
            abort();
            return false;
        }
        // Each limit ends the glide with the elytra removed first, so the chest piece is worn
        // again before abort.
        if (phaseTick > GLIDE_MAX_TICKS) {
            unequipElytra();
            abort();
            return false;
        }
        /* Landed — give up. */
        if (bot.onGround() && phaseTick > 5) {
            unequipElytra();
            abort();
            return false;
        }

        /* Sustain fall-flight and aim the velocity at the target. */
        ElytraFlight.beginGlide(bot);

        /* Keep the mace selected during the glide. */
        InventoryUtils.select(bot.getInventory(), maceSlot);
        faceTarget(target);

        /* Steer horizontally only: blend the velocity toward the target; the vertical
           component is left alone. */
        Vec3 v = bot.getDeltaMovement();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);

        // Within 0.5 blocks the velocity is left alone, so dx/hd is never computed with a tiny hd.
        if (hd > 0.5) {
            // Example: a horizontal speed of 0.2 is raised to 0.4; for a target due +X, the new vx
            // is 0.6 * vx + 0.16.
            double speed = Math.max(0.4, Math.hypot(v.x, v.z));
            double nx = (dx / hd) * speed;
            double nz = (dz / hd) * speed;
            bot.setDeltaMovement(v.x * 0.6 + nx * 0.4, v.y, v.z * 0.6 + nz * 0.4);
        }

        /* Close enough and above the target: drop the elytra and smash. */
        if (hd <= GLIDE_EXIT_HORIZ && bot.getY() > target.getY() + 2.0) {
            unequipElytra();
            enterPhase(Phase.SMASHING);
        }
        return true;
    }

    private boolean tickSmashing(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > MAX_SMASH_TICKS) { abort(); return false; }

        InventoryUtils.select(bot.getInventory(), maceSlot);
        faceTarget(target);
        /* Chase, don't just face: the target may have moved during the fall. */
        driftToward(target);

        /* Wait until we're in range and have a real fall. */
        double dist = bot.distanceTo(target);
        boolean inRange = dist <= attackRange();
        // A real fall needs more than 1.5 blocks of fall distance and approval from
        // MaceSmashGates.
        boolean hasFall = bot.fallDistance > MIN_FALL_DIST
                && MaceSmashGates.botMayUseSmashFallBonus(bot);
        // Ground contact counts as a landing only after three smash ticks, not on the tick the
        // phase begins.
        boolean landed  = bot.onGround() && phaseTick > 3;

        if (inRange && hasFall) {
            /* No line of sight: keep falling, give up once landed. */
            if (!bot.hasLineOfSight(target)) {
                // Without line of sight the bot keeps falling toward the target, and gives up once
                // it lands.
                if (landed) { abort(); return false; }
                return true;
            }
            bot.setSprinting(true);
            /* stunSlam may take over the smash; HOLD means it is still winding up. */
            EffectiveSettings ssEffs = EffectiveSettings.of(bot.getScoreboardName());
            TechniqueConfig ssCfg = ssEffs.techniques();
            StunSlam.Result ssRes = stunSlam.tick(bot, target,
                findAxeSlot(), maceSlot, ssCfg.stunSlamVariant, ssCfg.stunSlam, ssEffs);
            // HOLD returns at once, skipping the hit and the landing check, so the wind-up can
            // continue.
            if (ssRes == StunSlam.Result.HOLD) { return true; }
            // SMASHED means StunSlam already landed the hit; any other result falls back to a
            // single plain mace hit.
            if (ssRes != StunSlam.Result.SMASHED) {
                // No stunSlam smash → plain mace hit.
                InventoryUtils.select(bot.getInventory(), maceSlot);
                EquipmentSync.syncNow(bot);
                bot.attack(target);
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
            }
            // After any hit the bot restores prevSlot, sets the full cooldown and returns false.
            InventoryUtils.select(bot.getInventory(), prevSlot);
            cooldownLeft = COOLDOWN_TICKS;
            enterPhase(Phase.IDLE);
            return false;
        }
        // In range without enough fall, or out of range, the phase goes on until landing.
        if (landed) { abort(); return false; }
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void enterPhase(Phase p) {
        phase     = p;
        phaseTick = 0;
    }

    private void abort() {
        unequipElytra();
        InventoryUtils.select(bot.getInventory(), prevSlot);
        // Example: COOLDOWN_TICKS 60 gives 30 ticks after an abort.
        cooldownLeft = COOLDOWN_TICKS / 2;   // shorter cooldown on abort
        enterPhase(Phase.IDLE);
    }

    /**
     * Picks the hotbar mace with the highest ItemEvaluator.scoreMace; ties keep the lower slot.
     */
    private int findMaceSlot() {
        Inventory inv = bot.getInventory();
        int     best  = -1;
        double  bestS = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(Items.MACE)) continue;
            double score = ItemEvaluator.scoreMace(s);
            if (score > bestS) { bestS = score; best = i; }
        }
        return best;
    }

    private int findWindChargeSlot() {
        int s = InventoryWatcher.find(bot, Items.WIND_CHARGE);
        // A wind charge outside slots 0-8 is treated as missing.
        return s < 9 ? s : -1;
    }

    private int findPearlSlot() {
        // May return any slot; tickIdle moves a pearl at slot 9 or above into the hotbar.
        return InventoryWatcher.find(bot, Items.ENDER_PEARL);
    }

    private int findAxeSlot() {
        Inventory inv = bot.getInventory();
        /* First hotbar axe, or -1. */
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).is(ItemTags.AXES)) return i;
        return -1;
    }

    private double horizDist(LivingEntity target) {
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /* An elytra that is not about to break. */
    private boolean isUsableElytra(ItemStack s) {
        // Example: with max damage 100, damage 98 is usable and damage 99 is not.
        return s.is(Items.ELYTRA) && s.getDamageValue() < s.getMaxDamage() - 1;
    }

    /** Whether a long diagonal run has a way to close the distance: a spear dash, or an
        elytra that is worn or carried. */
    private boolean canFinishDiagonal() {
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        if (es.techniques().spearMacing && hasSpearDashKit()) return true;
        if (!es.elytraGlide()) return false;
        if (isUsableElytra(bot.getItemBySlot(EquipmentSlot.CHEST))) return true;   // already wearing it
        Inventory inv = bot.getInventory();
        // Slots 0-35 cover the hotbar and the main storage rows.
        for (int i = 0; i < 36; i++) if (isUsableElytra(inv.getItem(i))) return true;
        return false;
    }

    private boolean equipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (isUsableElytra(chest)) return true;               // already worn
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {                        // stowed, not worn: swap with chest
            ItemStack s = inv.getItem(i);
            if (!isUsableElytra(s)) continue;
            ItemStack elytra = s.copy();
            // The chest item, empty or not, takes the elytra's old slot, and chestStashSlot
            // records that slot so unequipElytra can undo the swap.
            inv.setItem(i, chest.copy());                     // chest (any condition) -> its slot
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            chestStashSlot = i;
            return true;
        }
        return false;
    }

    private static boolean isChestPiece(ItemStack s) {
        // Elytra are left out so that unequipElytra never swaps one elytra for another.
        return !s.isEmpty() && !s.is(Items.ELYTRA)
            && ArmorEvaluator.getSlot(s) == EquipmentSlot.CHEST;
    }

    private void unequipElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;                  // no elytra worn
        Inventory inv = bot.getInventory();
        // With no recorded swap the elytra goes to the first empty slot; with no empty slot it
        // stays worn.
        if (chestStashSlot < 0 || chestStashSlot >= 36) {     // no swap happened: move to an empty slot
            for (int i = 0; i < 36; i++)
                if (inv.getItem(i).isEmpty()) {
                    inv.setItem(i, chest.copy());
                    bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    break;
                }
        } else {
            /* Swap a chest piece back in: the stash slot if it still holds one, else any
               slot holding a chest piece, else move the elytra to an empty slot. */
            int from = isChestPiece(inv.getItem(chestStashSlot)) ? chestStashSlot : -1;
            for (int i = 0; from < 0 && i < 36; i++)
                if (isChestPiece(inv.getItem(i))) from = i;
            if (from < 0) {
                for (int i = 0; i < 36; i++)
                    if (inv.getItem(i).isEmpty()) {
                        inv.setItem(i, chest.copy());
                        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                        chestStashSlot = -1;
                        return;
                    }
                // With neither a chest piece nor an empty slot, the elytra stays worn and the
                // stash record is cleared.
                chestStashSlot = -1;                          // no room: keep wearing it
                return;
            }
            ItemStack stashed = inv.getItem(from).copy();
            inv.setItem(from, chest.copy());
            // The chest piece and the elytra trade places, so no item is created or lost.
            bot.setItemSlot(EquipmentSlot.CHEST, stashed);
        }
        chestStashSlot = -1;
    }

    /* Aim yaw and pitch at the target for the dive. */
    private void faceTarget(LivingEntity target) {
        // Aims at the target's feet position measured from the bot's eye; the current yaw and the
        // fall-flying flag are passed along to diveLookAngles.
        float[] look = BotMath.diveLookAngles(
            bot.getYRot(),
            target.getX() - bot.getEyePosition().x,
            target.getY() - bot.getEyeY(),
            target.getZ() - bot.getEyePosition().z,
            bot.isFallFlying());
        float yaw = look[0], pitch = look[1];
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        // Head yaw is set to match the body yaw so the look direction agrees.
        bot.yHeadRot = yaw;
    }

    /* Move toward the target through the normal movement commands; stop within 1.5 blocks. */
    private void driftToward(LivingEntity target) {
        String name = bot.getScoreboardName();
        double dist = bot.distanceTo(target);
        // Beyond 1.5 blocks the bot moves toward the target through BotCommands; within that range
        // it stops.
        if (dist > 1.5) {
            BotCommands.moveToward(server, bot,
                target.getX() - bot.getX(),
                target.getZ() - bot.getZ());
            /* Sprint while more than 3 blocks away. */
            bot.setSprinting(dist > 3.0);
        } else {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }

    // ── Constants ────────────────────────────────────────────────────────────

    private static final double MIN_FALL_DIST = 1.5;
    /**
     * Phase limits in ticks, counted by phaseTick; passing one aborts the run.
     */
    private static final int MAX_AIRBORNE_TICKS = 100;
    private static final int MAX_LAUNCH_TICKS = 40;
    private static final int WC_RETRY_TICKS = 14;
    private static final int MAX_SMASH_TICKS = 40;
    private static final double GLIDE_ENTER_HORIZ = 4.5;
    private static final double GLIDE_EXIT_HORIZ = 3.0;
    /**
     * The glide gets the longest limit, up to 200 ticks.
     */
    private static final int GLIDE_MAX_TICKS = 200;
    /**
     * Full cooldown after a smash or a spear hand-off, half of it after an abort.
     */
    private static final int COOLDOWN_TICKS = 60;
    /** Upper bound on the settle wait before the throws. */
    private static final int SETTLE_MAX = 30;
}
