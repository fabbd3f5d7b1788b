/*
 * Brings what a bot holds up to date at once. The game reads the held weapon's attributes (attack
 * damage and speed) only when it detects equipment changes at the start of the player's tick, so
 * a hit right after a slot change still carries the old weapon's attributes; syncNow runs that
 * detection now.
 */
package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.platform.Internals;

/** Equipment updates on demand. */
public final class EquipmentSync {
    private EquipmentSync() {}

    /** Makes the held item's attributes the ones the next hit uses. */
    public static void syncNow(ServerPlayer bot) {
        Internals.get().detectEquipmentUpdates(bot);
    }
}
