/*
 * The stun slam, the finish of a mace dive onto a target that raises a shield: an axe hit first
 * disables the shield, then the mace lands its smash. The dive controllers (MaceController,
 * PearlCatchController) call tick on each smash tick once the bot is in reach with a real fall.
 * The variant spaces the two hits: OPTIMAL puts the mace on the next tick, EASY a few ticks later,
 * LEGACY_1TICK both in the same tick. Each controller keeps its own instance, which holds the
 * pending mace hit between ticks.
 */
package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;

/** Axe, then mace, through a shield. */
public final class StunSlam {
    /**
     * NONE: no stun slam now, the caller hits as usual; HOLD: the axe hit is in and the mace waits,
     * so the caller keeps its smash phase; SMASHED: the mace hit is done.
     */
    public enum Result { NONE, HOLD, SMASHED }

    /** Ticks from the axe to the mace in the EASY variant. */
    private static final int EASY_GAP = 3;
    /** A mace hit still pending this many ticks past its time is dropped (the dive ended). */
    private static final int STALE = 5;

    /** Game time the mace hit is due, or -1 with none pending. */
    private long maceDue = -1;

    public Result tick(ServerPlayer bot, LivingEntity target, int axeSlot, int maceSlot,
                       TechniqueConfig.StunSlamVariant variant, boolean enabled, EffectiveSettings effs) {
        long now = bot.level().getGameTime();
        if (maceDue >= 0 && now > maceDue + STALE) maceDue = -1;
        if (!enabled || maceSlot < 0) {
            maceDue = -1;
            return Result.NONE;
        }
        if (maceDue < 0) {
            if (axeSlot < 0 || !target.isBlocking()) return Result.NONE;
            // The axe in hand when the blocked hit lands is what disables the shield.
            SwapEngine.syncedAttack(bot, axeSlot, target);
            if (variant != TechniqueConfig.StunSlamVariant.LEGACY_1TICK) {
                maceDue = now + (variant == TechniqueConfig.StunSlamVariant.EASY ? EASY_GAP : 1);
                return Result.HOLD;
            }
        } else if (now < maceDue || bot.distanceTo(target) > effs.attackRange()) {
            return Result.HOLD;
        }
        maceDue = -1;
        SwapEngine.syncedAttack(bot, maceSlot, target);
        return Result.SMASHED;
    }
}
