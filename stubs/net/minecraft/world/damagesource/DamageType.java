// Stand-in for Minecraft's DamageType: a kind of damage by id ("fall", "player_attack", ...).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
