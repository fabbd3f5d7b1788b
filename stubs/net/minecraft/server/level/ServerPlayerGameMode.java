// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, item use, use on a block,
// and breaking blocks. What each item does is in ItemActions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemActions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public boolean changeGameModeForPlayer(GameType type) {
        gameType = type;
        player.getAbilities().instabuild = type == GameType.CREATIVE;
        player.getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        return true;
    }

    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    /** Uses the item in the air (the interact event first). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        if (!ItemActions.interactEvent(player, stack, hand, null)) return InteractionResult.FAIL;
        return ItemActions.use(player, stack, hand);
    }

    /** Uses the item on a block (the interact event first): a block's own action unless sneaking, else the item. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        if (!ItemActions.interactEvent(player, stack, hand, hit)) return InteractionResult.FAIL;
        return ItemActions.useOn(player, stack, hand, hit);
    }

    /** Breaks the block, dropping it (nothing drops in creative). */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(player.level(), pos) < 0) return false;
        return player.level().destroyBlock(pos, !isCreative(), player);
    }
}
