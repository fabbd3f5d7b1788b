/*
 * Finds items in a bot's inventory: the hotbar first (slots 0-8), then the main rows (9-35), so a
 * slot below 9 means the item can be selected at once.
 */
package tellarix.bot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

/** Inventory look-ups. */
public final class InventoryWatcher {
    private InventoryWatcher() {}

    /** The first slot (0-35) holding the item, or -1. */
    public static int find(ServerPlayer bot, Item item) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }
}
