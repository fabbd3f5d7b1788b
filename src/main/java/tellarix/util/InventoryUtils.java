/*
 * Hotbar helpers that select a slot with a range check, bring an item from the main inventory into
 * the hotbar by swapping, and decide which stacks must not be displaced. `moveToHotbarSafe` uses
 * `isProtected` to choose which hotbar slot to swap with.
 */
package tellarix.util;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InventoryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix/InventoryUtils");

    private InventoryUtils() {}

    public static int selected(Inventory inv) {
        return inv.getSelectedSlot();
    }

    public static void select(Inventory inv, int slot) {
        // Valid hotbar indices are 0 through 8, and anything else is logged and ignored.
        if (slot < 0 || slot > 8) {
            // Log the caller so an out-of-range select is debuggable instead of a silent no-op.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller.
            String caller = trace.length > 2 ? trace[2].toString() : "?";
            VexLog.detail(LOGGER, "ignored out-of-range hotbar select {} from {}", slot, caller);
            return;
        }

        inv.setSelectedSlot(slot);
    }

    public static int moveToHotbarSafe(Inventory inv, int sourceSlot) {
        // Hotbar slots 0 through 8 are already selectable and are returned as is.
        if (sourceSlot < 9) {
            return sourceSlot;
        }

        int dest = -1;
        // Takes the lowest empty hotbar slot first.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) {
                dest = i;
                break;
            }
        }

        if (dest < 0) {
            // No empty slot. Prefer overwriting something unprotected; fall back to slot 8.
            for (int i = 8; i >= 0; i--) {
                if (!isProtected(inv.getItem(i))) {
                    dest = i;
                    break;
                }
            }
        }

        if (dest < 0) {
            // When all nine hotbar items are protected, slot 8 is used anyway.
            dest = 8;
        }

        // Both stacks are copied before either slot is set, so the displaced item moves into the
        // source slot instead of being lost.
        ItemStack moving = inv.getItem(sourceSlot).copy();
        ItemStack displaced = inv.getItem(dest).copy();
        inv.setItem(dest, moving);
        inv.setItem(sourceSlot, displaced);
        return dest;
    }

    // Items that should never be auto-overwritten: mace, swords, axes, bow, crossbow, spears,
    // tridents with Riptide 3+, elytra, wind charges, and anything with Lunge 3+.
    public static boolean isProtected(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        } else if (stack.is(Items.MACE)) {
            return true;
        } else if (stack.is(ItemTags.SWORDS)) {
            return true;
        } else if (stack.is(ItemTags.AXES)) {
            return true;
        } else if (stack.is(Items.BOW)) {
            return true;
        } else if (stack.is(Items.CROSSBOW)) {
            return true;
        } else if (stack.is(ItemTags.SPEARS)) {
            return true;
        } else if (stack.is(Items.TRIDENT)) {
            // A trident below Riptide 3 falls through to the Lunge check.
            if (EnchantmentUtils.hasEnchantAtLeast(stack, "riptide", 3)) {
                return true;
            }
        } else if (stack.is(Items.ELYTRA)) {
            return true;
        } else if (stack.is(Items.WIND_CHARGE)) {
            return true;
        }

        // Items not listed above, and tridents below Riptide 3, are protected only with Lunge at
        // level 3 or higher.
        return EnchantmentUtils.hasEnchantAtLeast(stack, "lunge", 3);
    }
}
