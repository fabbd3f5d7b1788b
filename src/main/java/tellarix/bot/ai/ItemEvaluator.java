/*
 * Scores weapons for the bots' choice between stacks of the same kind. A mace is scored for a
 * smash: density adds damage for every block fallen, breach cuts through armour, wind burst
 * launches the bot again for the next dive; a worn mace scores a little lower.
 */
package tellarix.bot.ai;

import net.minecraft.world.item.ItemStack;

import tellarix.util.EnchantmentUtils;

/** Weapon scores. */
public final class ItemEvaluator {
    private ItemEvaluator() {}

    /** A mace's score, at least 0.5; higher is better. */
    public static double scoreMace(ItemStack mace) {
        double score = 1.0
                + 0.5 * EnchantmentUtils.getEnchantLevel(mace, "density")
                + 0.4 * EnchantmentUtils.getEnchantLevel(mace, "breach")
                + 0.3 * EnchantmentUtils.getEnchantLevel(mace, "wind_burst");
        if (mace.isDamageableItem()) score -= 0.5 * mace.getDamageValue() / mace.getMaxDamage();
        return score;
    }
}
