// Stand-in for Minecraft's Entity: identity, level, position, rotation and motion; moving with
// collision against full blocks, water, fall distance, riding, the void and portals.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 knownMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    protected boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    private boolean removed;
    public int tickCount;
    public int invulnerableTime;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private boolean noGravity;
    protected boolean wasTouchingWater;
    private int airSupply = 300;
    private boolean sprinting;
    private boolean shiftKeyDown;
    /** Set by a cobweb touched this tick: the next move is slowed by it. */
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    public int portalCooldown;
    protected int portalTime;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    /** The name the scoreboard knows the entity by: its id (players: their name). */
    public String getScoreboardName() { return uuid.toString(); }

    public Level level() { return level; }

    /** One tick: the base checks, then movement by velocity with gravity and drag. */
    public void tick() {
        // The game's Entity.tick only runs baseTick, and gravity, moving and drag live in each
        // subclass there; here every entity gets them.
        baseTick();
        if (isPassenger()) return;
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0, -getGravity(), 0);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        double drag = isInWater() ? 0.8 : 0.98;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * drag, after.y * drag, after.z * drag);
        if (onGround) setDeltaMovement(getDeltaMovement().multiply(0.7, 1, 0.7));
    }

    /**
     * A fixed 0.04 here; in the game Entity's default gravity is 0 and each kind sets its own,
     * 0.08 for living ones.
     */
    protected double getGravity() { return 0.04; }

    /** Water, air, the void and portals. */
    public void baseTick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (portalCooldown > 0) portalCooldown--;
        wasTouchingWater = touches(s -> s.getFluidState().is(FluidTags.WATER));
        if (wasTouchingWater) resetFallDistance();
        if (isUnderWater()) airSupply = Math.max(-20, airSupply - 1);
        else airSupply = Math.min(300, airSupply + 4);
        if (getY() < level.getMinY() - 64) onBelowWorld();
        Portals.tick(this);
    }

    protected void onBelowWorld() { discard(); }

    private boolean touches(java.util.function.Predicate<BlockState> test) {
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (test.test(level.getBlockState(p))) return true;
        return false;
    }

    /** Touching a block of this kind (cobwebs, portals). */
    public boolean isInBlock(net.minecraft.world.level.block.Block block) { return touches(s -> s.is(block)); }

    /** Moves by {@code delta}, stopping at full blocks; sets onGround and horizontalCollision. */
    public void move(MoverType type, Vec3 delta) {
        if (isInBlock(Blocks.COBWEB)) stuckSpeedMultiplier = new Vec3(0.25, 0.05, 0.25);
        if (stuckSpeedMultiplier.lengthSqr() > 1e-7) {
            delta = delta.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        Vec3 before = position;
        Vec3 allowed = collide(delta);
        if (this instanceof LivingEntity le && le.isShiftKeyDown() && onGround && delta.y <= 0) allowed = backOffFromEdge(allowed);
        setPos(position.add(allowed));
        boolean hitX = Math.abs(allowed.x - delta.x) > 1e-7, hitZ = Math.abs(allowed.z - delta.z) > 1e-7;
        horizontalCollision = hitX || hitZ;
        boolean hitY = Math.abs(allowed.y - delta.y) > 1e-7;
        onGround = hitY && delta.y < 0;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(hitX ? 0 : v.x, hitY ? 0 : v.y, hitZ ? 0 : v.z);
        if (onGround) {
            if (fallDistance > 0) checkFallDamage(fallDistance);
            resetFallDistance();
        } else if (allowed.y < 0) fallDistance -= allowed.y;
        knownMovement = position.subtract(before);
    }

    protected void checkFallDamage(double distance) { }

    /** The movement left after stopping at each full block in the way, Y first, then X and Z. */
    private Vec3 collide(Vec3 d) {
        AABB box = getBoundingBox();
        List<AABB> solids = new ArrayList<>();
        AABB reach = box.expandTowards(d).inflate(1e-7);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(reach.minX, reach.minY, reach.minZ), BlockPos.containing(reach.maxX, reach.maxY, reach.maxZ))) {
            // Every block with any collision shape blocks as a full cube here, so slabs and fences
            // count as whole blocks; the game collides with the real shapes and lets entities step
            // up low edges.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) solids.add(new AABB(p));
        }
        // Y is always clipped first, then X, then Z; the game does Z before X when the Z movement
        // is the larger.
        double dy = d.y;
        for (AABB s : solids) dy = clip(box, s, dy, 1);
        box = box.move(0, dy, 0);
        double dx = d.x;
        for (AABB s : solids) dx = clip(box, s, dx, 0);
        box = box.move(dx, 0, 0);
        double dz = d.z;
        for (AABB s : solids) dz = clip(box, s, dz, 2);
        return new Vec3(dx, dy, dz);
    }

    /** How far {@code box} may move along an axis (0 x, 1 y, 2 z) before touching {@code s}. */
    private static double clip(AABB box, AABB s, double d, int axis) {
        double[] bl = {box.minX, box.minY, box.minZ}, bh = {box.maxX, box.maxY, box.maxZ};
        double[] sl = {s.minX, s.minY, s.minZ}, sh = {s.maxX, s.maxY, s.maxZ};
        for (int a = 0; a < 3; a++) if (a != axis && (bh[a] <= sl[a] + 1e-7 || bl[a] >= sh[a] - 1e-7)) return d;
        if (d > 0 && bh[axis] <= sl[axis] + 1e-7) return Math.min(d, sl[axis] - bh[axis]);
        if (d < 0 && bl[axis] >= sh[axis] - 1e-7) return Math.max(d, sh[axis] - bl[axis]);
        return d;
    }

    /** Sneaking on the ground: no step that would leave nothing under the feet. */
    private Vec3 backOffFromEdge(Vec3 d) {
        double dx = d.x, dz = d.z;
        while (dx != 0 && !supported(dx, 0)) dx = Math.abs(dx) < 0.05 ? 0 : dx - Math.signum(dx) * 0.05;
        while (dz != 0 && !supported(dx, dz)) dz = Math.abs(dz) < 0.05 ? 0 : dz - Math.signum(dz) * 0.05;
        return new Vec3(dx, d.y, dz);
    }

    private boolean supported(double dx, double dz) {
        AABB below = getBoundingBox().move(dx, -0.6, dz);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(below.minX, below.minY, below.minZ), BlockPos.containing(below.maxX - 1e-7, getY() - 1e-3, below.maxZ - 1e-7)))
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        return false;
    }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }

    public void setPos(Vec3 pos) {
        position = pos;
        for (Entity p : passengers) positionRider(p);
    }

    /** Puts a passenger on its seat, turned with this vehicle's yaw. */
    protected void positionRider(Entity p) {
        Vec3 s = seat(passengers.indexOf(p), passengers.size());
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        p.setPos(position.add(s.x * cos - s.z * sin, s.y, s.z * cos + s.x * sin));
    }

    /** Seat {@code index} of {@code count} riders, relative to the vehicle facing +z (x sideways). */
    protected Vec3 seat(int index, int count) { return new Vec3(0, getBbHeight() * 0.75, 0); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Moves within the level, dropping fall distance. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        resetFallDistance();
    }

    /** Moves to a level, with a new rotation; false if it cannot. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (to != level) changeLevel(to);
        moveTo(x, y, z, yRot, xRot);
        resetFallDistance();
        return true;
    }

    /** Leaves this level for {@code to}, keeping the entity. */
    protected void changeLevel(ServerLevel to) {
        // The same object moves to the new level; in the game a non-player entity that changes
        // dimension is replaced by a new copy.
        stopRiding();
        ((ServerLevel) level).removeEntity(this);
        level = to;
        to.addFreshEntity(this);
    }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    /** The block under the feet. */
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }

    /** How far the entity moved in its last move. */
    public Vec3 getKnownMovement() { return knownMovement; }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = Math.max(-90, Math.min(90, xRot)); }

    public void setYHeadRot(float yHeadRot) { }

    public void setYBodyRot(float yBodyRot) { }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i];
    }

    /** The unit vector of a pitch and yaw, in degrees. */
    public static Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), y = Math.toRadians(yRot);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /**
     * The partial tick is ignored; the game interpolates between the previous and current
     * rotation.
     */
    public Vec3 getViewVector(float partial) { return calculateViewVector(xRot, yRot); }

    public Vec3 getLookAngle() { return getViewVector(1); }

    public boolean onGround() { return onGround; }

    public void resetFallDistance() { fallDistance = 0; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isUnderWater() {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        return level.getBlockState(eye).getFluidState().is(FluidTags.WATER);
    }

    /**
     * Rain is not counted here, unlike the game, where standing in rain also returns true.
     */
    public boolean isInWaterOrRain() { return isInWater(); }

    public int getAirSupply() { return airSupply; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public float getBbWidth() { return type.width(); }

    public float getBbHeight() { return type.height(); }

    /**
     * Always 0.85 of the height here; in the game that is only the default, and players and some
     * other kinds set their own eye height, which can change with pose.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    /**
     * Partial is ignored here as well; the game interpolates from the last tick's position.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }

    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position()); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }

    public boolean isRemoved() { return removed; }

    public void discard() { remove(); }

    public void kill(ServerLevel level) { discard(); }

    /** Leaves the level for good. */
    public void remove() {
        removed = true;
        ejectPassengers();
        stopRiding();
    }

    public boolean isAlive() { return !removed; }

    public boolean isPickable() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isAttackable() { return true; }

    /** Damage; only living entities and a few others take it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public Component getName() { return customName != null ? customName : Component.literal(type.displayName()); }

    public Component getDisplayName() { return getName(); }

    public void setCustomName(Component name) { customName = name; }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    // riding

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicle.level != level || (!force && !vehicle.canAddPassenger(this))) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        for (Entity p : vehicle.passengers) vehicle.positionRider(p);
        setDeltaMovement(Vec3.ZERO);
        resetFallDistance();
        return true;
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
        // Gets off on top of the vehicle, or beside it where the top is in a block.
        setPos(v.getX(), v.getBoundingBox().maxY, v.getZ());
        // The rider is tried on top, then beside each of four sides; the game asks the vehicle for
        // a dismount spot instead.
        double side = (v.getBbWidth() + getBbWidth()) / 2;
        for (double[] o : new double[][]{{side, 0}, {-side, 0}, {0, side}, {0, -side}}) {
            if (level.noCollision(this, getBoundingBox())) return;
            setPos(v.getX() + o[0], v.getY(), v.getZ() + o[1]);
        }
        if (!level.noCollision(this, getBoundingBox())) setPos(v.getX(), v.getBoundingBox().maxY, v.getZ());
    }

    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }

    // portals

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    /**
     * Fixed at 300 here; in the game this uses the entity's dimension-changing delay, which is 10
     * for players.
     */
    public void setPortalCooldown() { portalCooldown = 300; }

    private org.bukkit.craftbukkit.entity.CraftEntity bukkitEntity;

    /** The API view of this entity, as Paper gives it. */
    public org.bukkit.craftbukkit.entity.CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = org.bukkit.craftbukkit.entity.CraftEntity.getEntity(this);
        return bukkitEntity;
    }
}
