// Stand-in for Minecraft's CrossbowItem: charged means it holds projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ChargedProjectiles;

/**
 * Unlike Minecraft's CrossbowItem, this class has no use or release overrides; ItemActions does
 * the loading and firing.
 */
public class CrossbowItem extends Item {
    public CrossbowItem(Properties p) { super(p); }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles p = stack.get(DataComponents.CHARGED_PROJECTILES);
        return p != null && !p.isEmpty();
    }
}
