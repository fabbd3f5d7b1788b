/*
 * The global settings every bot reads unless it is on a team: a team starts from a copy of them
 * and then keeps its own values (EffectiveSettings picks the team's). Saved with the teams by
 * SettingsPersistence. SettingsCli reaches the fields by name, so a team's field has the same name.
 */
package tellarix;

import tellarix.settings.TechniqueConfig;

/** Global bot settings. */
public final class BotSettings {
    private BotSettings() {}

    /** How a bot bridges across a gap: plain, crouching at the edge, or the two fast patterns. */
    public enum BridgeMode { NORMAL, NINJA, GOD, MOONWALK }

    /** How quick a bot is to react, and how often it tries a combo. */
    public enum Difficulty {
        EASY(12, 0.4), NORMAL(6, 0.75), HARD(2, 1.0);

        final DifficultyParams params;

        Difficulty(int webEscapeDelayTicks, double comboChance) {
            params = new DifficultyParams(webEscapeDelayTicks, comboChance);
        }
    }

    /** What a difficulty means in ticks and chances. */
    public record DifficultyParams(int webEscapeDelayTicks, double comboChance) {}

    /** The global technique flags (pearlcatch and pearlcatchtype live here too). */
    public static TechniqueConfig techniques = new TechniqueConfig();
    public static double attackRange = 3.0;
    public static boolean elytraGlide = true;
    public static boolean buildUp = true;
    public static double buildUpMinHeight = 3.0;
    public static BridgeMode bridgeMode = BridgeMode.NORMAL;
    public static boolean webEscape = true;
    public static boolean riptideUnderwater = true;
    public static boolean shootGhasts = true;
    public static boolean autoTarget = false;
    public static boolean targetPlayers = true;
    public static boolean targetBots = false;
    public static boolean ignoreCreative = true;
    /** Whether TNT and crystal blasts break blocks. */
    public static boolean doBlockExplosion = true;
    public static Difficulty difficulty = Difficulty.NORMAL;
    /** The team the Totem of Null gathers ("" for the team named null). Global only. */
    public static String nullPortalTeam = "";

    /** Back to the defaults (the plug-in's disable clears its state). */
    public static void reset() {
        techniques = new TechniqueConfig();
        attackRange = 3.0;
        elytraGlide = true;
        buildUp = true;
        buildUpMinHeight = 3.0;
        bridgeMode = BridgeMode.NORMAL;
        webEscape = true;
        riptideUnderwater = true;
        shootGhasts = true;
        autoTarget = false;
        targetPlayers = true;
        targetBots = false;
        ignoreCreative = true;
        doBlockExplosion = true;
        difficulty = Difficulty.NORMAL;
        nullPortalTeam = "";
    }
}
