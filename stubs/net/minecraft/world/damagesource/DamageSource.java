// Stand-in for Minecraft's DamageSource: the kind of damage, the entity that dealt it directly and
// the one responsible.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    /** How much of the target's armour counts (a breach mace lowers it). */
    public float armorEffect = 1f;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageType type() { return type; }

    public String getMsgId() { return type.msgId(); }

    /** Tag membership: is_fall holds fall damage. */
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) {
        return tag.location().getPath().equals("is_fall") && type.msgId().equals("fall");
    }

    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
