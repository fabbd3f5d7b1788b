/*
 * Tells where a piece of equipment is worn, from the slot its equippable component names.
 */
package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Equippable;

/** Armour slots. */
public final class ArmorEvaluator {
    private ArmorEvaluator() {}

    /** The slot the stack is worn in; MAINHAND for anything that is not worn. */
    public static EquipmentSlot getSlot(ItemStack stack) {
        Equippable e = stack.get(DataComponents.EQUIPPABLE);
        return e == null ? EquipmentSlot.MAINHAND : e.slot();
    }
}
