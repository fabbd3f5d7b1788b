/*
 * Assigns each settings-screen key to one of four tabs and supplies the tab order, a one-line
 * description per tab and a section name. of checks the explicit key sets in the fixed order
 * Combat, Survival, Movement, Server, then asks SettingsCli whether the key is a technique, and
 * sends everything else to Server, so every key lands on exactly one tab.
 */
package tellarix.gui;

import java.util.List;
import java.util.Set;

import tellarix.settings.SettingsCli;

/**
 * Category logic for the settings and techniques screens: maps each setting
 * key to the tab it is shown under.
 */
public final class SettingCategories {
    /**
     * These labels are shown as tab names and are also the case labels in blurb, so changing one
     * changes both.
     */
    public static final String COMBAT = "Combat";
    public static final String SURVIVAL = "Survival";
    public static final String MOVEMENT = "Movement";
    public static final String SERVER = "Server";

    private SettingCategories() {
    }

    /** Tab order. */
    public static final List<String> ORDER = List.of(COMBAT, SURVIVAL, MOVEMENT, SERVER);

    /** Screen section a {@link #ORDER} category is shown under. */
    public static String section(final String category) {
        // The argument is ignored: every category, known or not, yields the same section.
        return "SETTINGS";
    }

    public static String blurb(final String category) {
        // A null category makes this string switch throw NullPointerException; SERVER and any
        // unknown name both take the default text.
        return switch (category) {
            case COMBAT -> "Reach, targeting, weapons, techniques and the chance knobs";
            case SURVIVAL -> "Healing, escapes, shields, armour and loot";
            case MOVEMENT -> "Pathing, bridging, jumping and wandering";
            default -> "Spawning, nametags, voice lines and performance";
        };
    }

    // Explicit membership; keys not listed here fall back to SettingsCli's technique lookup.
    private static final Set<String> COMBAT_KEYS = Set.of(
            "autotarget", "targetplayers", "targetbots", "targetmobs", "revengemode",
            "ignorecreative", "chasespread", "riptideanywhere", "riptidechase", "riptideunderwater",
            "carting", "cartdoctrine", "attackrange", "orbitalstrike",
            "pearlcatch", "pearlcatchtype", "usebows", "strafeincombo",
            "macetotem", "speednojump", "hitweb", "panicweb", "usecobwebs",
            "speardash", "backstab", "stunslam", "stunslamchance", "webdrain", "webdrainchance",
            "jumpresetchance", "counterstunchance", "shieldmacedive", "elytramace", "elytraspear",
            "mace-swap", "spearmaceswap", "breach-swap", "spear-reach-swap", "dash-chain", "spear-macing",
            "diagonalpearlcatch", "pearl-grapple", "dive-bomb", "ground-backstab", "elytra-backstab",
            "stun-slam-style", "spear-stun-slam", "detap-spear-mace", "detap-breach", "spear-double-pop",
            "double-pop");
    /**
     * Set.of rejects duplicates, so repeating a key within one set fails class initialisation; a
     * key placed in two sets goes to whichever set of checks first.
     */
    private static final Set<String> SURVIVAL_KEYS = Set.of(
            "retreat", "retreattohealthreshold", "healing", "usepotions",
            "offhand", "offhandtotemhearts", "enderpearl", "chorusescape", "fireescape", "webescape",
            "waterbucketclutch", "fastshield", "shieldcooldown", "hotbar-shield-tracking", "equiparmor", "enderchestregear",
            "shulkersteal", "shulker-regear", "pickuploot", "shootghasts", "lootpackradius", "kitpotiondosplash");
    private static final Set<String> MOVEMENT_KEYS = Set.of(
            "bunnyhop", "pearlchasing", "vexnav", "gotomining", "buildup",
            "buildupminheight", "placeblocksmoving", "bridgemode", "wander", "spread-out");
    private static final Set<String> SERVER_KEYS = Set.of(
            "advancedspawn", "spawnspertick", "botdontleave", "botleaveondeath", "botspawnmobs", "nametagcolour",
            "tags", "voicelines", "voicelinedistance", "voicelinevolume", "silent",
            "botsimulationdistance", "botadvancements", "botlocatorbar", "lagminimizer", "botping",
            "doblockexplosion", "gamelogs", "stats");

    /** The category a settings-screen row belongs to, by its stable key. */
    public static String of(final String key) {
        // The immutable sets throw NullPointerException on a null lookup, so key must not be null;
        // for example "spread-out" appears only in MOVEMENT_KEYS and returns Movement.
        if (COMBAT_KEYS.contains(key)) {
            return COMBAT;
        }
        if (SURVIVAL_KEYS.contains(key)) {
            return SURVIVAL;
        }
        if (MOVEMENT_KEYS.contains(key)) {
            return MOVEMENT;
        }
        if (SERVER_KEYS.contains(key)) {
            return SERVER;
        }
        // Any key with a technique category belongs to Combat.
        if (SettingsCli.techniqueCategory(key) != null) {
            return COMBAT;
        }
        // Keys found nowhere, such as a new key with no technique category, default to the Server
        // tab.
        return SERVER;
    }
}
