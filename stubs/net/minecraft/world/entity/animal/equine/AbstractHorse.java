// Stand-in for Minecraft's AbstractHorse: a rideable animal that can be tamed; saddle in the SADDLE
// slot, armour in BODY.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob {
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }
}
