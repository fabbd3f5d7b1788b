// Stand-in for Minecraft's Relative: which parts of a teleport are relative.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static final Set<Relative> ALL = Set.of(values());
}
