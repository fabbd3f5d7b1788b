/*
 * Where water can be placed: it evaporates in the Nether.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Water placement rules. */
public final class WaterRules {
    private WaterRules() {}

    /** True where placed water would evaporate. */
    public static boolean evaporates(Level level, BlockPos pos) {
        return level.dimension() == Level.NETHER;
    }
}
