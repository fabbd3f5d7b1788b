// Stand-in for Minecraft's EquipmentSlot: hands, armour, an animal's body and saddle.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE }
