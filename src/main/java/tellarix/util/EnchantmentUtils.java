/*
 * Reads a stack's enchantment levels by the enchantment's id path ("breach", "wind_burst").
 */
package tellarix.util;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Enchantment levels by name. */
public final class EnchantmentUtils {
    private EnchantmentUtils() {}

    /** The level of the named enchantment on the stack, 0 if it has none. */
    public static int getEnchantLevel(ItemStack stack, String name) {
        ItemEnchantments enc = stack.getEnchantments();
        for (Holder<Enchantment> h : enc.keySet()) {
            if (h.unwrapKey().map(k -> k.identifier().getPath().equals(name)).orElse(false)) return enc.getLevel(h);
        }
        return 0;
    }

    public static boolean hasEnchantAtLeast(ItemStack stack, String name, int level) {
        return getEnchantLevel(stack, name) >= level;
    }
}
