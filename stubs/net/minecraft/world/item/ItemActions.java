// Stand-in only (the game keeps these in its Item subclasses): what using each item does, on its
// own or on a block, while held in use, and when let go.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.WindCharge;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Portals;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ItemActions {
    private ItemActions() { }

    /** Paper's interact event for a right click in the air (hit null) or on a block; false if a listener cancelled it. */
    public static boolean interactEvent(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        org.bukkit.event.player.PlayerInteractEvent e = new org.bukkit.event.player.PlayerInteractEvent(p.getBukkitEntity(),
                hit == null ? org.bukkit.event.block.Action.RIGHT_CLICK_AIR : org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK,
                hand == InteractionHand.MAIN_HAND ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
        org.bukkit.Server.get().getPluginManager().callEvent(e);
        return !e.isCancelled();
    }

    /** Using the item in the air. */
    public static InteractionResult use(ServerPlayer p, ItemStack stack, InteractionHand hand) {
        if (stack.is(Items.ENDER_PEARL)) return throwItem(p, stack, new ThrownEnderpearl(EntityType.ENDER_PEARL, p.level()), 20);
        if (stack.is(Items.WIND_CHARGE)) return throwItem(p, stack, new WindCharge(EntityType.WIND_CHARGE, p.level()), 10);
        if (stack.is(Items.BOW)) return useBow(p, hand);
        if (stack.is(Items.CROSSBOW)) return useCrossbow(p, stack, hand);
        if (stack.is(Items.FISHING_ROD)) return useRod(p, stack, hand);
        if (stack.is(Items.BUCKET)) return fillBucket(p, stack, hand);
        if (stack.has(DataComponents.EQUIPPABLE) && stack.get(DataComponents.EQUIPPABLE).slot().isArmor()) return wear(p, stack, hand);
        if (stack.getUseDuration(p) > 0) {
            p.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Using the item on a block: block items place against the face hit. */
    public static InteractionResult useOn(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        if (!p.isShiftKeyDown() && useBlock(p, stack, hand, hit)) return InteractionResult.SUCCESS;
        if (stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE)) return light(p, stack, hand, hit);
        if (stack.is(Items.ENDER_EYE) && level.getBlockState(hit.getBlockPos()).is(Blocks.END_PORTAL_FRAME)) return insertEye(p, stack, hit);
        if (stack.is(Items.WATER_BUCKET)) return pourWater(p, stack, hand, hit);
        if (stack.getItem() instanceof BlockItem bi) {
            BlockPos at = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
            BlockState old = level.getBlockState(at);
            if (!old.canBeReplaced() || !level.getEntities(null, new net.minecraft.world.phys.AABB(at), e -> e instanceof LivingEntity && !e.isSpectator()).isEmpty()) return InteractionResult.FAIL;
            level.setBlock(at, bi.getBlock().defaultBlockState(), 3);
            if (!p.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return use(p, stack, hand);
    }

    /** Each tick the item is held in use. */
    public static void onUseTick(LivingEntity user, ItemStack stack, int ticksUsed) {
        KineticWeapon spear = stack.get(DataComponents.KINETIC_WEAPON);
        if (spear != null) spear.damageEntities(stack, stack.getUseDuration(user) - ticksUsed, user, slot(user.getUsedItemHand()));
    }

    /** The use ran its full time (food, potions). */
    public static void finishUsing(LivingEntity user, ItemStack stack) {
        if (stack.is(Items.CROSSBOW)) chargeCrossbow(user, stack);
    }

    /** Let go after {@code ticksUsed} ticks. */
    public static void releaseUsing(LivingEntity user, ItemStack stack, int ticksUsed) {
        if (stack.is(Items.BOW)) releaseBow(user, ticksUsed);
        if (stack.is(Items.CROSSBOW) && ticksUsed >= 25) chargeCrossbow(user, stack);
        if (stack.is(Items.TRIDENT)) releaseTrident(user, stack, ticksUsed);
    }

    // blocks, fire, buckets and portals

    /** The clicked block's own action: a chest or barrel opens (its lid event), TNT lit by a lighter primes; false if none. */
    private static boolean useBlock(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        BlockPos pos = hit.getBlockPos();
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof ChestBlock || s.getBlock() instanceof BarrelBlock) {
            level.blockEvent(pos, s.getBlock(), 1, 1);
            return true;
        }
        if (!s.is(Blocks.TNT) || !(stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE))) return false;
        level.removeBlock(pos, false);
        level.addFreshEntity(new PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, p));
        usedLighter(p, stack, hand);
        return true;
    }

    /** Flint and steel or a fire charge on a block: an empty obsidian frame there lights into a portal, else fire goes on top of a block. */
    private static InteractionResult light(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(at).isAir()) return InteractionResult.FAIL;
        if (!Portals.lightNetherPortal(level, at)) {
            if (!level.getBlockState(at.below()).isFaceSturdy(level, at.below(), net.minecraft.core.Direction.UP)) return InteractionResult.FAIL;
            level.setBlock(at, Blocks.FIRE.defaultBlockState(), 11);
        }
        usedLighter(p, stack, hand);
        return InteractionResult.SUCCESS;
    }

    /** Flint and steel wears by one; a fire charge is used up. */
    private static void usedLighter(ServerPlayer p, ItemStack stack, InteractionHand hand) {
        if (!stack.is(Items.FIRE_CHARGE)) stack.hurtAndBreak(1, p, slot(hand));
        else if (!p.isCreative()) stack.shrink(1);
    }

    /** An eye of ender into a frame without one; a ring of 12 frames with eyes opens the end portal inside. */
    private static InteractionResult insertEye(ServerPlayer p, ItemStack stack, BlockHitResult hit) {
        Level level = p.level();
        BlockState s = level.getBlockState(hit.getBlockPos());
        if (s.getValue(EndPortalFrameBlock.HAS_EYE)) return InteractionResult.PASS;
        level.setBlock(hit.getBlockPos(), s.setValue(EndPortalFrameBlock.HAS_EYE, true), 2);
        if (!p.isCreative()) stack.shrink(1);
        Portals.fillEndPortal(level, hit.getBlockPos());
        return InteractionResult.SUCCESS;
    }

    /** A water bucket on a block: a water source in the block hit if replaceable (a cobweb too), else on the face hit; an empty bucket back. */
    private static InteractionResult pourWater(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        BlockPos at = wettable(level.getBlockState(hit.getBlockPos())) ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!wettable(level.getBlockState(at))) return InteractionResult.FAIL;
        level.setBlock(at, Blocks.WATER.defaultBlockState(), 11);
        if (!p.isCreative()) p.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }

    private static boolean wettable(BlockState s) { return s.canBeReplaced() || s.is(Blocks.COBWEB); }

    /** An empty bucket takes the water source looked at (4.5 blocks from the eyes) and becomes a water bucket. */
    private static InteractionResult fillBucket(ServerPlayer p, ItemStack stack, InteractionHand hand) {
        Level level = p.level();
        Vec3 eye = p.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(p.getViewVector(1).scale(4.5)), ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, p));
        if (hit.getType() != HitResult.Type.BLOCK || !level.getFluidState(hit.getBlockPos()).isSource() || !level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) return InteractionResult.PASS;
        level.setBlock(hit.getBlockPos(), Blocks.AIR.defaultBlockState(), 11);
        if (!p.isCreative()) stack.shrink(1);
        if (stack.isEmpty()) p.setItemInHand(hand, new ItemStack(Items.WATER_BUCKET));
        else p.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        return InteractionResult.SUCCESS;
    }

    // ranged and held items

    private static EquipmentSlot slot(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    /** Pearls and wind charges (not while cooling down, which a use on a block does not check first): thrown along the look at 1.5 blocks a tick. */
    private static InteractionResult throwItem(ServerPlayer p, ItemStack stack, Projectile thrown, int cooldown) {
        if (p.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        thrown.shootFromRotation(p, p.getXRot(), p.getYRot(), 1.5f);
        p.level().addFreshEntity(thrown);
        p.getCooldowns().addCooldown(stack, cooldown);
        if (!p.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Armour (or an elytra) in hand goes on, swapping with what is worn in its slot. */
    private static InteractionResult wear(ServerPlayer p, ItemStack stack, InteractionHand hand) {
        EquipmentSlot slot = stack.get(DataComponents.EQUIPPABLE).slot();
        ItemStack worn = p.getItemBySlot(slot).copy();
        p.setItemSlot(slot, stack.copy());
        p.setItemInHand(hand, worn);
        return InteractionResult.SUCCESS;
    }

    /** A bow (or an uncharged crossbow) is drawn only with an arrow to shoot. */
    private static InteractionResult useBow(ServerPlayer p, InteractionHand hand) {
        if (arrow(p).isEmpty()) return InteractionResult.FAIL;
        p.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult useCrossbow(ServerPlayer p, ItemStack crossbow, InteractionHand hand) {
        if (!CrossbowItem.isCharged(crossbow)) return useBow(p, hand);
        crossbow.remove(DataComponents.CHARGED_PROJECTILES);
        shootArrow(p, 3.15f);
        return InteractionResult.SUCCESS;
    }

    /** Casts a bobber, or reels in the one that is out (the rod wears by one). */
    private static InteractionResult useRod(ServerPlayer p, ItemStack rod, InteractionHand hand) {
        if (p.fishing == null) p.level().addFreshEntity(new FishingHook(p));
        else {
            p.fishing.discard();
            rod.hurtAndBreak(1, p, slot(hand));
        }
        return InteractionResult.SUCCESS;
    }

    /** The stack a shot takes its arrow from: the offhand's, else the first in the inventory; creative players and mobs always have one. */
    private static ItemStack arrow(LivingEntity user) {
        if (!(user instanceof Player p) || p.isCreative()) return new ItemStack(Items.ARROW);
        if (p.getOffhandItem().is(ItemTags.ARROWS)) return p.getOffhandItem();
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(ItemTags.ARROWS)) return p.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    private static boolean takeArrow(LivingEntity user) {
        ItemStack a = arrow(user);
        if (a.isEmpty()) return false;
        a.shrink(1);
        return true;
    }

    private static void shootArrow(LivingEntity user, float speed) {
        Arrow arrow = new Arrow(EntityType.ARROW, user.level());
        arrow.shootFromRotation(user, user.getXRot(), user.getYRot(), speed);
        user.level().addFreshEntity(arrow);
    }

    /** The draw's power (full at 20 ticks) times 3 blocks a tick; under 0.1 power nothing leaves. */
    private static void releaseBow(LivingEntity user, int ticks) {
        float power = ticks / 20f;
        power = Math.min(1, (power * power + power * 2) / 3);
        if (power >= 0.1f && takeArrow(user)) shootArrow(user, power * 3);
    }

    private static void chargeCrossbow(LivingEntity user, ItemStack crossbow) {
        if (!CrossbowItem.isCharged(crossbow) && takeArrow(user))
            crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(new ItemStack(Items.ARROW)));
    }

    /** Riptide in water or rain: launched along the look, spinning. */
    private static void releaseTrident(LivingEntity user, ItemStack trident, int ticks) {
        int riptide = Player.enchantLevel(trident, Enchantments.RIPTIDE);
        if (ticks < 10 || riptide <= 0 || !user.isInWaterOrRain()) return;
        net.minecraft.world.phys.Vec3 push = user.getLookAngle().scale(3 * (1 + riptide) / 4.0);
        user.push(push.x, push.y, push.z);
        user.startAutoSpinAttack(20, 8, trident);
    }
}
