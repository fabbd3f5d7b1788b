/*
 * Parks a hotbar stack in a bot's offhand for a short while, so it can be used with no slot swap
 * in between (the pearl catch's INSTANT variant throws its wind charge from there). The offhand's
 * own stack (a totem, say) waits in the hotbar slot; unpark swaps the two back. A park outlives
 * its ticks only until the bot's next park, which undoes it first.
 */
package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Offhand parking. */
public final class OffhandManager {
    private OffhandManager() {}

    /** A parked hotbar slot and the game time its park runs out. */
    private record Parked(int slot, long until) {}

    private static final Map<UUID, Parked> PARKED = new ConcurrentHashMap<>();

    /**
     * Swaps the hotbar slot's stack into the offhand for {@code ticks} ticks; false if the slot is
     * empty or outside the hotbar, or the bot has a park still running.
     */
    public static boolean park(ServerPlayer bot, int slot, int ticks) {
        Parked old = PARKED.get(bot.getUUID());
        long now = bot.level().getGameTime();
        if (old != null && now < old.until()) return false;
        unpark(bot);
        if (slot < 0 || slot > 8 || bot.getInventory().getItem(slot).isEmpty()) return false;
        swap(bot, slot);
        PARKED.put(bot.getUUID(), new Parked(slot, now + ticks));
        return true;
    }

    /** Swaps the parked stack (or what is left of it) back with the offhand's; nothing if none is parked. */
    public static void unpark(ServerPlayer bot) {
        Parked p = PARKED.remove(bot.getUUID());
        if (p != null) swap(bot, p.slot());
    }

    private static void swap(ServerPlayer bot, int slot) {
        Inventory inv = bot.getInventory();
        ItemStack off = bot.getOffhandItem().copy();
        bot.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, inv.getItem(slot).copy());
        inv.setItem(slot, off);
    }
}
