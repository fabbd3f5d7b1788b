// Stand-in only (the game spreads this over its portal blocks, portal shapes and portal forcer):
// lighting an obsidian frame into a nether portal, opening an end portal ring, and moving entities
// through portals.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Portals {
    private Portals() { }

    /** The 12 frame places around a 3x3 end portal, from its middle. */
    private static final List<BlockPos> RING = new ArrayList<>();
    static {
        for (int i = -1; i <= 1; i++) RING.addAll(List.of(new BlockPos(i, 0, -2), new BlockPos(i, 0, 2), new BlockPos(-2, 0, i), new BlockPos(2, 0, i)));
    }

    /**
     * Each tick of an entity: 80 ticks in a row in a nether portal, or touching an end portal, sends
     * it on; then a cooldown of 300 ticks (a player's 10), kept up while in a portal, stops a return.
     */
    static void tick(Entity e) {
        if (!(e.level() instanceof ServerLevel level) || !e.isAlive() || e.isPassenger() || e.isVehicle()) return;
        boolean end = e.isInBlock(Blocks.END_PORTAL);
        BlockPos nether = end ? null : netherPortalAt(e);
        if (!end && nether == null) { e.portalTime = 0; return; }
        if (e.isOnPortalCooldown()) { e.setPortalCooldown(); return; }
        if (!end && ++e.portalTime < 80) return;
        e.portalTime = 0;
        if (end) throughEndPortal(e, level);
        else throughNetherPortal(e, level, level.getBlockState(nether).getValue(NetherPortalBlock.AXIS));
        e.setPortalCooldown();
    }

    /** A nether portal block whose thin plate the entity's box meets, or null. */
    private static BlockPos netherPortalAt(Entity e) {
        AABB box = e.getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState s = e.level().getBlockState(p);
            if (s.is(Blocks.NETHER_PORTAL)) for (AABB b : s.getShape(e.level(), p).toAabbs()) if (b.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return p;
        }
        return null;
    }

    /** Overworld (or End) to the Nether at x/8, z/8, the Nether to the overworld at x8: into a portal near there, else a new one. */
    private static void throughNetherPortal(Entity e, ServerLevel from, Direction.Axis axis) {
        ServerLevel to = from.getServer().getLevel(from.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        double f = to.dimension() == Level.NETHER ? 1 / 8.0 : 8;
        Vec3 aim = new Vec3(e.getX() * f, e.getY(), e.getZ() * f);
        BlockPos at = findPortal(to, aim);
        if (at == null) at = buildPortal(to, BlockPos.containing(aim), axis);
        e.teleportTo(to, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot(), false);
    }

    /** The bottom portal cell nearest to aim within 16 blocks across (any height), or null. */
    private static BlockPos findPortal(ServerLevel level, Vec3 aim) {
        BlockPos best = null, c = BlockPos.containing(aim);
        for (int x = c.getX() - 16; x <= c.getX() + 16; x++)
            for (int z = c.getZ() - 16; z <= c.getZ() + 16; z++)
                for (int y = level.getMinY() + 1; y < level.getMinY() + level.getHeight(); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).is(Blocks.NETHER_PORTAL) && !level.getBlockState(p.below()).is(Blocks.NETHER_PORTAL)
                            && (best == null || Vec3.atBottomCenterOf(p).distanceToSqr(aim) < Vec3.atBottomCenterOf(best).distanceToSqr(aim))) best = p;
                }
        return best;
    }

    /**
     * A new obsidian frame (inside 2 wide, 3 tall) on the ground at col, its bottom row in the ground,
     * filled with portal, with room to step out on both faces; returns its lower inside cell.
     */
    private static BlockPos buildPortal(ServerLevel level, BlockPos col, Direction.Axis axis) {
        int y = Math.max(level.getMinY() + 1, Math.min(level.getHeight(Heightmap.Types.MOTION_BLOCKING, col.getX(), col.getZ()), level.getMinY() + level.getHeight() - 4));
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH, side = axis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        BlockPos corner = new BlockPos(col.getX(), y - 1, col.getZ()).relative(along, -1);
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int w = 0; w < 4; w++)
            for (int h = 0; h < 5; h++) {
                boolean inside = w > 0 && w < 3 && h > 0 && h < 4;
                level.setBlock(corner.relative(along, w).above(h), inside ? portal : Blocks.OBSIDIAN.defaultBlockState(), 2);
                if (w == 0 || w == 3 || h == 4) continue;
                for (int s = -1; s <= 1; s += 2) {
                    BlockPos out = corner.relative(along, w).above(h).relative(side, s);
                    if (h > 0) level.setBlock(out, Blocks.AIR.defaultBlockState(), 2);
                    else if (level.getBlockState(out).getCollisionShape(level, out).isEmpty()) level.setBlock(out, Blocks.OBSIDIAN.defaultBlockState(), 2);
                }
            }
        return corner.relative(along, 1).above();
    }

    /** To the End's obsidian platform at (100, 48, 0), built afresh; from the End to the overworld spawn. */
    private static void throughEndPortal(Entity e, ServerLevel from) {
        MinecraftServer server = from.getServer();
        if (from.dimension() == Level.END) {
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            e.teleportTo(server.overworld(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), e.getYRot(), e.getXRot(), false);
            return;
        }
        ServerLevel end = server.getLevel(Level.END);
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(98, 48, -2), new BlockPos(102, 51, 2)))
            end.setBlock(p, (p.getY() == 48 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState(), 2);
        e.teleportTo(end, 100.5, 49, 0.5, Set.of(), e.getYRot(), e.getXRot(), false);
    }

    /** Fills the obsidian frame around the empty cell with portal if it is whole (inside 2-21 wide, 3-21 tall); false if none. */
    public static boolean lightNetherPortal(Level level, BlockPos cell) {
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
            Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH, left = right.getOpposite();
            BlockPos b = cell;
            for (int i = 0; i < 21 && empty(level, b.below()); i++) b = b.below();
            if (!obsidian(level, b.below())) continue;
            for (int i = 0; i < 21 && empty(level, b.relative(left)) && obsidian(level, b.relative(left).below()); i++) b = b.relative(left);
            if (!obsidian(level, b.relative(left))) continue;
            int w = 0;
            while (w <= 21 && empty(level, b.relative(right, w)) && obsidian(level, b.relative(right, w).below())) w++;
            if (w < 2 || w > 21 || !obsidian(level, b.relative(right, w))) continue;
            int h = 0;
            while (h <= 21 && row(level, b.above(h), right, w, true) && obsidian(level, b.relative(left).above(h)) && obsidian(level, b.relative(right, w).above(h))) h++;
            if (h < 3 || h > 21 || !row(level, b.above(h), right, w, false)) continue;
            BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
            for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) level.setBlock(b.relative(right, i).above(j), portal, 18);
            return true;
        }
        return false;
    }

    private static boolean row(Level level, BlockPos from, Direction right, int w, boolean empty) {
        for (int i = 0; i < w; i++) if (empty ? !empty(level, from.relative(right, i)) : !obsidian(level, from.relative(right, i))) return false;
        return true;
    }

    private static boolean empty(Level level, BlockPos p) { return level.getBlockState(p).isAir() || level.getBlockState(p).is(Blocks.FIRE); }

    private static boolean obsidian(Level level, BlockPos p) { return level.getBlockState(p).is(Blocks.OBSIDIAN); }

    /** When the frame at {@code frame} completes a ring of 12 frames with eyes, the 3x3 inside becomes end portal. */
    public static void fillEndPortal(Level level, BlockPos frame) {
        for (BlockPos r : RING) {
            BlockPos mid = frame.offset(r.multiply(-1));
            boolean whole = true;
            for (BlockPos q : RING) {
                BlockState s = level.getBlockState(mid.offset(q));
                whole &= s.is(Blocks.END_PORTAL_FRAME) && s.getValue(EndPortalFrameBlock.HAS_EYE);
            }
            if (!whole) continue;
            for (BlockPos p : BlockPos.betweenClosed(mid.offset(-1, 0, -1), mid.offset(1, 0, 1))) level.setBlock(p, Blocks.END_PORTAL.defaultBlockState(), 2);
            return;
        }
    }
}
