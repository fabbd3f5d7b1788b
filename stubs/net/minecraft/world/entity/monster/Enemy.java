// Stand-in for Minecraft's Enemy: the marker of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy { }
