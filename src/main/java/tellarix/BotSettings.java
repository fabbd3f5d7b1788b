/*
 * The global settings every bot reads unless its team sets its own value. Saved with the teams by
 * SettingsPersistence.
 */
package tellarix;

import tellarix.settings.TechniqueConfig;

/** Global bot settings. */
public final class BotSettings {
    private BotSettings() {}

    /** The global technique flags; a team starts from a copy of them. */
    public static TechniqueConfig techniques = new TechniqueConfig();
    /** Whether TNT and crystal blasts break blocks. */
    public static boolean doBlockExplosion = true;
    /** Whether bots leave players in creative alone. */
    public static boolean ignoreCreative = true;
}
