/*
 * Decides whether the smash step may count on the fall bonus; it refuses under Slow Falling, or
 * while DoublePop or SpearMaceSwap reports holding the smash.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * Checks whether the bot may rely on the mace smash fall bonus.
 */
public final class MaceSmashGates
{
    private MaceSmashGates() {}

    /** No smash bonus under Slow Falling or while another technique holds the smash. */
    public static boolean botMayUseSmashFallBonus(ServerPlayer bot)
    {
        return !bot.hasEffect(MobEffects.SLOW_FALLING)
                && !DoublePop.holdsSmash(bot)
                && !SpearMaceSwap.holdsSmash(bot);
    }
}
