// Stand-in for Paper's EquipmentSlot: only the two hands are used.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
