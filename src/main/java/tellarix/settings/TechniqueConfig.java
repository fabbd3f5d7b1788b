/*
 * Holds the on/off flags and variant choices for every combat technique, persisted as a flat JSON
 * object. The setters keep backstab and stun slam mutually exclusive when either side is turned
 * on. copy clones every field, and writeTo and readFrom map each field to a JSON key. readFrom
 * assigns fields directly rather than through the setters. It applies two key migrations and a
 * defaults-version gate, then calls lockFixed last so the non-configurable techniques end up
 * pinned whatever the file said.
 */
package tellarix.settings;

import com.google.gson.JsonObject;

/**
 * Enable flags and variants for every combat technique; copy() clones it field by field.
 *
 * Backstab and stun slam exclude each other, enforced in the setters:
 *   1. backstab:  [[groundBackstab]] / [[elytraBackstab]] turning on clears [[stunSlam]] / [[spearStunSlam]] / [[elytraStunSlam]]
 *   2. stun slam: [[stunSlam]] / [[spearStunSlam]] / [[elytraStunSlam]] turning on clears [[groundBackstab]] / [[elytraBackstab]]
 */
public final class TechniqueConfig {

    /**
     * Read through an explicit switch in readFrom, not readEnum, so renaming a constant sends
     * stored values of that name to SMART.
     */
    public enum PearlCatchVariant { SMART, STANDARD, HIGHER, INSTANT, ANGLE }

    /**
     * Persisted by name() and read by case-sensitive valueOf, so renaming a constant makes stored
     * values of that name fall back to the current value.
     */
    public enum StunSlamVariant { OPTIMAL, EASY, LEGACY_1TICK }

    /**
     * Always forced to V4_WINDBURST_LOOP by lockFixed, so the stored value never survives a read.
     */
    public enum RocketMaceVariant { V1_CLIMB_DROP, V2_BOOST_TURN_HIT, V3_UNEQUIP_TURN_REEQUIP, V4_WINDBURST_LOOP }

    public enum HitPreference { VERTICAL, HORIZONTAL, AUTO }

    // ── on by default ────────────────────────────────────────────────────────
    public boolean maceSwap = true;
    /**
     * Stored under the capitalised key "SpearMaceSwap"; writeTo and readFrom must keep using that
     * same spelling.
     */
    public boolean spearMaceSwap = true;

    // ── off by default ───────────────────────────────────────────────────────
    public boolean swordWbSwap = false;
    /**
     * Not pinned by lockFixed, unlike swordWbSwap above it.
     */
    public boolean breachSwap = false;
    public boolean spearReachSwap = false;

    // ── windcharge wcmace ─────────────────────────────────────────────────────
    public boolean windchargeMace = true;
    /**
     * wcCrouchBoost, wcFullCooldownDiscipline, wcHitPreference and elytraWcBoost are all re-pinned
     * to these initial values by lockFixed; hotbarShieldTracking is not.
     */
    public boolean wcCrouchBoost = false;
    public boolean wcFullCooldownDiscipline = true;
    public HitPreference wcHitPreference = HitPreference.VERTICAL;
    public boolean hotbarShieldTracking = false;
    public boolean elytraWcBoost = false;

    // ── spear / dash ──────────────────────────────────────────────────────────
    public boolean spearDash = true;
    public boolean dashChain = true;
    public boolean spearMacing = true;

    // ── wc reset ──────────────────────────────────────────────────────────────
    public boolean wcReset = true;
    /**
     * Both wc reset flags are pinned by lockFixed: wcReset to true and wcSelfReset to false.
     */
    public boolean wcSelfReset = false;

    // ── pearl catch ───────────────────────────────────────────────────────────
    public boolean pearlCatch = true;
    /**
     * Unknown stored names resolve to SMART, which is also the initial value.
     */
    public PearlCatchVariant pearlCatchVariant = PearlCatchVariant.SMART;
    /**
     * Pinned to true by lockFixed.
     */
    public boolean pearlCatchGlide = true;
    public boolean pearlGrapple = true;

    public boolean diagonalPearlCatch = true;

    public boolean diveBomb = true;

    // ── elytra combat (backstab / stun slam) ──────────────────────────────────
    public boolean elytraStunSlam = true;

    /**
     * Pinned to false by lockFixed.
     */
    public boolean elytraPreserve = false;

    // ── backstab ─────────────────────────────────────────────────────────────
    public boolean groundBackstab = false;

    /**
     * The initial values satisfy the exclusion: both backstab flags start false while stunSlam and
     * elytraStunSlam start true.
     */
    public boolean elytraBackstab = false;

    // ── stun slam ────────────────────────────────────────────────────────────
    public boolean stunSlam = true;
    /**
     * Persisted by name; an unknown name keeps the current value.
     */
    public StunSlamVariant stunSlamVariant = StunSlamVariant.OPTIMAL;

    public boolean spearStunSlam = false;

    /**
     * Pinned to false by lockFixed.
     */
    public boolean shieldDrain = false;

    /** Invariant (1): enforce backstab/stunslam mutual exclusion when backstab turns on. */
    public void setBackstab(boolean on) {
        // Sets both backstab flags together. Turning off clears nothing on the stun side, so both
        // groups can be off at once. From the defaults, setBackstab(true) leaves groundBackstab
        // and elytraBackstab true and all three stun flags false.
        groundBackstab = on;
        elytraBackstab = on;
        if (on) {
            stunSlam = false;
            spearStunSlam = false;
            elytraStunSlam = false;
        }
    }

    /** Invariant (2): enforce stunslam/backstab mutual exclusion when groundstun turns on. */
    public void setStunSlam(boolean on) {
        // Covers only stunSlam and elytraStunSlam; spearStunSlam changes only through
        // setSpearStunSlam or setBackstab-style calls that clear it.
        stunSlam = on;
        elytraStunSlam = on;
        if (on) {
            groundBackstab = false;
            elytraBackstab = false;
        }
    }

    /** Invariant (1): enforce backstab/stunslam mutual exclusion when ground backstab turns on. */
    public void setGroundBackstab(boolean on) {
        // Unlike setBackstab, only the ground flag changes; elytraBackstab keeps whatever it was.
        groundBackstab = on;
        if (on) {
            stunSlam = false;
            spearStunSlam = false;
            elytraStunSlam = false;
        }
    }

    /** Invariant (1): enforce backstab/stunslam mutual exclusion when elytra backstab turns on. */
    public void setElytraBackstab(boolean on) {
        elytraBackstab = on;
        if (on) {
            stunSlam = false;
            spearStunSlam = false;
            elytraStunSlam = false;
        }
    }

    /** Invariant (2): enforce stunslam/backstab mutual exclusion when spearstunslam turns on. */
    public void setSpearStunSlam(boolean on) {
        spearStunSlam = on;
        if (on) {
            groundBackstab = false;
            elytraBackstab = false;
        }
    }

    /** Invariant (2): enforce stunslam/backstab mutual exclusion when elytrastunslam turns on. */
    public void setElytraStunSlam(boolean on) {
        elytraStunSlam = on;
        if (on) {
            groundBackstab = false;
            elytraBackstab = false;
        }
    }

    /**
     * True if either backstab flag is set.
     */
    public boolean backstabEnabled() { return groundBackstab || elytraBackstab; }
    /**
     * True if any of the three stun slam flags is set.
     */
    public boolean stunSlamEnabled() { return stunSlam || spearStunSlam || elytraStunSlam; }

    // ── detap / double pop ───────────────────────────────────────────────────
    public boolean detapSpearMace = false;
    public boolean detapBreach = false;
    /**
     * Read only when the file carries a current defaults stamp; otherwise the initial true is
     * kept.
     */
    public boolean spearDoublePop = true;
    /**
     * Pinned to false by lockFixed.
     */
    public boolean spearDoublePopOffhand = false;
    public boolean wcCancel = false;


    // ── on by default ─────────────────────────────────────────────────────────
    public boolean doublePop = true;
    /**
     * Pinned to true by lockFixed.
     */
    public boolean rocketMace = true;
    public RocketMaceVariant rocketMaceVariant = RocketMaceVariant.V4_WINDBURST_LOOP;

    /** Defaults stamp written to the JSON. A file whose stamp is missing or older keeps the
     *  code defaults for [[maceSwap]] and [[spearDoublePop]]. */
    private static final int DEFAULTS_VERSION = 2;

    /** Field-wise copy. */
    public TechniqueConfig copy() {
        // Every field must be listed here. A field left out gets its initializer value in the copy
        // instead of this instance's value.
        TechniqueConfig c = new TechniqueConfig();
        c.maceSwap = maceSwap; c.spearMaceSwap = spearMaceSwap; c.swordWbSwap = swordWbSwap;
        c.breachSwap = breachSwap; c.spearReachSwap = spearReachSwap;
        c.windchargeMace = windchargeMace; c.wcCrouchBoost = wcCrouchBoost;
        c.wcFullCooldownDiscipline = wcFullCooldownDiscipline;
        c.wcHitPreference = wcHitPreference; c.hotbarShieldTracking = hotbarShieldTracking;
        c.elytraWcBoost = elytraWcBoost;
        c.spearDash = spearDash; c.dashChain = dashChain; c.spearMacing = spearMacing;
        c.wcReset = wcReset; c.wcSelfReset = wcSelfReset;
        c.pearlCatch = pearlCatch; c.pearlCatchVariant = pearlCatchVariant;
        c.pearlCatchGlide = pearlCatchGlide; c.pearlGrapple = pearlGrapple;
        // Copies the fields exactly as they are; lockFixed is not applied, so unpinned values
        // carry over unchanged.
        c.diagonalPearlCatch = diagonalPearlCatch; c.diveBomb = diveBomb; c.elytraStunSlam = elytraStunSlam; c.elytraPreserve = elytraPreserve; c.groundBackstab = groundBackstab;
        c.elytraBackstab = elytraBackstab; c.stunSlam = stunSlam; c.stunSlamVariant = stunSlamVariant;
        c.spearStunSlam = spearStunSlam; c.shieldDrain = shieldDrain;
        c.detapSpearMace = detapSpearMace; c.detapBreach = detapBreach;
        c.spearDoublePop = spearDoublePop; c.spearDoublePopOffhand = spearDoublePopOffhand;
        c.wcCancel = wcCancel; c.doublePop = doublePop;
        c.rocketMace = rocketMace; c.rocketMaceVariant = rocketMaceVariant;
        return c;
    }

    /**
     * Pins the techniques that are not user-configurable to fixed values; [[elytraStunSlam]]
     * follows [[stunSlam]]. Applied at the end of every read.
     */
    public void lockFixed() {
        // A freshly constructed instance already equals every pinned value below, so this only
        // changes values that were read or set since construction.
        swordWbSwap = false;
        windchargeMace = true;
        wcCrouchBoost = false;
        wcFullCooldownDiscipline = true;
        wcHitPreference = HitPreference.VERTICAL;
        elytraWcBoost = false;
        wcReset = true;
        wcSelfReset = false;
        pearlCatchGlide = true;

        // Example: a file with stunSlam false and elytraStunSlam true ends with both false.
        // Because this mirroring skips the setters, it can leave elytraStunSlam true alongside a
        // backstab flag read from the file.
        elytraStunSlam = stunSlam;

        elytraPreserve = false;

        shieldDrain = false;

        spearDoublePopOffhand = false;

        wcCancel = false;

        rocketMace = true;
        rocketMaceVariant = RocketMaceVariant.V4_WINDBURST_LOOP;
    }

    /** Stamps the defaults version + writes every technique flag by its symbolic name. */
    public void writeTo(JsonObject j) {
        // Written first and always at the current version. readFrom compares it against
        // DEFAULTS_VERSION to decide whether to read the versioned keys.
        j.addProperty("defaults", DEFAULTS_VERSION);
        j.addProperty("maceSwap", maceSwap);
        j.addProperty("SpearMaceSwap", spearMaceSwap);
        j.addProperty("swordWbSwap", swordWbSwap);
        j.addProperty("breachSwap", breachSwap);
        j.addProperty("spearReachSwap", spearReachSwap);
        j.addProperty("windchargeMace", windchargeMace);
        j.addProperty("wcCrouchBoost", wcCrouchBoost);
        j.addProperty("wcFullCooldownDiscipline", wcFullCooldownDiscipline);
        // Enums are written by name(), matching the name-based reads in readFrom.
        j.addProperty("wcHitPreference", wcHitPreference.name());
        j.addProperty("hotbarShieldTracking", hotbarShieldTracking);
        j.addProperty("elytraWcBoost", elytraWcBoost);
        j.addProperty("spearDash", spearDash);
        j.addProperty("dashChain", dashChain);
        j.addProperty("spearMacing", spearMacing);
        j.addProperty("wcReset", wcReset);
        j.addProperty("wcSelfReset", wcSelfReset);
        j.addProperty("pearlCatch", pearlCatch);
        j.addProperty("pearlCatchVariant", pearlCatchVariant.name());
        j.addProperty("pearlCatchGlide", pearlCatchGlide);
        j.addProperty("pearlGrapple", pearlGrapple);
        j.addProperty("diagonalPearlCatch", diagonalPearlCatch);
        j.addProperty("diveBomb", diveBomb);
        j.addProperty("elytraStunSlam", elytraStunSlam);
        j.addProperty("elytraPreserve", elytraPreserve);
        j.addProperty("groundBackstab", groundBackstab);
        j.addProperty("elytraBackstab", elytraBackstab);
        j.addProperty("stunSlam", stunSlam);
        j.addProperty("stunSlamVariant", stunSlamVariant.name());
        j.addProperty("spearStunSlam", spearStunSlam);
        j.addProperty("shieldDrain", shieldDrain);
        j.addProperty("detapSpearMace", detapSpearMace);
        j.addProperty("detapBreach", detapBreach);
        j.addProperty("spearDoublePop", spearDoublePop);
        j.addProperty("spearDoublePopOffhand", spearDoublePopOffhand);
        j.addProperty("wcCancel", wcCancel);
        j.addProperty("doublePop", doublePop);
        j.addProperty("rocketMace", rocketMace);
        j.addProperty("rocketMaceVariant", rocketMaceVariant.name());
    }

    /**
     * Reads every technique flag back; a missing or non-primitive key keeps its current value.
     * Without a current [[DEFAULTS_VERSION]] stamp, [[maceSwap]] and [[spearDoublePop]] are not
     * read and keep their code defaults. [[lockFixed]] is applied last.
     */
    public void readFrom(JsonObject j) {
        // The stamp counts only if the key is present, is a primitive, and is at least
        // DEFAULTS_VERSION. For example, "defaults":2 reads the versioned keys, while "defaults":1
        // skips them.
        boolean current = j.has("defaults")
                && j.get("defaults").isJsonPrimitive() && j.get("defaults").getAsInt() >= DEFAULTS_VERSION;
        // Skipped for older files, so maceSwap keeps its initial true instead of a value stored
        // before the stamp existed.
        if (current) maceSwap = readBoolean(j, "maceSwap", maceSwap);
        // The capitalised key must match the one writeTo uses, or the stored value is ignored.
        spearMaceSwap = readBoolean(j, "SpearMaceSwap", spearMaceSwap);
        swordWbSwap = readBoolean(j, "swordWbSwap", swordWbSwap);
        breachSwap = readBoolean(j, "breachSwap", breachSwap);
        spearReachSwap = readBoolean(j, "spearReachSwap", spearReachSwap);
        windchargeMace = readBoolean(j, "windchargeMace", windchargeMace);
        wcCrouchBoost = readBoolean(j, "wcCrouchBoost", wcCrouchBoost);
        wcFullCooldownDiscipline = readBoolean(j, "wcFullCooldownDiscipline", wcFullCooldownDiscipline);
        wcHitPreference = readEnum(j, "wcHitPreference", HitPreference.class, wcHitPreference);
        hotbarShieldTracking = readBoolean(j, "hotbarShieldTracking", hotbarShieldTracking);
        elytraWcBoost = readBoolean(j, "elytraWcBoost", elytraWcBoost);
        spearDash = readBoolean(j, "spearDash", spearDash);
        dashChain = readBoolean(j, "dashChain", dashChain);
        spearMacing = readBoolean(j, "spearMacing", spearMacing);
        wcReset = readBoolean(j, "wcReset", wcReset);
        wcSelfReset = readBoolean(j, "wcSelfReset", wcSelfReset);
        pearlCatch = readBoolean(j, "pearlCatch", pearlCatch);
        // Read by hand so the legacy name can be mapped. "SMART" itself also lands in the default
        // branch.
        if (j.has("pearlCatchVariant")) {
            String v = j.get("pearlCatchVariant").getAsString();
            // The old name WINDCHARGE maps to HIGHER; anything unknown falls back to SMART.
            pearlCatchVariant = switch (v) {
                case "STANDARD" -> PearlCatchVariant.STANDARD;
                case "HIGHER", "WINDCHARGE" -> PearlCatchVariant.HIGHER;
                case "INSTANT" -> PearlCatchVariant.INSTANT;
                case "ANGLE" -> PearlCatchVariant.ANGLE;
                default -> PearlCatchVariant.SMART;
            };
        }
        pearlCatchGlide = readBoolean(j, "pearlCatchGlide", pearlCatchGlide);
        pearlGrapple = readBoolean(j, "pearlGrapple", pearlGrapple);
        diagonalPearlCatch = readBoolean(j, "diagonalPearlCatch", diagonalPearlCatch);
        diveBomb = readBoolean(j, "diveBomb", diveBomb);
        // This value is overwritten by lockFixed, which mirrors stunSlam into elytraStunSlam.
        elytraStunSlam = readBoolean(j, "elytraStunSlam", elytraStunSlam);
        elytraPreserve = readBoolean(j, "elytraPreserve", elytraPreserve);
        // Direct assignment bypasses the setters, so loaded values are not re-checked against the
        // backstab/stun exclusion.
        groundBackstab = readBoolean(j, "groundBackstab", groundBackstab);
        elytraBackstab = readBoolean(j, "elytraBackstab", elytraBackstab);
        stunSlam = readBoolean(j, "stunSlam", stunSlam);
        stunSlamVariant = readEnum(j, "stunSlamVariant", StunSlamVariant.class, stunSlamVariant);
        spearStunSlam = readBoolean(j, "spearStunSlam", spearStunSlam);
        shieldDrain = readBoolean(j, "shieldDrain", shieldDrain);
        detapSpearMace = readBoolean(j, "detapSpearMace", detapSpearMace);
        detapBreach = readBoolean(j, "detapBreach", detapBreach);
        if (current) spearDoublePop = readBoolean(j, "spearDoublePop", spearDoublePop);
        spearDoublePopOffhand = readBoolean(j, "spearDoublePopOffhand", spearDoublePopOffhand);
        wcCancel = readBoolean(j, "wcCancel", wcCancel);
        // Plain key migration (never versioned).
        doublePop = readBoolean(j, "doublePop", readBoolean(j, "doublePot", doublePop));
        rocketMace = readBoolean(j, "rocketMace", rocketMace);
        rocketMaceVariant = readEnum(j, "rocketMaceVariant", RocketMaceVariant.class, rocketMaceVariant);
        // Must run last so the pinned values override anything read above.
        lockFixed();
    }

    private static boolean readBoolean(JsonObject j, String key, boolean current) {
        // Non-primitive values such as objects, arrays or JSON null keep the current value. A
        // non-boolean primitive is parsed from its string form by Gson, so "true" reads as true
        // and 1 reads as false.
        return j.has(key) && j.get(key).isJsonPrimitive() ? j.get(key).getAsBoolean() : current;
    }

    // checked-before-cast: the same must-not-crash contract as the readers above
    private static <E extends Enum<E>> E readEnum(JsonObject j, String key, Class<E> type, E current) {
        // Same guard as readBoolean: a missing or non-primitive value leaves the current value in
        // place.
        if (!j.has(key) || !j.get(key).isJsonPrimitive()) return current;
        // valueOf is case-sensitive and exact, so "optimal" or a removed constant name throws and
        // falls back to the current value.
        try { return Enum.valueOf(type, j.get(key).getAsString()); }
        catch (IllegalArgumentException e) { return current; }
    }
}
