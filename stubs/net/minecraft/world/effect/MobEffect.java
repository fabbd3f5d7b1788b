// Stand-in for Minecraft's MobEffect: one kind of status effect (what it does is the entity's part).
package net.minecraft.world.effect;

public class MobEffect {
}
