// Stand-in for Minecraft's MobEffectInstance: an effect on an entity, with the time it has left.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    /** One tick of the effect on its entity: counts down; false once it has run out. */
    public boolean tickServer(ServerLevel level, LivingEntity entity, Runnable onEffectUpdated) { return --duration > 0; }
}
