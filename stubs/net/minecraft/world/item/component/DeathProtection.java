// Stand-in for Minecraft's DeathProtection: the item saves its holder from death (a totem).
package net.minecraft.world.item.component;

public record DeathProtection() {
    public static final DeathProtection TOTEM_OF_UNDYING = new DeathProtection();
}
