// Stand-in for Minecraft's SoundEvents: the sounds the plug-in names.
package net.minecraft.sounds;

/**
 * Only the sounds named here exist; the game's class declares every sound.
 */
public final class SoundEvents {
    private SoundEvents() { }

    public static final SoundEvent BUCKET_EMPTY = new SoundEvent("item.bucket.empty");
    public static final SoundEvent TNT_PRIMED = new SoundEvent("entity.tnt.primed");
    public static final SoundEvent CHEST_OPEN = new SoundEvent("block.chest.open");
    public static final SoundEvent CHEST_CLOSE = new SoundEvent("block.chest.close");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = new SoundEvent("entity.player.attack.sweep");
    public static final SoundEvent ENDER_EYE_DEATH = new SoundEvent("entity.ender_eye.death");
    public static final SoundEvent ENDER_PEARL_THROW = new SoundEvent("entity.ender_pearl.throw");
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("entity.enderman.teleport");
}
