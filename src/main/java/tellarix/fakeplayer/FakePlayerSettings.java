/*
 * Fixed flags and tick counts for tellarix's fake players; every value is a static final constant,
 * so none can change at runtime.
 */
package tellarix.fakeplayer;

/**
 * Fixed behavior constants for tellarix's fake players.
 */
public final class FakePlayerSettings {

    private FakePlayerSettings() { }

    public static final boolean allowSpawningOfflinePlayers = true;
    public static final boolean allowListingBotPlayers = true;
    public static final int botPingToTicks = 25;
    public static final boolean botLagAttacks = false;
    public static final boolean botLagUses = false;
    public static final int shieldDelayTicks = 5;
}
