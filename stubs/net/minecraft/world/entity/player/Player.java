// Stand-in for Minecraft's Player: a living entity with a game profile, an inventory whose selected
// slot is the main hand, item cooldowns, and the melee attack (Paper's damage event first) with its
// charge, crits and mace smash.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this, equipment);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The cast fishing bobber, while it is out. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final Menu containerMenu = new Menu();
    protected int attackStrengthTicker;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;
    public int swingTime;
    public boolean swinging;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }

    /** Used by the Internals implementation's setGameProfile. */
    public void setGameProfile(GameProfile profile) { gameProfile = profile; }

    public String getScoreboardName() { return gameProfile.name(); }

    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    public abstract void sendSystemMessage(Component message);

    public Inventory getInventory() { return inventory; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    /**
     * Minecraft decides creative by game mode, but this stub reads the instabuild ability.
     */
    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        // Only out_of_world damage gets past invulnerability here, while in Minecraft any damage
        // type tagged to bypass invulnerability does.
        return abilities.invulnerable && !source.getMsgId().equals("out_of_world");
    }

    /** A player's portal cooldown is 10 ticks. */
    @Override public void setPortalCooldown() { portalCooldown = 10; }

    /** Throws the stack out in front of the player (or in a random direction). */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // Minecraft gives a dropped stack a 40-tick pickup delay and records the thrower, but this
        // stub sets neither.
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setDeltaMovement(throwRandomly ? new net.minecraft.world.phys.Vec3(Math.random() * 0.4 - 0.2, 0.2, Math.random() * 0.4 - 0.2) : getLookAngle().scale(0.3));
        level().addFreshEntity(e);
        return e;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    /** The held weapon's damage and speed, as the attributes hold them until the next update. */
    private float attackDamage = 1, attackSpeed = 4;

    @Override
    public void detectEquipmentUpdates() {
        attackDamage = getMainHandItem().getItem().attackDamage;
        attackSpeed = getMainHandItem().getItem().attackSpeed;
    }

    @Override
    public void tick() {
        detectEquipmentUpdates();
        super.tick();
        cooldowns.tick();
        attackStrengthTicker++;
        if (swinging && ++swingTime >= 6) swinging = false;
        ItemStack held = getMainHandItem();
        if (held.getItem() != lastItemInMainHand.getItem()) resetAttackStrengthTicker();
        lastItemInMainHand = held;
    }

    public float getCurrentItemAttackStrengthDelay() { return 20f / attackSpeed; }

    public float getAttackStrengthScale(float partial) {
        return Math.max(0, Math.min(1, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** The level of an enchantment on a stack. */
    public static int enchantLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        Holder<Enchantment> h = Enchantments.LOOKUP.get(key).orElse(null);
        return h == null ? 0 : stack.getEnchantments().getLevel(h);
    }

    /** A melee hit with the held item: its damage scaled by the charge, crits, the mace's fall bonus. */
    public void attack(Entity target) {
        if (!target.isAttackable() || target == this) return;
        ItemStack weapon = getMainHandItem();
        float scale = getAttackStrengthScale(0.5f);
        float damage = attackDamage * (0.2f + scale * scale * 0.8f);
        int sharpness = enchantLevel(weapon, Enchantments.SHARPNESS);
        if (sharpness > 0) damage += (0.5f * sharpness + 0.5f) * scale;
        // Unlike Minecraft, a crit here ignores climbing, blindness and whether the target is
        // living.
        boolean crit = scale > 0.9f && fallDistance > 0 && !onGround && !isInWater() && !isPassenger() && !isSprinting();
        if (crit) damage *= 1.5f;
        boolean smash = weapon.is(Items.MACE) && fallDistance > 1.5 && !isFallFlying();
        DamageSource source = new DamageSource(new DamageType("player_attack"), this, this);
        if (smash) {
            double d = fallDistance;
            damage += (float) (Math.min(d, 3) * 4 + Math.max(0, Math.min(d - 3, 5)) * 2 + Math.max(0, d - 8));
            damage += (float) (0.5 * enchantLevel(weapon, Enchantments.DENSITY) * d);
        }
        if (weapon.is(Items.MACE)) source.armorEffect = Math.max(0, 1 - 0.15f * enchantLevel(weapon, Enchantments.BREACH));
        boolean knock = isSprinting() && scale > 0.9f;
        resetAttackStrengthTicker();
        swing(InteractionHand.MAIN_HAND);
        org.bukkit.event.entity.EntityDamageByEntityEvent hitEvent = new org.bukkit.event.entity.EntityDamageByEntityEvent(getBukkitEntity(), target.getBukkitEntity());
        org.bukkit.Server.get().getPluginManager().callEvent(hitEvent);
        if (hitEvent.isCancelled() || !target.hurtServer((ServerLevel) level(), source, damage)) return;
        setLastHurtMob(target);
        // Minecraft also adds the Knockback enchantment and slows the attacker's own horizontal
        // motion to 0.6, but this stub does neither.
        if (knock && target instanceof LivingEntity le) {
            double yaw = Math.toRadians(getYRot());
            le.knockback(0.5, Math.sin(yaw), -Math.cos(yaw));
            setSprinting(false);
        }
        // Minecraft's smash also knocks back entities near the target, and Wind Burst launches the
        // player with a wind burst explosion, while here only the vertical speed is set.
        if (smash) {
            resetFallDistance();
            int windBurst = enchantLevel(weapon, Enchantments.WIND_BURST);
            if (windBurst > 0) setDeltaMovement(getDeltaMovement().x, 0.6 + 0.3 * windBurst, getDeltaMovement().z);
            else setDeltaMovement(getDeltaMovement().x, 0.01, getDeltaMovement().z);
        }
        if (weapon.isDamageableItem()) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
    }

    /** What the player may do: creative building, taking no damage. */
    public static class Abilities {
        public boolean instabuild;
        public boolean invulnerable;
    }

    /** Hunger: always full in the stand-in. */
    public static class FoodData {
        public int getFoodLevel() { return 20; }
    }

    /** The open container; the stand-in has no screens, so nothing is ever carried on the cursor. */
    public static class Menu {
        public ItemStack getCarried() { return ItemStack.EMPTY; }
    }
}
