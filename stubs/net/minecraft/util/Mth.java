// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
}
