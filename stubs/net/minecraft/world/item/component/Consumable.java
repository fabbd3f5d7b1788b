// Stand-in for Minecraft's Consumable: the item is eaten or drunk over consumeSeconds.
package net.minecraft.world.item.component;

public record Consumable(float consumeSeconds) {
}
