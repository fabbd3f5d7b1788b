// Stand-in for Minecraft's Fluids: no fluid, water and lava (source and flowing).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() { }

    public static final Fluid EMPTY = new Fluid(false, null);
    public static final Fluid WATER = new Fluid(true, FluidTags.WATER);
    public static final Fluid FLOWING_WATER = new Fluid(false, FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(true, null);
    public static final Fluid FLOWING_LAVA = new Fluid(false, null);
}
