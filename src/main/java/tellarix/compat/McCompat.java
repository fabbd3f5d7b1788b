/*
 * Calls into the game that differ between Minecraft versions, in one place; on this version each
 * is the plain call.
 */
package tellarix.compat;

import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Version-dependent game calls. */
public final class McCompat {
    private McCompat() {}

    /** Swings the arm. */
    public static void swing(Player player, InteractionHand hand) {
        player.swing(hand);
    }

    /** True on the tick the arm started a swing. */
    public static boolean justSwung(Player player) {
        return player.swinging && player.swingTime == 0;
    }

    /** Whether the block stops movement. */
    public static boolean blocksMotion(BlockState state) {
        return state.blocksMotion();
    }

    /** Ticks left of the entity's hurt invulnerability. */
    public static int invulnerableTime(LivingEntity entity) {
        return entity.invulnerableTime;
    }

    public static Set<String> tags(Entity entity) {
        return entity.getTags();
    }

    /** Drops the stack in front of the player. */
    public static void drop(Player player, ItemStack stack, boolean throwRandomly) {
        player.drop(stack, throwRandomly);
    }
}
