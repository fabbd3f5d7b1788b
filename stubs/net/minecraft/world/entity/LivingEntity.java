// Stand-in for Minecraft's LivingEntity: health, equipment, effects, item use, damage with armour,
// shields and invulnerable ticks, totems and death, and walking, jumping, swimming and gliding.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemActions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each tick runs base ticking, counts down the hurt flash, ticks effects, advances the used item
 * and, unless the entity is removed or riding, runs aiStep: jumping, travel and pushing.
 */
public abstract class LivingEntity extends Entity {
    private float health;
    private float absorption;
    protected final EntityEquipment equipment = new EntityEquipment();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    public DamageSource lastDamageSource;
    public long lastDamageStamp;
    protected float lastHurt;
    public int hurtTime;
    public float yHeadRot;
    /** Movement input: strafe, up, forward. */
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    private boolean fallFlying;
    protected int autoSpinAttackTicks;
    private float autoSpinAttackDmg;
    private final Map<Entity, Integer> stabbed = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }

    public float getMaxHealth() { return getType().maxHealth(); }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }

    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean isDeadOrDying() { return health <= 0; }

    public boolean isBaby() { return false; }

    @Override public boolean isPickable() { return !isRemoved() && !isSpectator(); }

    // equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.set(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Equipment changes reach watching clients; the stand-in has none to tell. */
    public void detectEquipmentUpdates() { }

    public int getArmorValue() {
        int armor = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY})
            armor += getItemBySlot(s).getItem().armor;
        return armor;
    }

    // effects

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    /**
     * Always stores the new instance over any existing one of the same effect and returns true. In
     * the game, a weaker or shorter effect does not override a stronger one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // item use

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public InteractionHand getUsedItemHand() { return usedItemHand; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Lets go of the used item: a drawn bow shoots, a charged trident launches. */
    public void releaseUsingItem() {
        if (!isUsingItem()) return;
        ItemStack stack = useItem;
        int used = getTicksUsingItem();
        stopUsingItem();
        ItemActions.releaseUsing(this, stack, used);
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedItemHand) != useItem) { stopUsingItem(); return; }
        ItemActions.onUseTick(this, useItem, getTicksUsingItem());
        if (--useItemRemaining <= 0 && isUsingItem()) {
            ItemStack stack = useItem;
            stopUsingItem();
            ItemActions.finishUsing(this, stack);
        }
    }

    /** A shield raised long enough to block. */
    public boolean isBlocking() {
        BlocksAttacks blocks = useItem.get(DataComponents.BLOCKS_ATTACKS);
        return blocks != null && getTicksUsingItem() >= blocks.blockDelaySeconds() * 20;
    }

    // damage

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity e) {
        if (e instanceof LivingEntity le) lastHurtMob = le;
        lastHurtMobTimestamp = tickCount;
    }

    public DamageSource getLastDamageSource() { return lastDamageSource; }

    public void playSecondaryHurtSound(DamageSource source) { }

    protected boolean isInvulnerableTo(DamageSource source) { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying() || isRemoved() || isInvulnerableTo(source) || amount <= 0) return false;
        Entity direct = source.getDirectEntity();
        if (direct != null && isBlocking() && facing(direct.position())) {
            if (source.getEntity() instanceof LivingEntity attacker) {
                setLastHurtByMob(attacker);
                if (attacker.getMainHandItem().is(ItemTags.AXES)) {
                    BlocksAttacks blocks = useItem.get(DataComponents.BLOCKS_ATTACKS);
                    blocks.disable(level, this, 5f, useItem);
                }
            }
            return false;
        }
        float dealt;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        if (!source.getMsgId().equals("fall") && !source.getMsgId().equals("out_of_world"))
            dealt *= 1 - Math.min(20, getArmorValue() * source.armorEffect) / 25f;
        float fromAbsorption = Math.min(absorption, dealt);
        absorption -= fromAbsorption;
        health = Math.max(0, health - (dealt - fromAbsorption));
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        if (direct != null && !source.getMsgId().equals("explosion")) {
            Vec3 away = position().subtract(direct.position());
            knockback(0.4, -away.x, -away.z);
        }
        if (health <= 0 && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    private boolean facing(Vec3 from) {
        Vec3 look = calculateViewVector(0, getYRot());
        Vec3 to = from.subtract(position());
        return new Vec3(to.x, 0, to.z).normalize().dot(look) > 0;
    }

    /** Pushed away from the direction (dx, dz) points to. */
    public void knockback(double strength, double dx, double dz) {
        Vec3 d = new Vec3(dx, 0, dz).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - d.x, onGround ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - d.z);
    }

    /**
     * A totem in a hand (main hand first) saves from death, but not from damage that bypasses
     * invulnerability (the void, kill). The resurrect event comes first; the totem used is looked up
     * again after it, as its listeners may move stacks between slots.
     */
    public boolean checkTotemDeathProtection(DamageSource source) {
        if (source.getMsgId().equals("out_of_world") || source.getMsgId().equals("generic_kill")) return false;
        if (!EntityEvents.resurrect(this, totemHand())) return false;
        InteractionHand hand = totemHand();
        if (hand != null) getItemInHand(hand).shrink(1);
        setHealth(1);
        removeAllEffects();
        // Clears effects and sets 8 absorption directly. In the game, the totem also applies
        // Regeneration, Absorption and Fire Resistance effects.
        absorption = 8;
        return true;
    }

    private InteractionHand totemHand() {
        for (InteractionHand hand : InteractionHand.values()) if (!getItemInHand(hand).isEmpty() && getItemInHand(hand).has(DataComponents.DEATH_PROTECTION)) return hand;
        return null;
    }

    /** Dies: a mob is gone; players override. */
    public void die(DamageSource source) {
        // Removes the entity at once. In the game, a dying mob stays for a death animation before
        // it is removed.
        discard();
    }

    @Override
    protected void checkFallDamage(double distance) {
        if (hasEffect(MobEffects.SLOW_FALLING)) return;
        int dmg = (int) Math.ceil(distance - 3);
        if (dmg > 0) hurtServer((ServerLevel) level(), new DamageSource(new DamageType("fall"), null, null), dmg);
    }

    @Override
    protected void onBelowWorld() {
        invulnerableTime = 0;
        // Maximum damage kills outright, and checkTotemDeathProtection refuses this source. In the
        // game, the void deals 4 damage a tick.
        hurtServer((ServerLevel) level(), new DamageSource(new DamageType("out_of_world"), null, null), Float.MAX_VALUE);
    }

    // stabs (spears)

    public boolean wasRecentlyStabbed(Entity e, int cooldown) {
        Integer at = stabbed.get(e);
        return at != null && tickCount - at < cooldown;
    }

    public void rememberStabbedEntity(Entity e) { stabbed.put(e, tickCount); }

    // gliding and spinning

    public boolean isFallFlying() { return fallFlying; }

    public boolean tryToStartFallFlying() {
        if (onGround || isPassenger() || isInWater() || !getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return false;
        fallFlying = true;
        return true;
    }

    public void stopFallFlying() { fallFlying = false; }

    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }

    public void startAutoSpinAttack(int ticks, float damage, ItemStack stack) {
        autoSpinAttackTicks = ticks;
        autoSpinAttackDmg = damage;
    }

    public boolean onClimbable() { return false; }

    /** Nothing solid between the two eyes. */
    public boolean hasLineOfSight(Entity e) {
        if (e.level() != level()) return false;
        Vec3 to = e.getEyePosition();
        // No distance limit here. In the game, nothing beyond 128 blocks counts as in sight.
        return level().clip(new ClipContext(getEyePosition(), to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** The walking speed: 0.1, times 1.3 when sprinting. */
    public float getSpeed() { return 0.1f * (isSprinting() ? 1.3f : 1f); }

    // ticking

    @Override
    public void tick() {
        baseTick();
        if (hurtTime > 0) hurtTime--;
        effects.values().removeIf(e -> !e.tickServer((ServerLevel) level(), this, () -> { }));
        updateUsingItem();
        if (!isRemoved() && !isPassenger()) aiStep();
    }

    /** Jumping, then moving by the input. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isAutoSpinAttack()) tickSpin();
        float strafe = xxa * 0.98f, forward = zza * 0.98f;
        if (isShiftKeyDown()) { strafe *= 0.3f; forward *= 0.3f; }
        if (jumping) {
            if (isInWater()) setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
            else if (onGround && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        } else noJumpDelay = 0;
        travel(new Vec3(strafe, yya, forward));
        pushEntities();
    }

    /** Living entities that overlap push each other apart. */
    private void pushEntities() {
        for (LivingEntity o : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox(), e -> e != this && e.isPickable())) {
            if (o.getVehicle() == this || getVehicle() == o || o.isPassenger()) continue;
            double dx = o.getX() - getX(), dz = o.getZ() - getZ();
            double d = Math.max(Math.abs(dx), Math.abs(dz));
            if (d < 0.01) { dx = (getId() < o.getId() ? 1 : -1) * 0.01; dz = 0; d = 0.01; }
            d = Math.sqrt(d);
            double f = Math.min(1, 1 / d) * 0.05 / d;
            push(-dx * f, 0, -dz * f);
            o.push(dx * f, 0, dz * f);
        }
    }

    /** A jump lifts to 0.42 a tick; it does not slow a faster rise (a wind charge's burst). */
    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(0.42, v.y), v.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
    }

    private void tickSpin() {
        autoSpinAttackTicks--;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.5), x -> x != this && x.isAlive())) {
            e.hurtServer((ServerLevel) level(), new DamageSource(new DamageType("player_attack"), this, this), autoSpinAttackDmg);
            autoSpinAttackTicks = 0;
            setDeltaMovement(getDeltaMovement().scale(-0.2));
            break;
        }
    }

    protected double getGravity() {
        return getDeltaMovement().y <= 0 && hasEffect(MobEffects.SLOW_FALLING) ? 0.01 : 0.08;
    }

    /** Moves by the input, relative to yaw: walking, swimming or gliding. */
    public void travel(Vec3 input) {
        if (hasEffect(MobEffects.SLOW_FALLING) && getDeltaMovement().y <= 0) resetFallDistance();
        if (fallFlying && !getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) fallFlying = false;
        if (fallFlying) { glide(); return; }
        if (isInWater()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.8);
            setDeltaMovement(v.x, v.y - 0.02, v.z);
            return;
        }
        float slip = onGround ? 0.6f * 0.91f : 0.91f;
        float speed = onGround ? getSpeed() * (0.21600002f / (slip * slip * slip)) : (isSprinting() ? 0.026f : 0.02f);
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * slip, (v.y - (isNoGravity() ? 0 : getGravity())) * 0.98, v.z * slip);
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }

    private void glide() {
        Vec3 v = getDeltaMovement();
        Vec3 look = getLookAngle();
        double pitch = Math.toRadians(getXRot());
        double hLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double hv = v.horizontalDistance();
        double lift = Math.cos(pitch);
        lift = lift * lift * Math.min(1, look.length() / 0.4);
        v = v.add(0, 0.08 * (-1 + lift * 0.75), 0);
        if (v.y < 0 && hLook > 0) {
            double d = v.y * -0.1 * lift;
            v = v.add(look.x * d / hLook, d, look.z * d / hLook);
        }
        if (pitch < 0 && hLook > 0) {
            double d = hv * -Math.sin(pitch) * 0.04;
            v = v.add(-look.x * d / hLook, d * 3.2, -look.z * d / hLook);
        }
        if (hLook > 0) v = v.add((look.x / hLook * hv - v.x) * 0.1, 0, (look.z / hLook * hv - v.z) * 0.1);
        setDeltaMovement(v.multiply(0.99, 0.98, 0.99));
        move(MoverType.SELF, getDeltaMovement());
        if (onGround || isInWater()) fallFlying = false;
    }
}
