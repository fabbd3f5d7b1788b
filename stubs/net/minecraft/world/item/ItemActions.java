// Stand-in only (the game keeps these in its Item subclasses): what using each item does, on its
// own or on a block, while held in use, and when let go.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ItemActions {
    private ItemActions() { }

    /** The interact event: listeners may cancel a use (return false). */
    public interface InteractListener {
        boolean allow(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit);
    }

    public static InteractListener interact = (p, s, h, hit) -> true;

    public static boolean interactEvent(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return interact.allow(p, stack, hand, hit);
    }

    /** Using the item in the air. */
    public static InteractionResult use(ServerPlayer p, ItemStack stack, InteractionHand hand) {
        if (stack.getUseDuration(p) > 0) {
            p.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Using the item on a block: block items place against the face hit. */
    public static InteractionResult useOn(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        if (stack.getItem() instanceof BlockItem bi) {
            BlockPos at = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
            BlockState old = level.getBlockState(at);
            if (!old.canBeReplaced() || !level.getEntities(null, new net.minecraft.world.phys.AABB(at), e -> e instanceof LivingEntity && !e.isSpectator()).isEmpty()) return InteractionResult.FAIL;
            level.setBlock(at, bi.getBlock().defaultBlockState(), 3);
            if (!p.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return use(p, stack, hand);
    }

    /** Each tick the item is held in use. */
    public static void onUseTick(LivingEntity user, ItemStack stack, int ticksUsed) { }

    /** The use ran its full time (food, potions). */
    public static void finishUsing(LivingEntity user, ItemStack stack) { }

    /** Let go after {@code ticksUsed} ticks. */
    public static void releaseUsing(LivingEntity user, ItemStack stack, int ticksUsed) { }
}
