/*
 * Plans a boat route across water from a launch point toward a destination, then answers position,
 * heading and nearest-point queries along it. plan samples surface heights into a bounded grid,
 * marks water cells level with the launch surface, and computes each water cell's distance to
 * land. It then runs Dijkstra over those cells, picks an end cell beside usable shore, and reduces
 * the cell path to straight legs. The constructor builds cumulative arc lengths, which pointAt,
 * yawAt and closestS share; openAt reads the kept clearance grid.
 */
package tellarix.march;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A water route for a march: an XZ path through open water plus, when found,
 * the land cell next to the water where it ends.
 */
final class WaterRoute {
    private static final int PAD = 96;       // search margin around the endpoints
    private static final int MAX_SIDE = 448; // largest side of the search grid
    private static final int LEG_CLEAR = 2;  // clearance a straight leg needs along its length
    private static final int PULL_AHEAD = 64; // farthest cell a leg may skip ahead to

    final List<Vec3> pts; // XZ points at the launch height
    private final double[] cum;
    final double length;
    final Vec3 shore;     // land point where the route ends (null if none)

    private final int x0, z0, w, h; // grid origin (block coords) + size
    private final byte[] clear;     // per cell: 0 = land; else clearance capped at 8

    private WaterRoute(List<Vec3> pts, Vec3 shore, int x0, int z0, int w, int h, byte[] clear) {
        this.pts = pts;
        this.shore = shore;
        this.x0 = x0;
        this.z0 = z0;
        this.w = w;
        this.h = h;
        this.clear = clear;
        this.cum = new double[pts.size()];
        // cum[0] stays 0, and each entry adds the XZ length of one leg, so cum is the arc length
        // at each point and length is its last entry.
        for (int i = 1; i < pts.size(); i++) cum[i] = cum[i - 1] + horiz(pts.get(i - 1), pts.get(i));
        this.length = cum[cum.length - 1];
    }

    /** Degenerate route: head straight at the goal at the start height. */
    static WaterRoute straight(Vec3 from, Vec3 dest) {
        // With a zero-size grid and a null clearance array, openAt reports every position as open
        // for this route.
        return new WaterRoute(List.of(from, new Vec3(dest.x, from.y, dest.z)), null, 0, 0, 0, 0, null);
    }

    /** Plan from a launch point toward a destination. */
    static WaterRoute plan(ServerLevel level, Vec3 from, Vec3 dest) {
        int ax = (int) Math.floor(from.x), az = (int) Math.floor(from.z);
        int bx = (int) Math.floor(dest.x), bz = (int) Math.floor(dest.z);

        int gx0 = Math.min(ax, bx) - PAD, gx1 = Math.max(ax, bx) + PAD;
        int gz0 = Math.min(az, bz) - PAD, gz1 = Math.max(az, bz) + PAD;
        // When the padded span exceeds MAX_SIDE, the grid keeps PAD blocks behind the start and
        // extends toward the destination. For example, ax=0 and bx=1000 give gx0=-96 and gx1=351,
        // so the destination lies outside the grid.
        if (gx1 - gx0 + 1 > MAX_SIDE) { gx0 = ax <= bx ? ax - PAD : ax - MAX_SIDE + PAD + 1; gx1 = gx0 + MAX_SIDE - 1; }
        if (gz1 - gz0 + 1 > MAX_SIDE) { gz0 = az <= bz ? az - PAD : az - MAX_SIDE + PAD + 1; gz1 = gz0 + MAX_SIDE - 1; }
        int w = gx1 - gx0 + 1, h = gz1 - gz0 + 1, n = w * h;

        int surf = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ax, az); // where we stand
        byte[] clear = new byte[n];
        int[] top = new int[n];
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            int wx = gx0 + x, wz = gz0 + z, i = z * w + x;
            // Cells in unloaded chunks are marked with MIN_VALUE and keep clearance 0, so they
            // count as land and are never chosen as shore.
            if (!level.hasChunk(wx >> 4, wz >> 4)) { top[i] = Integer.MIN_VALUE; continue; }
            int t = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
            top[i] = t;
            // A cell counts as water only if its surface is within one block of the launch surface
            // and the block just under the heightmap top is water.
            if (Math.abs(t - surf) <= 1 && level.getFluidState(mp.set(wx, t - 1, wz)).is(FluidTags.WATER)) clear[i] = 1;
        }

        // Clearance: distance to land with the map edge counted as shore,
        // so open water off the corner of the grid is not mistaken for wide.
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // This is a multi-source breadth-first search seeded from every land cell at 0 and every
        // edge water cell at 1, so d becomes the step distance to the nearest land or grid edge.
        byte[] d = new byte[n];
        Arrays.fill(d, (byte) 127);
        for (int i = 0; i < n; i++) {
            int x = i % w, z = i / w;
            if (clear[i] == 0) { d[i] = 0; q.add(i); }
            else if (x == 0 || z == 0 || x == w - 1 || z == h - 1) { d[i] = 1; q.add(i); }
        }
        while (!q.isEmpty()) {
            int i = q.poll(), x = i % w, z = i / w;
            // Expansion stops at 8 because clearance is capped at 8 anyway, which bounds the work
            // in open water.
            if (d[i] >= 8) continue;
            int[] nb = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, z > 0 ? i - w : -1, z < h - 1 ? i + w : -1};
            for (int j : nb) if (j >= 0 && d[j] > d[i] + 1) { d[j] = (byte) (d[i] + 1); q.add(j); }
        }
        for (int i = 0; i < n; i++) if (clear[i] != 0) clear[i] = (byte) Math.max(1, Math.min(8, d[i]));

        // The search starts from the launch cell. If no water lies within 10 rings of it, the
        // route falls back to a straight line.
        int start = nearestWater(clear, w, h, ax - gx0, az - gz0);
        if (start < 0) return straight(from, dest);

        // Dijkstra from the launch water across clear cells.
        double[] cost = new double[n]; Arrays.fill(cost, Double.MAX_VALUE);
        int[] parent = new int[n]; Arrays.fill(parent, -1);
        PriorityQueue<double[]> pq = new PriorityQueue<>((p, r) -> Double.compare(p[0], r[0]));
        cost[start] = 0; pq.add(new double[]{0, start});
        while (!pq.isEmpty()) {
            double[] cur = pq.poll();
            int i = (int) cur[1];
            // Stale queue entries whose cost has since improved are skipped instead of being
            // removed from the queue.
            if (cur[0] > cost[i]) continue;
            int x = i % w, z = i / w;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                int j = nz * w + nx;
                if (clear[j] == 0) continue;
                // A diagonal step is refused when either orthogonal neighbour is land, so paths
                // never cut a land corner.
                if (dx != 0 && dz != 0 && (clear[z * w + nx] == 0 || clear[nz * w + x] == 0)) continue;
                // The step cost is scaled by the target cell's penalty. For example, a diagonal
                // step into a clearance-2 cell costs 1.4142 × 2 ≈ 2.83.
                double c = cur[0] + (dx != 0 && dz != 0 ? 1.4142 : 1.0) * penalty(clear[j]);
                if (c < cost[j]) { cost[j] = c; parent[j] = i; pq.add(new double[]{c, j}); }
            }
        }

        // Score reachable water cells next to loaded land at surface height:
        // nearest the destination, with a small bias toward cheaper paths.
        // Without such land, fall back to the reachable cell nearest the destination.
        int goal = -1, land = -1;
        double best = Double.MAX_VALUE, fallback = Double.MAX_VALUE;
        int fb = -1;
        for (int i = 0; i < n; i++) {
            if (clear[i] == 0 || cost[i] == Double.MAX_VALUE) continue;
            int x = i % w, z = i / w;
            double dd = Math.hypot(gx0 + x + 0.5 - dest.x, gz0 + z + 0.5 - dest.z);
            if (dd < fallback) { fallback = dd; fb = i; }
            int[] nb = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, z > 0 ? i - w : -1, z < h - 1 ? i + w : -1};
            for (int j : nb) {
                if (j < 0 || clear[j] != 0) continue;
                // The shore cell must be loaded and have its top at the launch surface or one
                // block above it.
                if (top[j] == Integer.MIN_VALUE || top[j] < surf || top[j] > surf + 1) continue;
                // The cost bias is small. A cell 10 blocks away with cost 40 scores 12, which
                // loses to a cell 11 blocks away with cost 10, which scores 11.5.
                double s = dd + 0.05 * cost[i];
                if (s < best) { best = s; goal = i; land = j; }
            }
        }
        if (goal < 0) goal = fb;
        if (goal < 0) return straight(from, dest);

        List<Integer> cells = new ArrayList<>();
        // Following parent links ends at the start cell, whose parent stays -1.
        for (int i = goal; i >= 0; i = parent[i]) cells.add(i);
        Collections.reverse(cells);

        // Greedy string-pull: from each cell, jump to the farthest cell (at most
        // PULL_AHEAD ahead) that a straight leg reaches through clear water.
        double y = from.y;
        List<Vec3> pts = new ArrayList<>();
        pts.add(new Vec3(from.x, y, from.z));
        // The first point is the exact launch position, not the start cell's centre, and every
        // later point is a cell centre.
        for (int i = 0; i < cells.size() - 1; ) {
            int j = Math.min(cells.size() - 1, i + PULL_AHEAD);
            while (j > i + 1 && !open(clear, w, h, cells.get(i), cells.get(j))) j--;
            int c = cells.get(j);
            pts.add(new Vec3(gx0 + c % w + 0.5, y, gz0 + c / w + 0.5));
            i = j;
        }
        // A path of one cell adds no legs, and the constructor needs at least two points for a
        // non-zero route.
        if (pts.size() == 1) { // the start cell is already the goal
            pts.add(new Vec3(gx0 + goal % w + 0.5, y, gz0 + goal / w + 0.5));
        }
        Vec3 shore = land < 0 ? null
                : new Vec3(gx0 + land % w + 0.5, top[land], gz0 + land / w + 0.5);
        return new WaterRoute(pts, shore, gx0, gz0, w, h, clear);
    }

    private static double penalty(int clear) {
        // Cells with clearance 4 or more cost the base rate, while clearance 1 costs four times as
        // much, which pushes paths away from the banks.
        return clear >= 4 ? 1.0 : clear == 3 ? 1.3 : clear == 2 ? 2.0 : 4.0;
    }

    /** Search square rings outward (radius up to 10) and return the clearest
     *  water cell in the first ring that has any, or -1 if none. */
    private static int nearestWater(byte[] clear, int w, int h, int x, int z) {
        for (int r = 0; r <= 10; r++) {
            int best = -1, bestC = 0;
            for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                // Only cells on the ring's border are examined, so each radius tests new cells.
                // Clearance 0 never beats bestC, so land is never returned.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                int c = clear[nz * w + nx];
                if (c > bestC) { bestC = c; best = nz * w + nx; }
            }
            if (best >= 0) return best;
        }
        return -1;
    }

    /** Whether a straight line between two cells stays on cells with at least
     *  LEG_CLEAR clearance, lowered to the smaller clearance of the two ends. */
    private static boolean open(byte[] clear, int w, int h, int a, int b) {
        // Lowering need to the clearance at the narrower end lets legs leave or reach a cell near
        // the bank.
        int need = Math.min(LEG_CLEAR, Math.min(clear[a], clear[b]));
        double ax = a % w + 0.5, az = a / w + 0.5, bx = b % w + 0.5, bz = b / w + 0.5;
        double len = Math.hypot(bx - ax, bz - az);
        // The leg is sampled every 0.4 blocks, excluding both ends. For example, a 10-block leg
        // gives 25 steps and 24 interior samples.
        int steps = Math.max(1, (int) Math.ceil(len / 0.4));
        for (int k = 1; k < steps; k++) {
            double t = (double) k / steps;
            int x = (int) Math.floor(ax + (bx - ax) * t);
            int z = (int) Math.floor(az + (bz - az) * t);
            if (x < 0 || z < 0 || x >= w || z >= h || clear[z * w + x] < need) return false;
        }
        return true;
    }

    /** Whether the cell at x,z has at least {@code need} clearance; true without
     *  a grid, false outside it. */
    boolean openAt(double x, double z, int need) {
        // Only straight routes have no grid.
        if (clear == null) return true;
        int gx = (int) Math.floor(x) - x0, gz = (int) Math.floor(z) - z0;
        if (gx < 0 || gz < 0 || gx >= w || gz >= h) return false;
        return clear[gz * w + gx] >= need;
    }

    Vec3 pointAt(double s) {
        // Arc lengths outside the route are clamped to its ends.
        if (s <= 0) return pts.get(0);
        if (s >= length) return pts.get(pts.size() - 1);
        int i = 1;
        while (i < cum.length - 1 && cum[i] < s) i++;
        Vec3 a = pts.get(i - 1), b = pts.get(i);
        double seg = cum[i] - cum[i - 1];
        // A zero-length leg returns its end point rather than dividing by zero. The height is
        // taken from the leg's start, since every point shares the launch height.
        double t = seg < 1e-6 ? 1 : (s - cum[i - 1]) / seg;
        return new Vec3(a.x + (b.x - a.x) * t, a.y, a.z + (b.z - a.z) * t);
    }

    float yawAt(double s) {
        // The heading spans from one block behind s to two blocks ahead, which smooths turns at
        // leg joints.
        Vec3 a = pointAt(Math.max(0, s - 1)), b = pointAt(Math.min(length, s + 2));
        double dx = b.x - a.x, dz = b.z - a.z;
        if (dx * dx + dz * dz < 1e-6) { // zero-length window at the end: use the last segment
            a = pts.get(Math.max(0, pts.size() - 2));
            b = pts.get(pts.size() - 1);
            dx = b.x - a.x;
            dz = b.z - a.z;
        }
        // Heading toward +z gives 0 degrees and heading toward +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Closest arc length on the route to {@code p}. */
    double closestS(Vec3 p) {
        double bestS = 0, bestD = Double.MAX_VALUE;
        for (int i = 1; i < pts.size(); i++) {
            Vec3 a = pts.get(i - 1), b = pts.get(i);
            double ex = b.x - a.x, ez = b.z - a.z;
            double l2 = ex * ex + ez * ez;
            // The projection onto each leg is clamped to the leg. A degenerate leg projects to its
            // start.
            double t = l2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * ex + (p.z - a.z) * ez) / l2));
            double qx = a.x + ex * t - p.x, qz = a.z + ez * t - p.z;
            double dd = qx * qx + qz * qz;
            // Strict less-than keeps the earlier leg when two legs are equally close.
            if (dd < bestD) { bestD = dd; bestS = cum[i - 1] + t * Math.sqrt(l2); }
        }
        return bestS;
    }

    private static double horiz(Vec3 a, Vec3 b) {
        // The y difference is ignored, so route lengths are purely horizontal.
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
