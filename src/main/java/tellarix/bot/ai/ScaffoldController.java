/*
 * Builds pillars and bridges so a bot can reach a target entity or a spot. tick and tickTo feed
 * build(), a two-mode state machine (TOWER, BRIDGE) that decides whether to start, switches modes
 * as the height difference changes, and dispatches to tickTower or tickBridge. Blocks come from
 * findBlock and isPillarBlock and are put in hand by holdBlock, and each placement is a useItemOn
 * with a synthetic hit on a support block. Builds that make no progress for STUCK_TICKS ticks
 * abort, and abort() starts a cooldown that blocks new builds for ABORT_COOLDOWN ticks.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

public final class ScaffoldController {
    private static final double TOWER_MIN_DY = 4.0;
    private static final double GOTO_BRIDGE_DONE = 1.2;   // center-distance to "arrived"
    private static final double GOTO_TOWER_MIN_DY = 1.5;

    // Moving to a spot uses tighter thresholds than chasing a target.
    private double towerMinDy() { return movingToSpot ? GOTO_TOWER_MIN_DY : EffectiveSettings.of(bot.getScoreboardName()).buildUpMinHeight(); }
    /**
     * A chased target counts as reached at 3 blocks horizontal, a spot at 1.2.
     */
    private double bridgeDone() { return movingToSpot ? GOTO_BRIDGE_DONE : BRIDGE_DONE_HORIZ; }
    private boolean movingToSpot;
    private boolean buildUp = true;   // whether towering is allowed
    private double maxHoriz = 8.0;    // horizontal range the current build started under
    private int bridgeBlocks = 0;     // blocks actually placed while bridging

    private static final double START_MAX_HORIZ = 8.0;
    // A target rising faster than this (and not elytra-flying) counts as launched:
    // no tower is started after it.
    private static final double LAUNCH_VY = 0.7;
    /**
     * Also used as a marker: maxHoriz equal to this flags a long deep-gap bridge, which is the
     * only kind that stops on reaching solid ground ahead.
     */
    private static final double CHASE_BRIDGE_MAX_HORIZ = 48.0;
    /**
     * A long bridge starts only if the column beside the support is open this many blocks below
     * it.
     */
    private static final int DEEP_GAP_BLOCKS = 5;
    /**
     * A tower ends once the target is at most this far above the bot and the bot is on the ground.
     */
    private static final double DONE_DY = 0.5;
    private static final double BRIDGE_DONE_HORIZ = 3.0;

    // GOD bridging: face the target at this pitch and sprint forward.
    private static final float GOD_PITCH = 73.0f;
    // MOONWALK bridging: face off to the side and move with forward and strafe input.
    private static final float MOONWALK_PITCH = 70.0f;
    private static final float MOONWALK_YAW_OFF = 50.0f;

    /**
     * Placing happens when the bot is within this fraction of a block of the support's edge; NINJA
     * uses the tighter EDGE_PLACE_FRAC.
     */
    private static final double EARLY_PLACE_FRAC = 0.55;
    /**
     * In GOD mode the bot jumps after every 8 placed blocks, and in MOONWALK after every 10.
     */
    private static final int GOD_RESET_EVERY = 8;
    private static final int MOONWALK_RESET_EVERY = 10;

    /**
     * Not cleared by reset(), only by abort(), so the count carries over between successful
     * builds.
     */
    private int blocksSincePlaceReset = 0;

    private static final double EDGE_PLACE_FRAC = 0.45;
    private static final int STUCK_TICKS = 80;
    private static final int ABORT_COOLDOWN = 100;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private enum Mode { TOWER, BRIDGE }

    private boolean active = false;
    private Mode mode = Mode.TOWER;
    private boolean targetLaunched = false;
    /**
     * Block under the feet at the last jump; cleared once a block is placed on top of it, so each
     * jump places at most one block.
     */
    private BlockPos supportPos = null;
    /**
     * Best height and smallest horizontal distance seen; they measure progress for the stuck
     * check.
     */
    private double bestY = Double.NEGATIVE_INFINITY;
    private double bestHoriz = Double.POSITIVE_INFINITY;
    private int ticksWithoutProgress = 0;
    /**
     * placeCooldown spaces bridge placements; cooldown blocks starting any build after an abort.
     */
    private int placeCooldown = 0;
    private int cooldown = 0;

    public ScaffoldController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() { return active; }

    /**
     * Leaves cooldown, mode and blocksSincePlaceReset untouched.
     */
    public void reset() {
        // Input is released only when a build was running, so an idle controller does not cancel
        // movement set by other code.
        if (active) {
            // Release crouch and movement input.
            bot.setShiftKeyDown(false);
            BotCommands.stopMoving(server, botName);
        }
        active = false;
        supportPos = null;
        bestY = Double.NEGATIVE_INFINITY;
        bestHoriz = Double.POSITIVE_INFINITY;
        ticksWithoutProgress = 0;
        placeCooldown = 0;
        targetLaunched = false;
        bridgeBlocks = 0;
    }

    public boolean tick(LivingEntity target) {
        return tick(target, true);
    }

    /**
     * Returns true while the controller is driving the bot this tick; false means the caller keeps
     * control.
     */
    public boolean tick(LivingEntity target, boolean buildUp) {
        this.buildUp = buildUp;
        // Both cooldowns count down before the early return, so they expire even while there is no
        // target.
        if (cooldown > 0) cooldown--;
        if (placeCooldown > 0) placeCooldown--;
        if (target == null || !target.isAlive()) {
            reset();
            return false;
        }
        // Latches once per rise; while it is set, build() starts no tower.
        if (target.getDeltaMovement().y > LAUNCH_VY && !target.isFallFlying()) {
            targetLaunched = true;
        }
        movingToSpot = false;
        // Clears the latch once the target is no longer at least towerMinDy above the bot.
        if (target.getY() - bot.getY() < towerMinDy()) {
            targetLaunched = false;  // target no longer high above the bot
        }
        return build(target.position());
    }

    // Position-goal form of the same state machine, with tighter thresholds and
    // no launch tracking.
    public boolean tickTo(Vec3 spot) {
        if (cooldown > 0) cooldown--;
        if (placeCooldown > 0) placeCooldown--;
        targetLaunched = false;
        movingToSpot = true;
        buildUp = true;
        return build(spot);
    }

    private boolean build(Vec3 target) {
        // dy is positive when the target is above; horiz is the flat distance.
        double dy = target.y - bot.getY();
        double horiz = Math.hypot(target.x - bot.getX(), target.z - bot.getZ());

        if (!active) {
            // No build starts during the abort cooldown or without a placeable block.
            if (cooldown > 0 || findBlock() == null) return false;
            // Example with a spot: dy 2, horiz 5 starts a tower because 2 ≥ 1.5 and 5 ≤ 8; dy 0,
            // horiz 5 with an open gap starts a short bridge because 5 > 1.2.
            if (buildUp && dy >= towerMinDy() && horiz <= START_MAX_HORIZ && !targetLaunched) {
                mode = Mode.TOWER;
                maxHoriz = START_MAX_HORIZ;
            } else if (buildUp && dy >= -1.5 && dy < towerMinDy()
                    && horiz > bridgeDone() && horiz <= START_MAX_HORIZ && bot.onGround()
                    && gapTowards(target)) {
                mode = Mode.BRIDGE;
                maxHoriz = START_MAX_HORIZ;
            } else if (!movingToSpot && dy >= -1.5 && dy < towerMinDy()
                    && horiz > bridgeDone() && horiz <= CHASE_BRIDGE_MAX_HORIZ
                    && bot.onGround() && deepGapTowards(target)) {
                // Longer bridges are only started across a deep gap.
                mode = Mode.BRIDGE;
                maxHoriz = CHASE_BRIDGE_MAX_HORIZ;
            } else {
                return false;
            }
            active = true;
            supportPos = null;
            bestY = bot.getY();
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        }

        // Aborts when blocks run out or the target drifts more than 6 past the start range, e.g.
        // past 14 for a short build.
        if (findBlock() == null || horiz > maxHoriz + 6.0) {
            abort();
            return false;
        }

        if (mode == Mode.BRIDGE && dy >= towerMinDy() && buildUp && !targetLaunched) {
            // Target is now high enough above, and not just knocked up: switch to towering.
            mode = Mode.TOWER;
            supportPos = null;
            bestY = bot.getY();
            ticksWithoutProgress = 0;
        } else if (mode == Mode.TOWER && dy <= DONE_DY && bot.onGround()) {
            if (horiz <= bridgeDone()) {
                reset();
                return false;
            }
            mode = Mode.BRIDGE;
            bot.setShiftKeyDown(false);
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        }

        return mode == Mode.TOWER ? tickTower() : tickBridge(target, horiz);
    }

    private boolean tickTower() {
        BlockSlot blocks = findBlock();
        // Progress means rising more than half a block above the best height.
        if (bot.getY() > bestY + 0.5) {
            bestY = bot.getY();
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > STUCK_TICKS) {
            abort();
            return false;
        }

        BotCommands.stopMoving(server, botName);
        BotCommands.setSprinting(server, botName, false);

        // Looks straight down so the placement faces the block under the feet.
        bot.setXRot(90.0f);
        bot.yHeadRot = bot.getYRot();
        holdBlock(blocks);

        // Damp horizontal velocity so the jump goes nearly straight up and each block lands under the feet.
        Vec3 vel = bot.getDeltaMovement();
        bot.setDeltaMovement(vel.x * 0.4, vel.y, vel.z * 0.4);

        if (bot.onGround()) {
            // The block under the feet is remembered before the jump; placing waits until the bot
            // is high enough.
            supportPos = bot.blockPosition().below();
            BotCommands.jumpOnce(server, botName);
            return true;
        }

        // Feet at least two above the support's block Y means at least one block above its top, so
        // the new block fits under the bot.
        if (supportPos != null && bot.getY() >= supportPos.getY() + 2.0) {
            BlockPos placePos = supportPos.above();
            ServerLevel level = bot.level();
            // Places only into a replaceable space on a non-air support.
            if (level.getBlockState(placePos).canBeReplaced()
                    && !level.getBlockState(supportPos).isAir()) {
                // Aims at the centre of the support's top face.
                Vec3 hitVec = Vec3.atCenterOf(supportPos).add(0, 0.5, 0);
                BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, supportPos, false);
                bot.gameMode.useItemOn(bot, level, blocks.stack(bot), blocks.hand, hit);
                McCompat.swing(bot, blocks.hand);
                supportPos = null;
            }
        }
        return true;
    }

    private boolean tickBridge(Vec3 target, double horiz) {
        if (horiz <= bridgeDone()) {
            reset();
            return false;
        }

        BlockSlot blocks = findBlock();
        // Progress means getting at least a quarter block closer horizontally.
        if (horiz < bestHoriz - 0.25) {
            bestHoriz = horiz;
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > STUCK_TICKS) {
            abort();
            return false;
        }

        double tx = target.x - bot.getX();
        double tz = target.z - bot.getZ();
        BotSettings.BridgeMode bridgeMode = EffectiveSettings.of(botName).bridgeMode();
        // Yaw that faces away from the target: with the target straight toward +Z, atan2(0, −5)
        // gives 180, facing −Z; adding 180 faces the target.
        float awayYaw = (float) Math.toDegrees(Math.atan2(tx, -tz));
        float towardYaw = awayYaw + 180.0f;

        holdBlock(blocks);

        // GOD sprints forward facing the target, MOONWALK faces 50 degrees off and combines
        // forward and strafe input, and any other mode walks backward facing away.
        switch (bridgeMode) {
            case GOD -> {
                bot.setYRot(towardYaw);
                bot.yHeadRot = towardYaw;
                bot.setXRot(GOD_PITCH);
                BotCommands.setSprinting(server, botName, true);
                BotCommands.setMovement(server, botName, 0.9f, 0.0f);
            }
            case MOONWALK -> {
                float sideYaw = towardYaw + MOONWALK_YAW_OFF;
                bot.setYRot(sideYaw);
                bot.yHeadRot = sideYaw;
                bot.setXRot(MOONWALK_PITCH);
                BotCommands.setSprinting(server, botName, false);
                BotCommands.setMovement(server, botName, 0.55f, 0.75f);
            }
            default -> {
                // Face away from the target and walk backward toward it.
                bot.setYRot(awayYaw);
                bot.yHeadRot = awayYaw;
                bot.setXRot(76.0f);
                BotCommands.setSprinting(server, botName, false);
                BotCommands.setMovement(server, botName, -0.8f, 0.0f);
            }
        }

        // Placement needs solid footing; in the air only the steering above applies.
        if (!bot.onGround()) return true;

        BlockPos support = bot.getOnPos();
        ServerLevel level = bot.level();
        // With air under the feet there is no block to place against.
        if (level.getBlockState(support).isAir()) return true;
        // Steps along the dominant horizontal axis: tx 3, tz −5 gives NORTH.
        Direction step = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz > 0 ? Direction.SOUTH : Direction.NORTH);

        BlockPos next = support.relative(step);
        // A long bridge ends once at least one block is placed and the next two blocks ahead are
        // solid.
        if (maxHoriz == CHASE_BRIDGE_MAX_HORIZ && bridgeBlocks > 0
                && !level.getBlockState(next).canBeReplaced()
                && !level.getBlockState(next.relative(step)).canBeReplaced()) {
            reset(); // bridge reached its far side
            return false;
        }

        boolean gapBelow = level.getBlockState(next).canBeReplaced();
        if (gapBelow) {
            // NINJA crouches and places right at the edge; GOD/MOONWALK place
            // earlier without crouching.
            boolean crouchBridge = bridgeMode == BotSettings.BridgeMode.NINJA;
            bot.setShiftKeyDown(crouchBridge);
            double toEdge;
            // Distance from the bot to the support's face in the step direction: step EAST,
            // support x 10, bot x 10.6 gives 0.4, which places under both 0.55 and 0.45.
            switch (step) {
                case NORTH -> toEdge = bot.getZ() - support.getZ();
                case SOUTH -> toEdge = support.getZ() + 1 - bot.getZ();
                case WEST -> toEdge = bot.getX() - support.getX();
                default -> toEdge = support.getX() + 1 - bot.getX();
            }
            double placeFrac = crouchBridge ? EDGE_PLACE_FRAC : EARLY_PLACE_FRAC;
            if (toEdge <= placeFrac && placeCooldown == 0) {
                // Aims at the centre of the support face that points along the step, so the block
                // lands in the gap.
                Vec3 hitVec = Vec3.atCenterOf(support)
                        .add(step.getStepX() * 0.5, 0.0, step.getStepZ() * 0.5);
                BlockHitResult hit = new BlockHitResult(hitVec, step, support, false);
                bot.gameMode.useItemOn(bot, level, blocks.stack(bot), blocks.hand, hit);
                McCompat.swing(bot, blocks.hand);
                bridgeBlocks++;
                placeCooldown = crouchBridge ? 3 : 2;
                int resetEvery = bridgeMode == BotSettings.BridgeMode.GOD ? GOD_RESET_EVERY
                        : bridgeMode == BotSettings.BridgeMode.MOONWALK ? MOONWALK_RESET_EVERY : 0;
                // Modes other than GOD and MOONWALK get 0 here and never jump.
                if (resetEvery > 0 && ++blocksSincePlaceReset >= resetEvery) {
                    // Periodic jump every few placed blocks.
                    blocksSincePlaceReset = 0;
                    if (bot.onGround()) BotCommands.jumpOnce(server, botName);
                }
            }
        } else {
            // No gap ahead, so the bot stands up.
            bot.setShiftKeyDown(false);
        }
        return true;
    }

    // True when the block beside the support toward the target and the block
    // below it are both open.
    private boolean gapTowards(Vec3 target) {
        double tx = target.x - bot.getX();
        double tz = target.z - bot.getZ();
        // Uses the same dominant-axis rule as tickBridge, so both check the same neighbouring
        // block.
        Direction step = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos next = bot.getOnPos().relative(step);
        ServerLevel level = bot.level();
        return level.getBlockState(next).canBeReplaced()
                && level.getBlockState(next.below()).canBeReplaced();
    }

    // A gap toward the target that stays open DEEP_GAP_BLOCKS blocks down.
    private boolean deepGapTowards(Vec3 target) {
        if (!gapTowards(target)) return false;
        double tx = target.x - bot.getX();
        double tz = target.z - bot.getZ();
        Direction step = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos next = bot.getOnPos().relative(step);
        ServerLevel level = bot.level();
        // Checks 1 to 5 blocks below the neighbour; the first of these was already checked by
        // gapTowards.
        for (int d = 1; d <= DEEP_GAP_BLOCKS; d++) {
            if (!level.getBlockState(next.below(d)).canBeReplaced()) return false;
        }
        return true;
    }

    private void abort() {
        blocksSincePlaceReset = 0;
        reset();
        // Unlike reset(), this blocks new builds for 100 ticks.
        cooldown = ABORT_COOLDOWN;
    }

    /**
     * slot is an inventory index; 40 marks the offhand.
     */
    private record BlockSlot(int slot, InteractionHand hand) {
        ItemStack stack(ServerPlayer bot) {
            return hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
        }
    }

    private BlockSlot findBlock() {
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 are searched before the offhand, so a main-inventory block is preferred.
        for (int i = 0; i < 36; i++) {
            if (isPillarBlock(inv.getItem(i))) return new BlockSlot(i, InteractionHand.MAIN_HAND);
        }
        if (isPillarBlock(bot.getOffhandItem())) return new BlockSlot(40, InteractionHand.OFF_HAND);
        return null;
    }

    public static boolean isPillarBlock(ItemStack stack) {
        // Rejects block entities, falling blocks, a fixed set of harmful or sticky blocks and
        // anything that does not block motion.
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem bi)) return false;
        Block block = bi.getBlock();
        if (block instanceof EntityBlock) return false;      // dispensers, furnaces, beds, ...
        if (block instanceof FallingBlock) return false;     // sand, gravel
        if (block == Blocks.CACTUS || block == Blocks.MAGMA_BLOCK || block == Blocks.TNT
                || block == Blocks.SLIME_BLOCK || block == Blocks.HONEY_BLOCK) return false;
        // Any block that blocks motion qualifies.
        return McCompat.blocksMotion(block.defaultBlockState());
    }

    private void holdBlock(BlockSlot blocks) {
        // An offhand block is already in hand, so the selection is left alone.
        if (blocks.hand == InteractionHand.OFF_HAND) return;
        Inventory inv = bot.getInventory();
        int slot = InventoryUtils.moveToHotbarSafe(inv, blocks.slot);
        InventoryUtils.select(inv, slot);
    }
}
