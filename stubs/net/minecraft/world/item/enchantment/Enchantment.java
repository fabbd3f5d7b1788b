// Stand-in for Minecraft's Enchantment (its effects are applied by the server's combat and item code).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
