/*
 * The tier lab: duels of a player against a bot. For now only whether a duel runs, which
 * ExplosionRules reads; the duel itself comes with the tier lab's own work.
 */
package tellarix.tierlab;

import net.minecraft.server.MinecraftServer;

/** The tier lab's state. */
public final class TierLab {
    private TierLab() {}

    /** True while a duel runs. */
    static boolean running;

    /** Whether a tier lab duel runs on this server. */
    public static boolean active(MinecraftServer server) {
        return running;
    }
}
