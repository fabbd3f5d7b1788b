/*
 * Runs boat marches for bot teams: start gathers a team's living bots in one level, picks launch
 * water, reuses or spawns boats, plans a water route, then registers the convoy in two static
 * maps, one keyed by team and one by bot. Each server tick drives every convoy through a boarding
 * phase and then a sailing phase, in which boats are moved directly by position toward formation
 * slots around an anchor that advances along the route. Per-bot ticks keep seated bots still and
 * walk the others to their boat or to the destination. When the boats land or are lost, crews are
 * put ashore, spawned boats are removed, and the team may be handed to a foot march.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/**
 * Boat march. The team's bots board boats near launch water, the boats sail
 * in formation along a planned water route, the crews are put ashore near the
 * end of it, and the team then marches the rest of the way on foot.
 */
public final class BoatConvoy {

    /** Riders a boat can take. */
    private static final int SEATS = 2;

    /** Blocks between boats in the formation and between launch spots. */
    private static final double BOAT_SPACING = 3.0;

    /** Blocks per tick the convoy anchor advances along the route once enough boats are in formation. */
    private static final double ANCHOR_SPEED = 0.30;
    /** Most blocks a boat is moved per tick. */
    private static final double BOAT_SPEED = 0.42;
    /** A boat within this of its slot is "in formation". */
    private static final double FORMED = 4.0;
    /**
     * A crew member this close to its boat, in blocks, is seated at once during boarding.
     */
    private static final double BOARD_REACH = 3.2;
    /**
     * Ticks of boarding after which any crew member within FIND_RANGE is seated; five ticks later
     * the boats sail regardless.
     */
    private static final int BOARD_TIMEOUT = 300;
    /**
     * Radius in blocks of the disc around the team centre searched for launch water.
     */
    private static final int LAUNCH_RANGE = 32;
    /**
     * Half the side of the box searched for free boats, and the farthest a late boarder may be and
     * still be seated.
     */
    private static final double FIND_RANGE = 48.0;
    /**
     * Ticks a boat may barely move while away from its target before it switches to recovery
     * steering.
     */
    private static final int STUCK_TICKS = 30;
    /**
     * Most ticks of sailing before crews are unloaded anyway; it also cuts short the wait for
     * swimmers.
     */
    private static final int SAIL_TIMEOUT = 3600;
    /** How long we wait for swimmers to reach land before letting the convoy finish. */
    private static final int SWIM_WAIT = 600;

    /** Tag on boats spawned by the convoy. */
    private static final String TAG = "tellarix_convoy";

    /** {@code -Dtellarix.airliftdebug=true}: logs the planned route and the convoy's progress. */
    private static final boolean DEBUG = Boolean.getBoolean("tellarix.airliftdebug");

    /**
     * BOARD lasts until every crew member is seated or boarding times out; SAIL lasts until end is
     * called.
     */
    private enum Phase { BOARD, SAIL }

    /** One boat. */
    private static final class Boat {
        /**
         * Compared by identity with a rider's vehicle to tell whether that rider is aboard.
         */
        final Entity e;
        /**
         * True only for boats this class created; only these are discarded by dropBoats, reused
         * boats stay in the world.
         */
        final boolean spawned;
        /**
         * Scoreboard names as given, not lowercased; used to resolve riders and to clear their
         * seat entries.
         */
        final List<String> crew = new ArrayList<>();
        /**
         * Consecutive ticks with a move under 0.02 blocks while more than a block from the target.
         */
        int still;
        int recover;     // >0: steering at the route ahead, not the slot
        /**
         * Set by unload; landed boats are skipped by sail and separate, and their crew go back to
         * the normal AI once off the boat.
         */
        boolean landed;

        Boat(Entity e, boolean spawned) {
            this.e = e;
            this.spawned = spawned;
        }
    }

    /** One running convoy for one team. */
    public static final class Convoy {
        /**
         * Overwritten by start from the riders argument; compared with the boat's passenger count
         * during boarding.
         */
        int seats = SEATS;
        /**
         * Team name as given; the CONVOYS key is its lowercase form.
         */
        public final String team;
        final ServerLevel level;
        final Vec3 dest;
        final String dimension;
        /**
         * shape lays out the boat slots and is never NONE; formation is handed unchanged to the
         * foot march.
         */
        final FollowFormation.Type shape;
        final FollowFormation.Type formation;
        final int rowWidth;
        final TeamMarch.Arrival arrival;

        final List<Boat> boats = new ArrayList<>();
        // Lowercase bot name to its boat.
        final Map<String, Boat> seat = new HashMap<>();
        /**
         * Crew names in seating order; end walks this list, so it still reaches bots whose seat
         * entries were removed.
         */
        final List<String> order = new ArrayList<>();

        // Lowercase names of bots whose boat was lost before landing; they walk to the destination.
        final java.util.Set<String> walking = new HashSet<>();

        // Ticks spent waiting for swimmers once the boats are gone.
        int swimWait;

        /**
         * phaseAge restarts at zero when boarding turns to sailing and drives both timeouts; age
         * counts every tick.
         */
        Phase phase = Phase.BOARD;
        int age;
        int phaseAge;

        // Formation anchor on the route and its heading.
        Vec3 anchor;
        /**
         * Route heading at the anchor in degrees, fed to the formation slot layout.
         */
        float yaw;

        // The planned water route; s is the distance travelled along it.
        WaterRoute route;
        /**
         * Starts at 0 and is clamped to route.length; slot also uses it to place fallback points
         * behind the anchor.
         */
        double s;

        // Ticks spent at the end of the route.
        int endAge;

        /**
         * Boats spawned rather than reused by start.
         */
        public int spawnedCount;

        /**
         * Route, anchor, yaw and seats are filled in by start after construction, so a Convoy
         * cannot sail before start returns it.
         */
        Convoy(String team, ServerLevel level, Vec3 dest, String dimension,
                FollowFormation.Type formation, int rowWidth, TeamMarch.Arrival arrival) {
            this.team = team;
            this.level = level;
            this.dest = dest;
            this.dimension = dimension;
            this.formation = formation;
            // No formation falls back to a grid for the boats.
            this.shape = formation == FollowFormation.Type.NONE ? FollowFormation.Type.GRID : formation;
            this.rowWidth = rowWidth;
            this.arrival = arrival;
        }

        /** How many boats are in the convoy. */
        public int boatCount() {
            return boats.size();
        }

        /** How many bots have a seat. */
        public int botCount() {
            // Counts bots still holding a seat, which drops as boats are lost or bots fail to
            // board.
            return seat.size();
        }
    }

    /**
     * Lowercase team name to its running convoy; at most one per team, since start stops the old
     * one first.
     */
    private static final Map<String, Convoy> CONVOYS = new HashMap<>();

    /** Lowercase bot name to its convoy. */
    private static final Map<String, Convoy> BY_BOT = new HashMap<>();

    private BoatConvoy() {}

    /**
     * Both maps are keyed with Locale.ROOT lowercase, so lookups ignore case whatever the server
     * locale.
     */
    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Starts a boat convoy for a team. Groups the bots into boats, reuses free
     * boats nearby unless {@code spawnAll}, spawns the rest at launch water
     * near the team, and plans a water route to {@code dest}.
     * Throws {@link IllegalStateException} when the convoy cannot be started.
     */
    public static Convoy start(MinecraftServer server, ServerLevel level, TeamManager.BotTeam team,
            Vec3 dest, String dimension, FollowFormation.Type formation, int rowWidth,
            TeamMarch.Arrival arrival, boolean spawnAll, int riders) {
        // Clears any earlier convoy of this team, without marching, before the new one claims
        // boats and bots.
        stop(team.getName());
        // Riders per boat, at most two.
        final int seats = riders >= 1 ? Math.min(SEATS, riders) : SEATS;
        // An absent registry entry is reported as boats being unsupported.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(Identifier.withDefaultNamespace("oak_boat"))
                .orElse(null);
        if (type == null) {
            throw new IllegalStateException("No boats on this Minecraft version.");
        }
        List<ServerPlayer> bots = new ArrayList<>();
        for (String n : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            // Dead bots, missing bots and bots in another level are left out of the convoy
            // entirely.
            if (p != null && p.isAlive() && p.level() == level) {
                bots.add(p);
            }
        }
        if (bots.isEmpty()) {
            throw new IllegalStateException("No bots of team " + team.getName()
                    + " are in this dimension.");
        }

        // Mean position of the bots, used as the centre for the water search and the free-boat
        // search.
        Vec3 centre = Vec3.ZERO;
        for (ServerPlayer p : bots) {
            centre = centre.add(p.position());
        }
        centre = centre.scale(1.0 / bots.size());

        // Ceiling division: 5 bots with 2 seats need (5 + 1) / 2 = 3 boats.
        int needed = (bots.size() + seats - 1) / seats;
        // May return fewer spots than needed; the grouping loop then stops early and the remaining
        // bots get no seat.
        List<Vec3> spots = launchSpots(level, centre, dest, needed);
        if (spots.isEmpty()) {
            throw new IllegalStateException("No water within " + LAUNCH_RANGE
                    + " blocks of team " + team.getName() + ".");
        }

        Convoy c = new Convoy(team.getName(), level, dest, dimension, formation, rowWidth, arrival);
        c.seats = seats;

        // Free boats nearby are reused, nearest first, unless told to spawn all.
        List<Entity> free = new ArrayList<>();
        if (!spawnAll) {
            Vec3 cc = centre;
            // Inflating a point by FIND_RANGE gives a cube, not a sphere, around the centre.
            AABB box = new AABB(centre, centre).inflate(FIND_RANGE);
            free.addAll(level.getEntities((Entity) null, box,
                    e -> e.getType() == type && e.isAlive() && !e.isVehicle() && !inUse(e)));
            free.sort((a, b) -> Double.compare(a.distanceToSqr(cc), b.distanceToSqr(cc)));
        }

        // Each group is a seed bot and its nearest teammates; the group gets
        // the launch spot nearest the seed.
        List<ServerPlayer> left = new ArrayList<>(bots);
        // Stops when bots or spots run out, whichever comes first.
        while (!left.isEmpty() && !spots.isEmpty()) {
            // The seed is whichever bot is first in the list, so groups follow team order rather
            // than a global clustering.
            ServerPlayer first = left.remove(0);
            List<ServerPlayer> g = new ArrayList<>(List.of(first));
            // Re-sorting each round puts the seed's nearest remaining teammates at the front.
            left.sort((a, b) -> Double.compare(a.distanceToSqr(first), b.distanceToSqr(first)));
            while (g.size() < seats && !left.isEmpty()) {
                g.add(left.remove(0));
            }
            spots.sort((a, b) -> Double.compare(a.distanceToSqr(first.position()),
                    b.distanceToSqr(first.position())));
            Vec3 spot = spots.remove(0);

            boolean spawned = false;
            Entity e;
            // A reused boat is moved onto the spot and keeps spawned false, so it is never
            // discarded later.
            if (!free.isEmpty()) {
                e = free.remove(0);
                e.setPos(spot.x, spot.y, spot.z);
            } else {
                e = type.create(level, EntitySpawnReason.TRIGGERED);
                // If creation fails, this group's bots and spot are already removed from their
                // lists and are dropped as the loop moves on.
                if (e == null) {
                    continue;
                }
                e.setPos(spot.x, spot.y, spot.z);
                // The tag marks convoy-spawned boats on the entity itself.
                e.addTag(TAG);
                level.addFreshEntity(e);
                level.sendParticles(ParticleTypes.SPLASH, spot.x, spot.y + 0.5, spot.z,
                        20, 0.6, 0.2, 0.6, 0.1);
                spawned = true;
                c.spawnedCount++;
            }
            // Face the destination.
            e.setYRot(yawTo(spot, dest));

            Boat b = new Boat(e, spawned);
            for (ServerPlayer p : g) {
                String n = p.getScoreboardName();
                b.crew.add(n);
                c.seat.put(key(n), b);
                c.order.add(n);
            }
            c.boats.add(b);
        }
        // Happens when every create call failed.
        if (c.boats.isEmpty()) {
            throw new IllegalStateException("Could not put any boats in the water.");
        }

        // Plan from the boats' centre, not the bots', since the bots start on land.
        Vec3 lc = Vec3.ZERO;
        for (Boat b : c.boats) {
            lc = lc.add(b.e.position());
        }
        lc = lc.scale(1.0 / c.boats.size());
        // The anchor, the slots, recovery steering and the landing fallback all read from this
        // route.
        c.route = WaterRoute.plan(level, lc, dest);
        if (DEBUG) {
            TellaRix.LOGGER.info("[TellaRix] [ConvoyDBG] route {} blocks via {} shore {}",
                    Math.round(c.route.length), c.route.pts, c.route.shore);
        }
        // The anchor starts at the beginning of the route.
        c.anchor = c.route.pointAt(0.0);
        c.yaw = c.route.yawAt(0.0);

        // Any foot march for the team is stopped too; end restarts one itself when the convoy
        // finishes.
        TeamMarch.stop(team.getName());
        // A team runs one travel mode at a time, so the others are switched off.
        GhastAirlift.stop(team.getName());
        HorseRide.stop(team.getName());
        // Registered only after the checks that throw, so a failed start leaves no convoy entry
        // behind.
        CONVOYS.put(key(team.getName()), c);
        for (String n : c.order) {
            BY_BOT.put(key(n), c);
        }
        return c;
    }

    /**
     * Case-insensitive through key; null when the team has no convoy.
     */
    public static Convoy get(String team) {
        return CONVOYS.get(key(team));
    }

    /** Stops a team's convoy without continuing on foot. */
    public static Convoy stop(String team) {
        // Returns the convoy that was stopped, or null when the team had none.
        Convoy c = CONVOYS.get(key(team));
        if (c != null) {
            end(c, false);
        }
        return c;
    }

    /**
     * Linear scan over every boat of every convoy by entity identity, so a free boat is never
     * taken from another running convoy.
     */
    private static boolean inUse(Entity e) {
        for (Convoy c : CONVOYS.values()) {
            for (Boat b : c.boats) {
                if (b.e == e) {
                    return true;
                }
            }
        }
        return false;
    }

    // Launch spots: surface water within LAUNCH_RANGE of the team centre, near the team
    // and leaning toward the destination, at least BOAT_SPACING apart.

    private static List<Vec3> launchSpots(ServerLevel level, Vec3 centre, Vec3 dest, int n) {
        List<Vec3> water = new ArrayList<>();
        int cx = (int) Math.floor(centre.x);
        int cz = (int) Math.floor(centre.z);
        for (int dx = -LAUNCH_RANGE; dx <= LAUNCH_RANGE; dx++) {
            for (int dz = -LAUNCH_RANGE; dz <= LAUNCH_RANGE; dz++) {
                // Keeps the scan to a disc; with range 32 that is about 3,200 columns.
                if (dx * dx + dz * dz > LAUNCH_RANGE * LAUNCH_RANGE) {
                    continue;
                }
                int x = cx + dx;
                int z = cz + dz;
                // MOTION_BLOCKING counts fluids, so when a column ends in water, top is the
                // surface water block itself.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                if (isWater(level, x, top, z)) {
                    // The spot is the centre of the block above the water, where a boat floats.
                    water.add(new Vec3(x + 0.5, top + 1.0, z + 0.5));
                }
            }
        }
        if (water.isEmpty()) {
            return water;
        }
        Vec3 toward = new Vec3(dest.x - centre.x, 0.0, dest.z - centre.z);
        // With the destination on the centre column the direction is zero and the score is plain
        // distance.
        Vec3 dir = toward.lengthSqr() > 1e-6 ? toward.normalize() : Vec3.ZERO;
        // Prefer near water, weighted toward the destination.
        water.sort((a, b) -> Double.compare(score(a, centre, dir), score(b, centre, dir)));
        // Then take spots clustered around the best one.
        Vec3 first = water.get(0);
        // Re-sorting by distance to the best spot keeps the boats together instead of spreading
        // them along the bank.
        water.sort((a, b) -> Double.compare(a.distanceToSqr(first), b.distanceToSqr(first)));
        List<Vec3> out = new ArrayList<>();
        for (Vec3 w : water) {
            boolean clear = true;
            for (Vec3 o : out) {
                // Greedy pick: each new spot must be at least BOAT_SPACING from every spot already
                // chosen.
                if (horiz(o, w) < BOAT_SPACING) {
                    clear = false;
                    break;
                }
            }
            if (clear && roomy(level, w)) {
                out.add(w);
                if (out.size() >= n) {
                    break;
                }
            }
        }
        return out;
    }

    private static double score(Vec3 w, Vec3 centre, Vec3 dir) {
        Vec3 d = new Vec3(w.x - centre.x, 0.0, w.z - centre.z);
        // Distance minus half the part toward the destination, lower is better: 10 blocks straight
        // ahead scores 10 - 5 = 5, 10 blocks to the side scores 10, and 10 blocks behind scores
        // 15.
        return d.length() - 0.5 * d.dot(dir);
    }

    /** At least three of the four neighbours of the spot's water block are water. */
    private static boolean roomy(ServerLevel level, Vec3 w) {
        int x = (int) Math.floor(w.x);
        // Minus one because spots sit one block above their water block.
        int y = (int) Math.floor(w.y) - 1;
        int z = (int) Math.floor(w.z);
        int n = 0;
        if (isWater(level, x + 1, y, z)) {
            n++;
        }
        if (isWater(level, x - 1, y, z)) {
            n++;
        }
        if (isWater(level, x, y, z + 1)) {
            n++;
        }
        if (isWater(level, x, y, z - 1)) {
            n++;
        }
        return n >= 3;
    }

    private static boolean isWater(ServerLevel level, int x, int y, int z) {
        // Any water fluid state counts, including flowing water.
        return level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER);
    }

    /** Water in the point's block or the block below it. */
    private static boolean waterAt(ServerLevel level, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int by = (int) Math.floor(y);
        // Also checking one block down lets a boat whose position is in the air block above the
        // surface still count as on water.
        return isWater(level, bx, by, bz) || isWater(level, bx, by - 1, bz);
    }

    // Per-bot and server tick hooks, both keyed by bot name.

    /**
     * Drives a convoy bot: bots whose boat was lost walk to the destination,
     * seated bots sit still facing the boat's way, and boarding bots walk to
     * their boat. Returns false when the normal AI should handle the bot.
     */
    public static boolean tickBot(ServerPlayer bot, MinecraftServer server,
            Consumer<Vec3> chase) {
        // Fast path for servers with no convoy running.
        if (BY_BOT.isEmpty()) {
            return false;
        }
        Convoy c = BY_BOT.get(key(bot.getScoreboardName()));
        if (c == null) {
            return false;
        }
        // Bots whose boat was lost walk to the destination in any phase.
        if (c.walking.contains(key(bot.getScoreboardName()))) {
            // Checked before the seat lookup, because a lost boat clears its crew's seats while
            // they still need driving.
            return MountWalk.walk(bot, c.dest, chase);
        }
        Boat b = c.seat.get(key(bot.getScoreboardName()));
        // No seat, or landed and off the boat: leave the bot to the normal AI.
        if (b == null || (b.landed && bot.getVehicle() != b.e)) {
            return false;
        }
        // Seated bots get no movement input and copy the boat's heading each tick, since sail
        // turns the boat directly.
        if (bot.getVehicle() == b.e) {
            BotCommands.stopMoving(bot);
            bot.setShiftKeyDown(false);
            bot.setSprinting(false);
            bot.setYRot(b.e.getYRot());
            bot.setYHeadRot(b.e.getYRot());
            return true;
        }
        // The boat stays where start put it during boarding, so the bot walks to a fixed point.
        if (c.phase == Phase.BOARD) {
            MountWalk.approach(bot, b.e.position(), chase);
            return true;
        }
        // Off the boat while sailing: leave it to the normal AI.
        return false;
    }

    /** Server tick hook. */
    public static void serverTick(MinecraftServer server) {
        if (CONVOYS.isEmpty()) {
            return;
        }
        // Iterates over a copy because end, called from tick or the catch, removes entries from
        // CONVOYS.
        for (Convoy c : new ArrayList<>(CONVOYS.values())) {
            try {
                tick(server, c);
            } catch (Throwable t) {
                TellaRix.LOGGER.error("[TellaRix] boat convoy failed", t);
                end(c, false);
            }
        }
    }

    private static void tick(MinecraftServer server, Convoy c) {
        c.age++;
        c.phaseAge++;

        // Forget boats that are gone: crew that had not landed walk, landed crew leave the convoy.
        c.boats.removeIf(b -> {
            if (b.e.isAlive() && !b.e.isRemoved()) {
                return false;
            }
            for (String n : b.crew) {
                c.seat.remove(key(n));
                if (!b.landed) {
                    c.walking.add(key(n));
                } else {
                    BY_BOT.remove(key(n));
                }
            }
            return true;
        });
        if (c.boats.isEmpty()) {
            // No boats left: end once nobody swims or the wait runs out.
            if (!swimming(server, c) || c.phaseAge > SAIL_TIMEOUT || ++c.swimWait > SWIM_WAIT) {
                end(c, true);
            }
            return;
        }

        if (c.phase == Phase.BOARD) {
            board(server, c);
        } else {
            sail(server, c);
        }
    }

    private static void board(MinecraftServer server, Convoy c) {
        // Seat bots within reach, or any within FIND_RANGE once boarding has timed out.
        boolean all = true;
        for (Boat b : c.boats) {
            for (String n : b.crew) {
                ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
                // Missing, dead or already seated bots are skipped, so a missing or dead bot never
                // holds back the all flag.
                if (p == null || !p.isAlive() || p.getVehicle() == b.e) {
                    continue;
                }
                boolean reach = p.distanceTo(b.e) <= BOARD_REACH;
                // After BOARD_TIMEOUT ticks the reach grows to FIND_RANGE, pulling distant bots
                // straight into the boat.
                boolean late = c.phaseAge > BOARD_TIMEOUT && p.distanceTo(b.e) < FIND_RANGE;
                // Seating is refused once the boat holds c.seats passengers, counting any other
                // rider.
                if ((reach || late) && b.e.getPassengers().size() < c.seats) {
                    // Dismount from anything else first.
                    p.stopRiding();
                    // Seated directly from where the bot stands, with no walk needed.
                    p.startRiding(b.e, true, true);
                }
                if (p.getVehicle() != b.e) {
                    all = false;
                }
            }
        }

        // Five ticks of grace after the timeout let the long-range seating above take effect
        // before sailing.
        if (all || c.phaseAge > BOARD_TIMEOUT + 5) {
            // Bots that did not board leave the convoy, then the boats sail.
            for (Boat b : c.boats) {
                // A bot not aboard loses its seat and BY_BOT entry but stays in order, so end
                // still visits it; a boat may sail with no crew.
                b.crew.removeIf(n -> {
                    ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
                    if (p != null && p.getVehicle() == b.e) {
                        return false;
                    }
                    c.seat.remove(key(n));
                    BY_BOT.remove(key(n));
                    return true;
                });
            }
            c.phase = Phase.SAIL;
            // Resetting phaseAge makes SAIL_TIMEOUT count from departure.
            c.phaseAge = 0;
        }
    }

    private static void sail(MinecraftServer server, Convoy c) {
        int n = c.boats.size();
        int active = 0;
        int formed = 0;
        WaterRoute r = c.route;
        for (int i = 0; i < n; i++) {
            Boat b = c.boats.get(i);
            if (b.landed) {
                continue;
            }
            // Slots follow the boat's place in the list, so a lost boat shifts every later boat
            // into the slot before it.
            Vec3 slot = slot(c, i, n);
            Vec3 target = slot;
            if (b.recover > 0) {
                // Recovering: steer to a point a little ahead on the route, not the slot.
                target = r.pointAt(Math.min(c.s, r.closestS(b.e.position()) + 4.0));
                b.recover--;
            }
            double moved = steer(c, b, target);
            // Barely moving while away from the target for STUCK_TICKS: recover for a while.
            if (moved < 0.02 && horiz(b.e.position(), target) > 1.0) {
                if (++b.still >= STUCK_TICKS && b.recover == 0) {
                    // Forty ticks of recovery; still is reset, and recover must reach zero before
                    // another stall can start a new recovery.
                    b.recover = 40;
                    b.still = 0;
                }
            } else {
                b.still = 0;
            }
            active++;
            // Formation is measured against the slot even while a boat is recovering toward
            // another target.
            if (horiz(b.e.position(), slot) < FORMED) {
                formed++;
            }
        }
        // Runs after all steering so the push acts on this tick's positions.
        separate(c);

        // The anchor advances only while at least 3/4 of the boats are in formation.
        boolean atEnd = c.s >= r.length - 0.01;
        // Integer form of formed/active at least 3/4: with 8 active boats 6 formed is enough (24
        // >= 24) and 5 is not.
        if (!atEnd && formed * 4 >= active * 3) {
            // At 0.30 blocks per tick a 300-block route takes at least 1,000 ticks.
            c.s = Math.min(r.length, c.s + ANCHOR_SPEED);
            c.anchor = r.pointAt(c.s);
            c.yaw = r.yawAt(c.s);
        }
        if (atEnd) {
            // atEnd was taken before this tick's advance, so endAge starts counting on the tick
            // after the anchor reaches the end.
            c.endAge++;
        }
        if (DEBUG && c.phaseAge % 40 == 0) {
            TellaRix.LOGGER.info("[TellaRix] [ConvoyDBG] s {}/{} formed {}/{} anchor {}",
                    Math.round(c.s), Math.round(r.length), formed, active, c.anchor);
        }
        // Done when no boat is active, or at the route's end with all boats formed or after a wait.
        boolean done = active == 0 || (atEnd && (formed == active || c.endAge > 200));
        // Runs once: dropBoats empties the list, and later ticks take the no-boats branch in tick,
        // which keeps the swimmer wait going.
        if (done || c.phaseAge > SAIL_TIMEOUT) {
            for (Boat b : c.boats) {
                unload(server, c, b);
            }
            dropBoats(c);
            // Wait for swimmers to reach land before ending.
            if (!swimming(server, c) || c.phaseAge > SAIL_TIMEOUT || ++c.swimWait > SWIM_WAIT) {
                end(c, true);
            }
        }
    }

    /** A boat's formation slot, or a point back along the route when the slot is not open water. */
    private static Vec3 slot(Convoy c, int i, int n) {
        Vec3 slot = FollowFormation.slotWorldSpaced(c.shape, i, n, rowWidth(c),
                c.anchor, c.yaw, BOAT_SPACING);
        if (c.route.openAt(slot.x, slot.z, 1)) {
            // The slot takes the anchor's height, so its own computed height is not used.
            return new Vec3(slot.x, c.anchor.y, slot.z);
        }
        // Fallback spaces boats along the route behind the anchor: boat 0 at s - 3, boat 1 at s -
        // 6, clamped at the route start.
        return c.route.pointAt(Math.max(0.0, c.s - (i + 1) * BOAT_SPACING));
    }

    /**
     * Nudges apart boats closer than 1.6 blocks, never onto land.
     * Skipped for a single boat and for very large convoys.
     */
    private static void separate(Convoy c) {
        int n = c.boats.size();
        // The pairwise check grows with the square of the count, about 12,700 pairs at 160 boats.
        if (n < 2 || n > 160) {
            return;
        }
        // Compared with squared distances so most pairs need no square root.
        double min2 = 1.6 * 1.6;
        for (int i = 0; i < n; i++) {
            Boat a = c.boats.get(i);
            if (a.landed) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                Boat b = c.boats.get(j);
                if (b.landed) {
                    continue;
                }
                double dx = b.e.getX() - a.e.getX();
                double dz = b.e.getZ() - a.e.getZ();
                double d2 = dx * dx + dz * dz;
                if (d2 >= min2) {
                    continue;
                }
                // The later boat is pushed away from the earlier one.
                double d = Math.sqrt(d2);
                // Boats on the same point are pushed along +x.
                double ux = d < 1e-4 ? 1.0 : dx / d;
                double uz = d < 1e-4 ? 0.0 : dz / d;
                // 0.12 blocks per overlapping pair per tick, so a boat close to several others can
                // move several times.
                double nx = b.e.getX() + ux * 0.12;
                double nz = b.e.getZ() + uz * 0.12;
                // The push is dropped when it would leave water.
                if (waterAt(c.level, nx, b.e.getY(), nz)) {
                    b.e.setPos(nx, b.e.getY(), nz);
                }
            }
        }
    }

    /** True while any walking bot is alive and in water. */
    private static boolean swimming(MinecraftServer server, Convoy c) {
        for (String k : c.walking) {
            // walking holds lowercase keys, so bots are resolved here by the lowercased name.
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, k);
            if (p != null && p.isAlive() && p.isInWater()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a boat toward a target: tries the direct step, then x only, then
     * z only, and takes the first that stays on water with water a little
     * beyond it. Turns the boat to face the move.
     *
     * @return how far the boat moved, 0 when no step was possible.
     */
    private static double steer(Convoy c, Boat b, Vec3 to) {
        Entity e = b.e;
        double dx = to.x - e.getX();
        double dz = to.z - e.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Under 0.05 blocks away counts as arrived, with no move.
        if (h < 0.05) {
            return 0.0;
        }
        // Capped at BOAT_SPEED, so a boat 0.2 blocks away moves 0.2 and lands on its target.
        double s = Math.min(BOAT_SPEED, h);
        double sx = dx / h * s;
        double sz = dz / h * s;
        // The axis-only tries let a boat slide along a shore it cannot cross diagonally, keeping
        // only the x or z part of the step.
        double[][] tries = {{sx, sz}, {sx, 0}, {0, sz}};
        for (double[] t : tries) {
            // Skips a near-zero try, such as the x-only step of a move almost straight along z.
            if (Math.abs(t[0]) + Math.abs(t[1]) < 0.02) {
                continue;
            }
            double nx = e.getX() + t[0];
            double nz = e.getZ() + t[1];
            // Also require water 0.7 blocks beyond the step.
            double fx = nx + Math.signum(t[0]) * 0.7;
            double fz = nz + Math.signum(t[1]) * 0.7;
            if (waterAt(c.level, nx, e.getY(), nz) && waterAt(c.level, fx, e.getY(), fz)) {
                e.setPos(nx, e.getY(), nz);
                Vec3 dm = e.getDeltaMovement();
                // Horizontal velocity is cleared so the entity's own motion does not drift it away
                // from the set position.
                e.setDeltaMovement(0.0, dm.y, 0.0);
                // Minecraft yaw from the move: atan2(-x, z).
                float yaw = (float) Math.toDegrees(Math.atan2(-t[0], t[1]));
                e.setYRot(yaw);
                // Length of the step actually taken, shorter than the direct step when an
                // axis-only try was used.
                return Math.sqrt(t[0] * t[0] + t[1] * t[1]);
            }
        }
        return 0.0;
    }

    /**
     * Lands a boat's crew: looks for dry ground ahead of the boat toward the
     * destination and teleports the riders there side by side.
     */
    private static void unload(MinecraftServer server, Convoy c, Boat b) {
        // Marked landed first, so sail and separate skip it even when no rider is moved.
        b.landed = true;
        // Direction from this boat to the destination.
        Vec3 dir = new Vec3(c.dest.x - b.e.getX(), 0.0, c.dest.z - b.e.getZ());
        // A boat directly over the destination lands toward +z.
        dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : new Vec3(0.0, 0.0, 1.0);
        // Probe up to 8 blocks ahead, and 1.5 to either side, for dry ground near the boat's height.
        Vec3 shore = null;
        for (int d = 1; d <= 8 && shore == null; d++) {
            for (int side = 0; side <= 2 && shore == null; side++) {
                double off = side == 0 ? 0.0 : (side == 1 ? 1.5 : -1.5);
                // (-dir.z, dir.x) is perpendicular to dir, so off moves the probe sideways across
                // the heading.
                double x = b.e.getX() + dir.x * d - dir.z * off;
                double z = b.e.getZ() + dir.z * d + dir.x * off;
                int top = c.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(x), (int) Math.floor(z));
                // The top block must not be water, and within 4 blocks of the boat's height rules
                // out cliff tops and deep drops.
                if (!isWater(c.level, (int) Math.floor(x), top - 1, (int) Math.floor(z))
                        && Math.abs(top - b.e.getY()) < 4.0) {
                    shore = new Vec3(x, top, z);
                }
            }
        }
        int i = 0;
        for (String n : b.crew) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            // Only riders still in this boat are moved.
            if (p == null || p.getVehicle() != b.e) {
                continue;
            }
            p.stopRiding();
            // Fall back to the route's shore when it is close to the boat.
            if (shore == null && c.route.shore != null
                    && horiz(c.route.shore, b.e.position()) < 24.0) {
                shore = c.route.shore;
            }
            if (shore != null) {
                // Riders stand across the heading: i = 0 at -0.5 and i = 1 at +0.5, one block
                // apart.
                p.teleportTo(c.level, shore.x - dir.z * (i - 0.5),
                        shore.y, shore.z + dir.x * (i - 0.5), java.util.Set.of(),
                        p.getYRot(), 0.0f, false);
            }
            // i counts only riders that were dismounted, so placement has no gaps.
            i++;
        }
    }

    /** Ends the convoy. With {@code march} the team continues to its destination by foot. */
    private static void end(Convoy c, boolean march) {
        // Removed first so inUse and the tick loop no longer see this convoy.
        CONVOYS.remove(key(c.team));
        MinecraftServer server = c.level.getServer();
        for (String n : c.order) {
            BY_BOT.remove(key(n));
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            Boat b = c.seat.get(key(n));
            // Only bots still in their own boat are dismounted; riders of other vehicles are left
            // alone.
            if (p != null && b != null && p.getVehicle() == b.e) {
                p.stopRiding();
            }
        }
        dropBoats(c);
        if (!march) {
            return;
        }
        TeamManager.BotTeam team = TeamManager.get(c.team);
        // No march when the team is gone or has no bots.
        if (team == null || team.getBotNames().isEmpty()) {
            return;
        }
        TeamMarch.start(team, TeamMarch.Destination.at(c.dest), c.dimension,
                c.formation, c.rowWidth, c.arrival);
    }

    private static void dropBoats(Convoy c) {
        for (Boat b : c.boats) {
            // Reused boats stay in the world along with any riders.
            if (b.spawned && b.e.isAlive()) {
                if (b.e.isVehicle()) {
                    b.e.ejectPassengers();
                }
                c.level.sendParticles(ParticleTypes.POOF, b.e.getX(), b.e.getY() + 0.5,
                        b.e.getZ(), 10, 0.5, 0.2, 0.5, 0.02);
                b.e.discard();
            }
        }
        // The list is cleared for reused boats too, so later ticks see no boats at all.
        c.boats.clear();
    }

    private static int rowWidth(Convoy c) {
        // Zero or negative width falls back to three boats per row.
        return c.rowWidth > 0 ? c.rowWidth : 3;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Same yaw convention as steer: a target due +z gives 0 degrees, due +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * Horizontal distance; height is ignored because boats stay at water level.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Forgets all convoys without dismounting bots or removing spawned boats.
     */
    public static void clear() {
        CONVOYS.clear();
        BY_BOT.clear();
    }
}
