// Stand-in for Minecraft's Equippable: the equipment slot the item is worn in.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
}
