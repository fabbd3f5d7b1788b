/*
 * A bot's combat power for splitting a team between targets: health and absorption, armour, the
 * best weapon it carries and the totems it holds, each brought to about one point at full strength.
 */
package tellarix.team;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Combat power. */
public final class BotCombatScoring {
    private BotCombatScoring() {}

    public static double score(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        float weapon = 1;
        int totems = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            weapon = Math.max(weapon, s.getItem().attackDamage);
            if (s.is(Items.TOTEM_OF_UNDYING)) totems += s.getCount();
        }
        return (bot.getHealth() + bot.getAbsorptionAmount()) / 20.0 + bot.getArmorValue() / 20.0 + weapon / 8.0 + Math.min(totems, 4) * 0.25;
    }
}
