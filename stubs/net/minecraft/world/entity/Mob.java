// Stand-in for Minecraft's Mob: a living entity with the NoAI flag, a target and persistence. It
// has no AI of its own here: NoAI or not, it moves only by its velocity (falling, drifting).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    /** Mobs never despawn in the stand-in. */
    public void setPersistenceRequired() { }

    @Override public boolean isPickable() { return !isRemoved(); }
}
