// Stand-in for Minecraft's PositionMoveRotation: where a teleport puts an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
