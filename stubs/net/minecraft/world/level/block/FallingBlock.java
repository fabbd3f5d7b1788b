// Stand-in for Minecraft's FallingBlock: sand and gravel (they do not fall in the stand-in).
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;

public class FallingBlock extends Block {
    @SafeVarargs
    public FallingBlock(int flags, float destroyTime, TagKey<Block>... tags) { super(flags, destroyTime, tags); }
}
