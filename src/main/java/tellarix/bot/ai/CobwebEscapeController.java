/*
 * Frees a bot caught in cobweb, one tick at a time, by choosing among three escapes and
 * remembering which one is under way. tick() first continues an active sword-mine or water escape.
 * Otherwise, once a web is found and a reaction delay based on difficulty has counted down, it
 * cuts webs when shears are held, places water above the web when a water bucket is carried,
 * throws a pearl toward open ground, or falls back to cutting. Mining and water state live in
 * fields that persist across ticks. Each path's end method resets that state and releases the
 * movement or mining command it started.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WaterRules;
import tellarix.util.WebDetect;
import tellarix.util.WebPlacer;

/** Cobweb escape: gets a trapped bot out of cobwebs by cutting them, placing water over them and scooping it back, or throwing an ender pearl away from nearby walls. */
public final class CobwebEscapeController {

    /**
     * Ticks to wait after placing water before scooping it back. The wait is skipped once the
     * cobweb is gone.
     */
    private static final int PICKUP_DELAY = 10;
    /**
     * Limit on ticks spent scooping. Past it, the water escape is abandoned.
     */
    private static final int SCOOP_TIMEOUT = 100;
    /**
     * Compared in squared form against the distance from the eyes to the water block's center.
     */
    private static final double SCOOP_REACH = 4.2;
    /**
     * Horizontal search radius, in blocks, for pearl landing spots. It is also the divisor in the
     * distance score.
     */
    private static final int PEARL_RADIUS = 5;
    /**
     * Ticks to wait after a successful throw before another pearl attempt.
     */
    private static final int PEARL_RETRY = 40;
    /**
     * Slightly upward pitch that aimAtPoint uses when the target is within 0.05 blocks
     * horizontally.
     */
    private static final float PEARL_PITCH = -24.0F;

    private final ServerPlayer bot;

    private boolean escaping = false;
    private int pickupTimer = 0;
    private int scoopTicks = 0;
    private BlockPos waterPos = null;
    private BlockPos cobwebPos = null;
    private int bucketSlot = -1;
    private int prevSelected = -1;
    private int pearlRetry = 0;
    /**
     * -1 means no reaction delay is pending. It is set from the difficulty settings when a web is
     * first seen and goes back to -1 when the delay expires or the web disappears.
     */
    private int reactTicks = -1;
    private boolean mining = false;
    private BlockPos miningPos = null;
    private int miningTicks = 0;
    /**
     * Running total of per-tick destroy progress on miningPos. The block is broken once the total
     * reaches 1.0.
     */
    private float mineProgress = 0.0F;

    public CobwebEscapeController(ServerPlayer bot) { this.bot = bot; }

    /**
     * Runs one tick of the escape. Returns true while the controller is handling the bot this tick.
     */
    public boolean tick() {
        // The pearl retry wait counts down on every tick, even while another escape runs or the
        // toggle is off.
        if (pearlRetry > 0) pearlRetry--;

        // The per-bot toggle stops everything except a water escape already in progress.
        if (!escaping && !EffectiveSettings.of(bot.getScoreboardName()).webEscape()) {
            if (mining) endSwordMine();
            return false;
        }

        // Mining is continued before the water branch, and while it is active the escaping state
        // is not checked.
        if (mining) {
            Level level = bot.level();
            // Out of the web: stop mining.
            if (!isTrappedInCobweb(level)) { endSwordMine(); return false; }
            return tickSwordMine(level);
        }

        if (escaping) {
            Level level = bot.level();
            // A null cobwebPos or a web that is already gone skips the wait. Otherwise pickupTimer
            // counts down from 10 before scooping starts.
            boolean cobwebGone = cobwebPos == null || !level.getBlockState(cobwebPos).is(Blocks.COBWEB);
            if (!cobwebGone && --pickupTimer > 0) return true;

            // Looks for a water source at the placed spot, one and two blocks below it, and at the
            // bot's feet and head. Finding none, for example because it was already scooped up,
            // ends the escape.
            BlockPos waterAt = findWaterSourceNearby(level);
            if (waterAt == null) { endWaterEscape(); return false; }

            // Every tick spent after the wait counts toward the 100-tick limit, whether walking or
            // scooping.
            if (++scoopTicks > SCOOP_TIMEOUT) { endWaterEscape(); return false; }
            Vec3 src = Vec3.atCenterOf(waterAt);
            // Compares squared distances, which avoids taking a square root.
            if (bot.getEyePosition().distanceToSqr(src) > SCOOP_REACH * SCOOP_REACH) {
                // Out of reach: walk toward the water source.
                double dx = src.x - bot.getX();
                double dz = src.z - bot.getZ();
                // Yaw from atan2(-dx, dz) follows Minecraft's convention, where yaw 0 faces +Z.
                // For example, water due east (+X) gives a yaw of -90.
                bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                bot.yHeadRot = bot.getYRot();
                BotCommands.setMovement(server(), bot.getScoreboardName(), 1.0F, 0.0F);
                return true;
            }
            // In reach: stand still and scoop the water back up.
            BotCommands.stopMoving(server(), bot.getScoreboardName());
            // An empty bucket already in the offhand is used without changing the hotbar
            // selection.
            if (bot.getOffhandItem().is(Items.BUCKET)) {
                aimAtBlock(waterAt);
                bot.gameMode.useItem(bot, level, bot.getOffhandItem(), InteractionHand.OFF_HAND);
                return true;
            }
            // Otherwise takes the first empty bucket in slots 0-35. With none, the escape ends.
            int emptyBucket = findEmptyBucket();
            if (emptyBucket < 0) { endWaterEscape(); return false; }
            Inventory inv = bot.getInventory();
            // moveToHotbarSafe gives back the slot the bucket ends up in, so the index is
            // reassigned before it is selected.
            emptyBucket = InventoryUtils.moveToHotbarSafe(inv, emptyBucket);
            InventoryUtils.select(inv, emptyBucket);
            aimAtBlock(waterAt);
            // The use repeats every tick. Once the source is gone, the next tick finds no water
            // and endWaterEscape restores the earlier hotbar slot.
            bot.gameMode.useItem(bot, level, inv.getItem(emptyBucket), InteractionHand.MAIN_HAND);
            return true;
        }

        Level level = bot.level();
        BlockPos web = WebDetect.firstWeb(bot);
        // With no web detected nothing starts, and any pending reaction delay is cancelled.
        if (web == null) { reactTicks = -1; return false; }
        // Eating or drinking is not interrupted, and the reaction countdown stays where it is.
        if (bot.isUsingItem() && isEatingOrDrinking()) return false;
        if (reactTicks < 0) {
            reactTicks = new EffectiveSettings(bot.getScoreboardName())
                    .difficultyParams().webEscapeDelayTicks();
        }
        // The delay is used up one tick at a time. With a delay of 3, the escape starts on the
        // fourth consecutive tick that finds a web.
        if (reactTicks > 0) { reactTicks--; return false; }
        reactTicks = -1;
        // Shears take priority over every other escape.
        if (WebPlacer.hasShears(bot)) return tickSwordMine(level);
        // Water is not tried where WaterRules reports that it evaporates.
        BlockPos waterPlace = WaterRules.evaporates(level, web) ? null : findWaterPlacementPos(level, web);
        if (waterPlace != null && findWaterBucket() >= 0) {
            startWaterEscape(level, web, waterPlace);
            return true;
        }
        // Only a successful throw starts the 40-tick retry wait. A failed attempt does not.
        if (pearlRetry <= 0 && tryPearlEscape(level)) {
            pearlRetry = PEARL_RETRY;
            return true;
        }
        // Cutting is the fallback only when no pearl is carried at all. While a pearl is held but
        // cannot be thrown, for example during a cooldown or the retry wait, the tick is still
        // claimed and nothing else is done.
        if (findPearl() < 0) return tickSwordMine(level);
        return true;
    }

    /**
     * Cuts one cobweb at a time by tracking break progress itself. Each tick it aims, swings, and
     * adds the block's destroy progress for the bot, then breaks the block at 1.0. Switching to a
     * different web resets progress and equips the cutter again. mineContinuous is issued only
     * when a mining session begins and is released in endSwordMine.
     */
    private boolean tickSwordMine(Level level) {
        String name = bot.getScoreboardName();
        BlockPos web = pickCobwebToMine(level);
        if (web == null) { endSwordMine(); return false; }
        if (!mining || !web.equals(miningPos)) {
            miningPos = web;
            miningTicks = 0;
            mineProgress = 0.0F;
            equipSword();
            if (!mining) {
                mining = true;
                BotCommands.mineContinuous(server(), name);
            }
        }
        miningTicks++;
        // A raised shield is lowered before swinging.
        if (bot.isUsingItem() && bot.getUseItem().is(Items.SHIELD)) bot.stopUsingItem();
        aimAtBlock(miningPos);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        BlockState webState = level.getBlockState(miningPos);
        // Progress only grows while the block is still cobweb. Once it is gone, the next tick
        // picks another web or ends mining.
        if (webState.is(Blocks.COBWEB)) {
            mineProgress += webState.getDestroyProgress(bot, level, miningPos);
            // For example, at 0.25 progress per tick the web breaks on the fourth tick.
            if (mineProgress >= 1.0F) bot.gameMode.destroyBlock(miningPos);
        }
        return true;
    }

    private void endSwordMine() {
        // Release the continuous mining started in tickSwordMine.
        if (mining) BotCommands.stopMining(server(), bot.getScoreboardName());
        mining = false;
        miningPos = null;
        miningTicks = 0;
        mineProgress = 0.0F;
    }

    /**
     * Prefers a web one block directly away from the nearest other player within 16 blocks, at
     * foot or eye height, so the bot cuts in the direction of retreat. With no such
     * player, a player at nearly the same x/z, or no web at those spots, it uses the first web
     * WebDetect reports.
     */
    private BlockPos pickCobwebToMine(Level level) {
        Player threat = level.getNearestPlayer(bot.getX(), bot.getY(), bot.getZ(), 16.0, p -> p != bot);
        if (threat != null) {
            double dx = bot.getX() - threat.getX();
            double dz = bot.getZ() - threat.getZ();
            double len = Math.hypot(dx, dz);
            if (len > 1.0E-3) {
                dx /= len;
                dz /= len;
                BlockPos feet = bot.blockPosition();
                BlockPos[] outward = {
                        BlockPos.containing(bot.getX() + dx, bot.getY() + 0.1, bot.getZ() + dz),
                        BlockPos.containing(bot.getX() + dx, bot.getEyeY(), bot.getZ() + dz)
                };
                for (BlockPos p : outward) {
                    // The bot's own feet block is skipped, so the chosen web lies outward.
                    if (!p.equals(feet) && level.getBlockState(p).is(Blocks.COBWEB)) return p;
                }
            }
        }
        return WebDetect.firstWeb(bot);
    }

    private void equipSword() {
        WebPlacer.equipWebCutter(bot);
    }

    private MinecraftServer server() {
        return bot.level().getServer();
    }

    private boolean isTrappedInCobweb(Level level) {
        return WebDetect.touchingWeb(bot);
    }

    /**
     * Water goes in the air block directly above the web, or above a second web stacked on it.
     * Returns null when that spot is not air, for example a web with a solid block right above it.
     */
    private BlockPos findWaterPlacementPos(Level level, BlockPos web) {
        BlockPos above = web.above();
        if (level.getBlockState(above).is(Blocks.COBWEB)) {
            return level.getBlockState(above.above()).isAir() ? above.above() : null;
        }
        if (level.getBlockState(above).isAir()) return above;
        return null;
    }

    /**
     * Places the water with setBlockAndUpdate rather than by using the bucket, puts an empty
     * bucket in the slot, and plays the emptying sound. prevSelected is saved before the hotbar
     * move so endWaterEscape can restore the original selection.
     */
    private void startWaterEscape(Level level, BlockPos web, BlockPos waterPlace) {
        bucketSlot = findWaterBucket();
        if (bucketSlot < 0) return;
        waterPos = waterPlace;
        cobwebPos = web;
        Inventory inv = bot.getInventory();
        prevSelected = InventoryUtils.selected(inv);
        bucketSlot = InventoryUtils.moveToHotbarSafe(inv, bucketSlot);
        InventoryUtils.select(inv, bucketSlot);
        aimAtBlock(waterPlace);
        // Place the water directly and swap the water bucket for an empty one.
        level.setBlockAndUpdate(waterPlace, Blocks.WATER.defaultBlockState());
        inv.setItem(bucketSlot, new ItemStack(Items.BUCKET));
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        level.playSound(null, waterPlace, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1.0F, 1.0F);
        escaping = true;
        pickupTimer = PICKUP_DELAY;
    }

    /**
     * Only source blocks count, so flowing water at these spots is ignored. Without a placed
     * position, only the bot's feet and head are checked.
     */
    private BlockPos findWaterSourceNearby(Level level) {
        BlockPos feet = bot.blockPosition();
        BlockPos[] candidates = waterPos == null
                ? new BlockPos[]{feet, feet.above()}
                : new BlockPos[]{waterPos, waterPos.below(), waterPos.below(2), feet, feet.above()};
        for (BlockPos p : candidates) {
            FluidState fluid = level.getFluidState(p);
            if (fluid.isSource() && fluid.is(FluidTags.WATER)) return p;
        }
        return null;
    }

    /**
     * Counts food, anything with a consumable component, and potions as eating or drinking.
     */
    private boolean isEatingOrDrinking() {
        ItemStack use = bot.getUseItem();
        return use.has(DataComponents.FOOD)
                || use.has(DataComponents.CONSUMABLE)
                || use.is(Items.POTION);
    }

    /**
     * Checks slots 0-35 only. The offhand bucket is handled in tick().
     */
    private int findEmptyBucket() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.BUCKET)) return i;
        }
        return -1;
    }

    /**
     * Can run when no water escape is active. Movement is stopped only if an escape was running,
     * and the hotbar selection is restored only if a slot was saved.
     */
    private void endWaterEscape() {
        if (escaping) {
            BotCommands.stopMoving(server(), bot.getScoreboardName());
        }
        if (prevSelected >= 0) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
        }
        escaping = false;
        waterPos = null;
        cobwebPos = null;
        bucketSlot = -1;
        scoopTicks = 0;
    }

    /**
     * Throws an ender pearl toward the spot from findPearlTarget, restoring the hotbar selection
     * on every exit after the pearl is selected. Returns false without throwing while on cooldown,
     * with no pearl, or when the selected slot does not hold a pearl after the move. An exception
     * from useItem counts as a failed throw.
     */
    private boolean tryPearlEscape(Level level) {
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;
        int pearlSlot = findPearl();
        if (pearlSlot < 0) return false;
        Vec3 target = findPearlTarget(level);
        if (target == null) return false;

        pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
        prevSelected = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        aimAtPoint(target);
        ItemStack pearl = bot.getInventory().getItem(pearlSlot);
        if (!pearl.is(Items.ENDER_PEARL)) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }

        try {
            bot.gameMode.useItem(bot, level, pearl, InteractionHand.MAIN_HAND);
        } catch (Exception ignored) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }

        InventoryUtils.select(bot.getInventory(), prevSelected);
        prevSelected = -1;
        return true;
    }

    /**
     * Scores every standable spot within 5 blocks horizontally and 2 blocks up or down. distScore
     * is highest, at 1.0, for a horizontal distance of 4. alignScore is the cosine between the
     * spot's direction and the away-from-wall direction, weighted 1.5. For example, a spot 4
     * blocks straight away scores 1.0 + 1.5 = 2.5, while one 5 blocks toward the wall scores 0.8 -
     * 1.5 = -0.7.
     */
    private Vec3 findPearlTarget(Level level) {
        BlockPos origin = bot.blockPosition();
        float awayYaw = awayFromWallYaw(level);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int dx = -PEARL_RADIUS; dx <= PEARL_RADIUS; dx++) {
            for (int dz = -PEARL_RADIUS; dz <= PEARL_RADIUS; dz++) {
                double horizSq = dx * dx + dz * dz;
                // horizSq below 1 excludes only the bot's own column. The radius check trims the
                // square to a circle, so (4,4), with 32 > 25, is skipped.
                if (horizSq < 1.0D || horizSq > PEARL_RADIUS * PEARL_RADIUS) continue;
                // Scanning dy from +2 downward means that, within one column, the higher of two
                // equal scores wins, because only a strictly higher score replaces the best.
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos stand = origin.offset(dx, dy, dz);
                    if (!isStandableLanding(level, stand)) continue;
                    double dist = Math.sqrt(horizSq);
                    double distScore = 1.0D - Math.abs(dist - 4.0D) / PEARL_RADIUS;
                    double dirX = dx / dist;
                    double dirZ = dz / dist;
                    double awayRad = Math.toRadians(awayYaw);
                    // Unit vector for a yaw: yaw 0 faces +Z and yaw 90 faces -X.
                    double awayX = -Math.sin(awayRad);
                    double awayZ = Math.cos(awayRad);
                    double alignScore = dirX * awayX + dirZ * awayZ;
                    double score = distScore + alignScore * 1.5D;
                    if (score > bestScore) {
                        bestScore = score;
                        best = Vec3.atCenterOf(stand);
                    }
                }
            }
        }
        if (best != null) return best;

        // This fallback never returns null, so tryPearlEscape never fails for lack of a target.
        return fallbackPearlTarget();
    }

    /**
     * For each horizontal direction, counts how many of the blocks 0-2 steps out have something
     * solid at foot or head height, picks the direction with the most, and returns the yaw
     * opposite it. Step 0 is the bot's own block, so it adds the same amount to every direction.
     * Ties keep the first direction in iteration order, and with nothing solid at all the bot's
     * current yaw is returned.
     */
    private float awayFromWallYaw(Level level) {
        BlockPos feet = bot.blockPosition();
        float bestWallYaw = bot.getYRot();
        int bestSolid = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int solid = 0;
            for (int d = 0; d <= 2; d++) {
                BlockPos check = feet.relative(dir, d);
                if (isSolidAt(level, check) || isSolidAt(level, check.above())) {
                    solid++;
                }
            }
            if (solid > bestSolid) {
                bestSolid = solid;
                bestWallYaw = dir.toYRot();
            }
        }
        if (bestSolid <= 0) return bot.getYRot();
        return bestWallYaw + 180.0F;
    }

    /**
     * A point 4 blocks along the away yaw, at the bot's current height, used when no standable
     * landing is found.
     */
    private Vec3 fallbackPearlTarget() {
        float awayYaw = awayFromWallYaw(bot.level());
        double rad = Math.toRadians(awayYaw);
        return new Vec3(
                bot.getX() - Math.sin(rad) * 4.0D,
                bot.getY(),
                bot.getZ() + Math.cos(rad) * 4.0D);
    }

    /**
     * A landing needs a collidable block below that is not cobweb, and empty space free of cobweb
     * at feet and head height.
     */
    private boolean isStandableLanding(Level level, BlockPos stand) {
        BlockPos below = stand.below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false;
        if (level.getBlockState(below).is(Blocks.COBWEB)) return false;
        if (level.getBlockState(stand).is(Blocks.COBWEB)) return false;
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) return false;
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) return false;
        return !level.getBlockState(stand.above()).is(Blocks.COBWEB);
    }

    /**
     * When the block's center is within 0.05 blocks horizontally of the eyes (0.0025 squared), the
     * bot looks straight up or down and keeps its current yaw.
     */
    private void aimAtBlock(BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        double dx = c.x - bot.getEyePosition().x;
        double dz = c.z - bot.getEyePosition().z;
        if (dx * dx + dz * dz <= 0.0025) {
            bot.setXRot(c.y > bot.getEyeY() ? -90.0F : 90.0F);
            bot.yHeadRot = bot.getYRot();
            return;
        }
        aimAtPoint(c);
    }

    private void aimAtPoint(Vec3 point) {
        double dx = point.x - bot.getEyePosition().x;
        double dy = point.y - bot.getEyeY();
        double dz = point.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is negative for targets above the eyes. For example, a target 1 block up and 1
        // block out gives -45.
        float pitch = horiz > 0.05D ? (float) -Math.toDegrees(Math.atan2(dy, horiz)) : PEARL_PITCH;
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    private static boolean isSolidAt(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        return -1;
    }

    /**
     * Hotbar slots 0-8 are searched before main inventory slots 9-35, so a pearl already on the
     * hotbar is preferred and needs no move.
     */
    private int findPearl() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        for (int i = 9; i < 36; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        return -1;
    }
}
