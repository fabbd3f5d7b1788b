// Stand-in for Minecraft's FluidState: a fluid and its amount (8 for a source, 1-8 flowing, 0 empty).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public Fluid getType() { return type; }

    public int getAmount() { return amount; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return type.source; }

    public boolean is(TagKey<Fluid> tag) { return tag.equals(type.tag); }
}
