/*
 * What a bot is told to do with its body: movement, look, jump, sneak, sprint, use and attack.
 * onUpdate, run once per tick by the bot, turns the look, carries out use and attack through the
 * game mode as a player's client would (a ray from the eyes decides what is hit), and hands the
 * movement input to the body, which moves on the next server tick.
 */
package tellarix.fakeplayer.bot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.fakeplayer.FakePlayerSettings;
import tellarix.fakeplayer.util.RayTrace;
import tellarix.util.BotMath;

/** A bot's pending actions. */
public class BotPlayerActionPack {
    /** Reach of a player's use and attack. */
    private static final double BLOCK_REACH = 4.5, ENTITY_REACH = 3.0;
    private final ServerPlayer player;
    private float forward;
    private float strafing;
    private boolean sneaking;
    private boolean sprinting;
    /** Sneak and sprint as the pack last wrote them; a controller's own writes stand until these change. */
    private boolean sneakWritten, sprintWritten;
    private boolean jumpHeld;
    private boolean jumpOnce;
    private boolean useOnce;
    private boolean useHeld;
    private boolean attackOnce;
    private boolean attackHeld;
    private int attackDelay;
    /** Look interpolation: the turn left and the ticks to spread it over. */
    private float turnYaw, turnPitch;
    private int turnTicks;
    private BlockPos mining;
    private float miningProgress;

    public BotPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }

    public BotPlayerActionPack setForward(float value) { forward = value; return this; }

    public BotPlayerActionPack setStrafing(float value) { strafing = value; return this; }

    public BotPlayerActionPack setSneaking(boolean value) {
        sneaking = value;
        if (value) sprinting = false;
        return this;
    }

    public BotPlayerActionPack setSprinting(boolean value) {
        sprinting = value;
        if (value) sneaking = false;
        return this;
    }

    public BotPlayerActionPack jumpOnce() { jumpOnce = true; return this; }

    public BotPlayerActionPack setJumping(boolean held) { jumpHeld = held; return this; }

    /** Looks this way at once. */
    public BotPlayerActionPack look(float yaw, float pitch) {
        turnTicks = 0;
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
        return this;
    }

    public BotPlayerActionPack lookAt(Vec3 point) {
        Vec3 eye = player.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, point.x, point.y, point.z);
        return look(a[0], a[1]);
    }

    /** Turns to this look over {@code ticks} ticks. */
    public BotPlayerActionPack turnTo(float yaw, float pitch, int ticks) {
        turnYaw = wrap(yaw - player.getYRot());
        turnPitch = pitch - player.getXRot();
        turnTicks = Math.max(1, ticks);
        return this;
    }

    /** Drops the rest of a turn in progress; the look stays where it is. */
    public void stopLookInterpolation() { turnTicks = 0; }

    private static float wrap(float deg) {
        deg %= 360;
        return deg >= 180 ? deg - 360 : deg < -180 ? deg + 360 : deg;
    }

    /** Uses the held item once (on what the bot looks at), or keeps it in use until stopped. */
    public BotPlayerActionPack use(boolean hold) {
        if (hold) useHeld = true;
        else useOnce = true;
        return this;
    }

    /** Attacks once, or keeps attacking (mining the block looked at) until stopped. */
    public BotPlayerActionPack attack(boolean hold) {
        if (hold) attackHeld = true;
        else attackOnce = true;
        return this;
    }

    public void stopUse() {
        useOnce = false;
        if (useHeld && player.isUsingItem()) player.releaseUsingItem();
        useHeld = false;
    }

    public void stopAttack() {
        attackOnce = false;
        attackHeld = false;
        mining = null;
        miningProgress = 0;
    }

    public void stopMovement() {
        forward = 0;
        strafing = 0;
        sneaking = false;
        sprinting = false;
        jumpHeld = false;
        jumpOnce = false;
    }

    /** Runs once per bot tick. */
    public void onUpdate() {
        if (turnTicks > 0) {
            player.setYRot(player.getYRot() + turnYaw / turnTicks);
            player.setXRot(player.getXRot() + turnPitch / turnTicks);
            turnYaw -= turnYaw / turnTicks;
            turnPitch -= turnPitch / turnTicks;
            turnTicks--;
        }
        if (useOnce || (useHeld && !player.isUsingItem())) {
            useOnce = false;
            useItem();
        }
        if (attackDelay > 0) attackDelay--;
        if (attackOnce || attackHeld) {
            attackOnce = false;
            attack();
        }
        boolean sneak = sneaking && !player.isPassenger(), sprint = sprinting && forward > 0 && !sneak;
        if (sneak != sneakWritten) player.setShiftKeyDown(sneakWritten = sneak);
        if (sprint != sprintWritten) player.setSprinting(sprintWritten = sprint);
        player.xxa = strafing;
        player.zza = forward;
        player.setJumping(jumpHeld || jumpOnce);
        jumpOnce = false;
    }

    /** Uses the item of each hand in turn until one does something, as a client's right click does. */
    private void useItem() {
        HitResult hit = RayTrace.rayTrace(player, 1f, BLOCK_REACH, false);
        for (InteractionHand hand : InteractionHand.values()) {
            if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
                if (player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, bh).consumesAction()) {
                    player.swing(hand);
                    return;
                }
            }
            if (player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand).consumesAction()) return;
        }
    }

    /** Hits the entity looked at in reach, or breaks the block looked at (over several ticks). */
    private void attack() {
        HitResult hit = RayTrace.rayTrace(player, 1f, BLOCK_REACH, false);
        if (hit instanceof EntityHitResult eh && hit.getLocation().distanceTo(player.getEyePosition()) <= ENTITY_REACH) {
            if (FakePlayerSettings.botLagAttacks && attackDelay > 0) return;
            player.attack(eh.getEntity());
            attackDelay = FakePlayerSettings.botLagAttacks ? FakePlayerSettings.botPingToTicks : 0;
            return;
        }
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = bh.getBlockPos();
            if (!pos.equals(mining)) {
                mining = pos;
                miningProgress = 0;
            }
            BlockState state = player.level().getBlockState(pos);
            miningProgress += state.getDestroyProgress(player, player.level(), pos) * (player.isCreative() ? 100 : 1);
            player.swing(InteractionHand.MAIN_HAND);
            if (miningProgress >= 1) {
                player.gameMode.destroyBlock(pos);
                mining = null;
                miningProgress = 0;
            }
            return;
        }
        player.swing(InteractionHand.MAIN_HAND);
        mining = null;
    }
}
