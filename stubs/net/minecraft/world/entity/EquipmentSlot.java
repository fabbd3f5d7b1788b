// Stand-in for Minecraft's EquipmentSlot: hands, armour, an animal's body and saddle.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE;

    /** A player's armour slots: feet, legs, chest, head. */
    public boolean isArmor() { return this == FEET || this == LEGS || this == CHEST || this == HEAD; }
}
