// Stand-in for Minecraft's Fluid: a kind of fluid, source or flowing, with its fluid tag.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    final boolean source;
    final TagKey<Fluid> tag;

    public Fluid(boolean source, TagKey<Fluid> tag) { this.source = source; this.tag = tag; }

    public FluidState defaultFluidState() { return new FluidState(this); }
}
