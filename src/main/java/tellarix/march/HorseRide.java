/*
 * Runs a team's mounted march toward a destination. start picks the riders nearest the
 * destination, pairs each with the nearest free horse or spawns one beside it, and registers the
 * Ride in two static maps keyed by lower-cased team and bot names. serverTick calls tick once per
 * ride, which drops dead horses and then either boards (bots mount within reach, or by force after
 * a timeout) or rides (horses are moved step by step toward formation slots around an advancing
 * anchor). tickBot, called separately for each bot, holds seated bots still, walks boarders to
 * their horse and sends walkers through MountWalk. end restores horse AI, dismounts riders and can
 * hand the team to TeamMarch.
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/**
 * Cavalry: a team rides horses in formation toward a destination.
 *
 * <p>Mounted bots first walk to their horses and climb on. The horses are then moved directly toward their slots
 * around an anchor that advances toward the destination while most of the column is in formation. Bots without a
 * mount walk to the destination on their own ({@link MountWalk}); how many bots ride is set by the
 * {@code mounted} option.</p>
 *
 * <p>A horse is tamed and saddled, armoured if the bot carries horse armour, and has its AI switched off while it
 * is ridden. When the ride ends the horses get their AI back and the team continues as a march.</p>
 */
public final class HorseRide {
    private HorseRide() {}

    /** Centre to centre, a touch wider than a boat: a horse turns wide. */
    private static final double SPACING = 3.6;
    /** Fastest the anchor is allowed to move per tick. */
    private static final double ANCHOR_SPEED = 0.42;
    /** Fastest a single horse moves per tick: the column cannot outrun its own horses. */
    private static final double HORSE_SPEED = 0.6;
    /** Distance from its slot within which a horse counts as in formation. */
    private static final double FORMED = 5.0;
    /** Reach at which a bot walking on foot hops on its horse. */
    private static final double BOARD_REACH = 3.2;
    /** Boarding window in ticks ({@value}, ~10 s). After it, a bot that is still close mounts by force, a bot
     *  that never gets up stays on foot. */
    private static final int BOARD_TIMEOUT = 200;
    /** Radius around the team in which free horses are looked for. */
    private static final double FIND_RANGE = 32.0;
    /** Ticks without measurable progress before a horse is written off as stuck and its column carries on. */
    private static final int STUCK_TICKS = 40;
    /** Longest the ride may last ({@value}, 4 min). Past it the column continues on foot rather than standing
     *  on a track forever. */
    private static final int RIDE_TIMEOUT = 4_800;
    /** Tag on every horse the team spawned. */
    private static final String TAG = "tellarix_cavalry";
    /** Horse armour in the order it is preferred. */
    private static final String[] ARMOR = {
        "netherite_horse_armor", "diamond_horse_armor", "golden_horse_armor",
        "iron_horse_armor", "copper_horse_armor", "leather_horse_armor",
    };

    /**
     * Moves only forward: board() switches BOARD to RIDE once and nothing switches it back.
     */
    private enum Phase {
        /** Mounted bots are walking to the horses; the rest still on foot. */
        BOARD,
        /** Everyone is up, the anchor walks toward the destination. */
        RIDE,
    }

    /**
     * One mount paired with one rider name. still counts consecutive ticks of near-zero progress
     * while away from the slot; stuck, once set, is never cleared, so the horse is skipped in
     * every later ride step.
     */
    private static final class Horse {
        final Entity entity;
        final boolean spawned;
        /** AI before the ride took it, so it can be restored afterwards. */
        final boolean hadAi;
        /** Bot sitting on it. */
        final String rider;
        int still;
        boolean stuck;

        Horse(Entity entity, boolean spawned, String rider) {
            this.entity = entity;
            this.spawned = spawned;
            this.rider = rider;
            // An entity that is not a Mob has no AI flag, so it counts as having AI; end only
            // touches Mob instances when restoring.
            this.hadAi = !(entity instanceof Mob mob) || !mob.isNoAi();
        }
    }

    /** A team's ride in progress. */
    public static final class Ride {
        public final String team;
        final ServerLevel level;
        final Vec3 dest;
        final String dimension;
        final FollowFormation.Type shape;
        final FollowFormation.Type formation;
        final int rowWidth;
        final TeamMarch.Arrival arrival;

        /**
         * The index in this list is the slot index passed to slotWorldSpaced, so removing a horse
         * shifts the slots of every horse after it.
         */
        final List<Horse> horses = new ArrayList<>();
        /** Bot key to its horse. */
        final Map<String, Horse> seat = new HashMap<>();
        /** Names of all bots in the ride, walkers included. */
        final List<String> order = new ArrayList<>();
        /** Bot keys that go on foot. */
        final Set<String> walking = new HashSet<>();

        /**
         * Reset to zero on the switch to RIDE, so BOARD_TIMEOUT and RIDE_TIMEOUT each count from
         * the start of their own phase, while age counts the whole ride.
         */
        Phase phase = Phase.BOARD;
        int age;
        int phaseAge;
        /**
         * Centre of the formation; only ride() moves it, and never past dest. yaw is set once in
         * start and never updated, so the slots keep that heading for the whole ride.
         */
        Vec3 anchor;
        float yaw;

        /**
         * Tallies for the caller; only start increases them.
         */
        public int spawnedCount;
        public int armored;

        Ride(String team, ServerLevel level, Vec3 dest, String dimension, FollowFormation.Type formation,
            int rowWidth, TeamMarch.Arrival arrival) {
            this.team = team;
            this.level = level;
            this.dest = dest;
            this.dimension = dimension;
            this.formation = formation;
            // NONE has no slot layout, so the slots use GRID, while the requested formation is
            // kept for the march that follows the ride.
            this.shape = formation == FollowFormation.Type.NONE ? FollowFormation.Type.GRID : formation;
            this.rowWidth = rowWidth;
            this.arrival = arrival;
        }

        public int horseCount() {
            return horses.size();
        }

        public int botCount() {
            return order.size();
        }

        public int walkerCount() {
            return walking.size();
        }
    }

    /**
     * RIDES maps a lower-cased team name to its ride; BY_BOT maps every lower-cased bot name in
     * that ride, walkers included, to the same Ride. start fills both and end empties both.
     */
    private static final Map<String, Ride> RIDES = new HashMap<>();
    private static final Map<String, Ride> BY_BOT = new HashMap<>();
    /**
     * Looked up lazily on first use; if the lookup finds nothing it stays null and is tried again
     * on the next call.
     */
    private static EntityType<?> horseType;

    private static String key(String name) {
        // Locale.ROOT keeps the key independent of the server's default locale, so a name always
        // maps to the same key.
        return name.toLowerCase(Locale.ROOT);
    }

    private static EntityType<?> horseType() {
        if (horseType == null) {
            horseType = BuiltInRegistries.ENTITY_TYPE
                .getOptional(Identifier.withDefaultNamespace("horse"))
                .orElse(null);
        }
        return horseType;
    }

    // ---------------------------------------------------------------- start

    /** Put the team on horseback and ride for the destination. */
    public static Ride start(MinecraftServer server, ServerLevel level, TeamManager.BotTeam team, Vec3 dest,
        String dimension, FollowFormation.Type formation, int rowWidth, TeamMarch.Arrival arrival,
        boolean spawnAll, int mounted) {
        // Ends any earlier ride, airlift or convoy of this team first; stop passes march=false, so
        // no TeamMarch is started by it.
        stop(team.getName());
        GhastAirlift.stop(team.getName());
        BoatConvoy.stop(team.getName());

        EntityType<?> type = horseType();
        if (type == null) {
            throw new IllegalStateException("No horses on this Minecraft version.");
        }

        List<ServerPlayer> bots = new ArrayList<>();
        for (String n : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            // Only living bots already in the target level take part; bots elsewhere are neither
            // ridden nor walked.
            if (p != null && p.isAlive() && p.level() == level) {
                bots.add(p);
            }
        }
        if (bots.isEmpty()) {
            throw new IllegalStateException("No bots of team " + team.getName() + " are in this dimension.");
        }

        Vec3 centre = Vec3.ZERO;
        for (ServerPlayer p : bots) {
            centre = centre.add(p.position());
        }
        // Arithmetic mean of the positions: bots at x=0 and x=10 give a centre at x=5.
        centre = centre.scale(1.0 / bots.size());

        /* Bots nearest the destination are mounted first. */
        bots.sort((a, b) -> Double.compare(a.distanceToSqr(dest), b.distanceToSqr(dest)));
        // A negative mounted means everyone rides. With 5 bots and mounted 2, the first two after
        // the sort ride and the other three walk; mounted 0 makes all of them walk.
        int riders = mounted < 0 ? bots.size() : Math.min(mounted, bots.size());

        Ride r = new Ride(team.getName(), level, dest, dimension, formation, rowWidth, arrival);

        List<Entity> free = new ArrayList<>();
        if (!spawnAll) {
            // An effectively final copy of centre, needed because centre was reassigned above and
            // the lambda can only capture effectively final locals.
            Vec3 pivot = centre;
            // Candidates are living horses of the same type with no passengers and not already
            // claimed by another ride; inflating by FIND_RANGE gives a 64-block cube around the
            // centre.
            free.addAll(level.getEntities((Entity) null, new AABB(centre, centre).inflate(FIND_RANGE),
                e -> e.getType() == type && e.isAlive() && !e.isVehicle() && !inUse(e)));
            /* Nearest the team's centre first. */
            free.sort((a, b) -> Double.compare(a.distanceToSqr(pivot), b.distanceToSqr(pivot)));
        }

        for (int bi = 0; bi < bots.size(); bi++) {
            ServerPlayer p = bots.get(bi);
            String n = p.getScoreboardName();
            r.order.add(n);
            // Bots past the riders count stay in order, so they are counted in botCount, but walk
            // instead of getting a horse.
            if (bi >= riders) {
                r.walking.add(key(n));
                continue;
            }

            boolean spawned = false;
            Entity e;
            if (!free.isEmpty()) {
                /* The horse nearest this particular bot, so each finds its own. */
                ServerPlayer rider = p;
                // Re-sorted for each bot, so bots nearer the destination get first pick of the
                // horses nearest to them; once free is used up, the remaining riders get spawned
                // horses.
                free.sort((a, b) -> Double.compare(a.distanceToSqr(rider), b.distanceToSqr(rider)));
                e = free.remove(0);
            } else {
                e = type.create(level, EntitySpawnReason.TRIGGERED);
                if (e == null) {
                    /* The horse could not be created: this one walks. */
                    r.walking.add(key(n));
                    continue;
                }
                Vec3 at = beside(level, p);
                e.setPos(at.x, at.y, at.z);
                e.setYRot(p.getYRot());
                // Marks the horse as one the team spawned; spawned also records it in the Horse
                // itself.
                e.addTag(TAG);
                level.addFreshEntity(e);
                level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.8, at.z, 8, 0.4, 0.4, 0.4, 0.02);
                spawned = true;
                r.spawnedCount++;
            }

            /* Tame and saddle whatever the bot is about to ride. */
            if (e instanceof AbstractHorse h) {
                h.setTamed(true);
            }
            // An existing saddle is kept; a new one is added only when the slot is empty.
            if (e instanceof LivingEntity le && le.getItemBySlot(EquipmentSlot.SADDLE).isEmpty()) {
                le.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
            }
            if (e instanceof LivingEntity le && armor(p, le)) {
                r.armored++;
            }

            // Built after taming and saddling; hadAi reads the horse's AI flag before board()
            // turns it off.
            Horse horse = new Horse(e, spawned, n);
            r.horses.add(horse);
            r.seat.put(key(n), horse);
        }

        // Fails only when riders were wanted and none got a horse. With riders at 0 the ride still
        // registers with no horses, and its first tick ends it straight into a march.
        if (r.horses.isEmpty() && riders > 0) {
            throw new IllegalStateException("Could not bring any horses.");
        }

        /* The column starts at the team's centre, facing the destination. */
        r.anchor = new Vec3(centre.x, centre.y, centre.z);
        r.yaw = yawTo(r.anchor, dest);

        // Any running march of the team is stopped before the ride takes over; end starts a new
        // one later if needed.
        TeamMarch.stop(team.getName());
        RIDES.put(key(team.getName()), r);
        for (String n : r.order) {
            BY_BOT.put(key(n), r);
        }
        return r;
    }

    /** A spot beside the bot to put the horse, on the ground where it is loaded. */
    private static Vec3 beside(ServerLevel level, ServerPlayer p) {
        // In Minecraft's yaw convention a direction is (-sin, cos), so yaw plus 90 degrees points
        // at right angles to the bot's facing; the horse goes 1.6 blocks out to that side.
        double a = Math.toRadians(p.getYRot() + 90.0F);
        double x = p.getX() - Math.sin(a) * 1.6;
        double z = p.getZ() + Math.cos(a) * 1.6;
        int y = ground(level, x, z, p.getY());
        // In an unloaded chunk ground returns MIN_VALUE, and the bot's own height is used instead.
        return new Vec3(x, y == Integer.MIN_VALUE ? p.getY() : y, z);
    }

    /** Put the best horse armour in the bot's inventory on the horse. */
    private static boolean armor(ServerPlayer p, LivingEntity horse) {
        // Armour already on the horse is never replaced, and nothing is counted for it.
        if (!horse.getItemBySlot(EquipmentSlot.BODY).isEmpty()) {
            return false;
        }
        Inventory inv = p.getInventory();
        // The preference list is the outer loop, so a better armour type anywhere in the inventory
        // wins over a worse one in an earlier slot.
        for (String want : ARMOR) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals(want)) {
                    // split(1) takes one item out of the bot's stack and puts it on the horse.
                    horse.setItemSlot(EquipmentSlot.BODY, s.split(1));
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------- queries

    public static Ride get(String team) {
        return RIDES.get(key(team));
    }

    /** Disband the cavalry. Returns what it was, or null. */
    public static Ride stop(String team) {
        // Ends the ride without starting a march; returns the ride so the caller can report on it.
        Ride r = RIDES.get(key(team));
        if (r != null) {
            end(r, false);
        }
        return r;
    }

    /**
     * Linear scan by identity over every horse of every ride, so one horse is never claimed by two
     * teams.
     */
    private static boolean inUse(Entity e) {
        for (Ride r : RIDES.values()) {
            for (Horse h : r.horses) {
                if (h.entity == e) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Keep a bot moving while it has a ride on hand. */
    public static boolean tickBot(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        // Returns true when the ride controls the bot this tick, false when the caller should move
        // it itself; the empty check skips the key lookup when no ride is running.
        if (BY_BOT.isEmpty()) {
            return false;
        }
        String k = key(bot.getScoreboardName());
        Ride r = BY_BOT.get(k);
        if (r == null) {
            return false;
        }
        if (r.walking.contains(k)) {
            /* No mount: walk toward the destination. */
            return MountWalk.walk(bot, r.dest, chase);
        }
        Horse h = r.seat.get(k);
        if (h == null) {
            return false;
        }
        // A seated bot's movement is cleared so it does not drive the horse itself; step moves the
        // horse and the bot only copies its heading.
        if (bot.getVehicle() == h.entity) {
            /* Mounted: the ride moves the horse, the bot only faces along it. */
            BotCommands.stopMoving(bot);
            bot.setShiftKeyDown(false);
            bot.setSprinting(false);
            bot.setYRot(h.entity.getYRot());
            bot.setYHeadRot(h.entity.getYRot());
            return true;
        }
        /* Still boarding: walk to the horse. */
        if (r.phase == Phase.BOARD) {
            MountWalk.approach(bot, h.entity.position(), chase);
            return true;
        }
        return false;
    }

    // --------------------------------------------------------------- tick

    public static void serverTick(MinecraftServer server) {
        if (RIDES.isEmpty()) {
            return;
        }
        // Iterates a copy because end removes rides from RIDES during the loop.
        for (Ride r : new ArrayList<>(RIDES.values())) {
            try {
                tick(server, r);
            } catch (Throwable t) { // one ride must never stop another team from moving
                TellaRix.LOGGER.error("[TellaRix] horse ride failed", t);
                // Any failure ends only that ride, with no march, and the loop goes on to the next
                // team.
                end(r, false);
            }
        }
    }

    private static void tick(MinecraftServer server, Ride r) {
        r.age++;
        r.phaseAge++;

        /* A horse that is gone leaves its rider on foot from here on. */
        r.horses.removeIf(h -> {
            if (h.entity.isAlive() && !h.entity.isRemoved()) {
                return false;
            }
            r.seat.remove(key(h.rider));
            r.walking.add(key(h.rider));
            return true;
        });
        // Without horses there is nothing to ride, so the team goes straight to a march.
        if (r.horses.isEmpty()) {
            end(r, true);
            return;
        }

        if (r.phase == Phase.BOARD) {
            board(server, r);
        } else {
            ride(server, r);
        }
    }

    /** Wait for the mounted bots to climb on, then start. */
    private static void board(MinecraftServer server, Ride r) {
        boolean all = true;
        for (Horse h : r.horses) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, h.rider);
            // Missing, dead or already seated riders are skipped and do not hold up the phase
            // switch.
            if (p == null || !p.isAlive() || p.getVehicle() == h.entity) {
                continue;
            }
            boolean reach = p.distanceTo(h.entity) <= BOARD_REACH;
            // After BOARD_TIMEOUT (200 ticks) a rider within 48 blocks (FIND_RANGE times 1.5) is
            // mounted wherever it stands; riders farther off keep walking until the cutoff below.
            boolean late = r.phaseAge > BOARD_TIMEOUT && p.distanceTo(h.entity) < FIND_RANGE * 1.5;
            if (reach || late) {
                /* Get off anything else first, then mount. */
                p.stopRiding();
                p.startRiding(h.entity, true, true);
            }
            if (p.getVehicle() != h.entity) {
                all = false;
            }
        }

        // The phase switches once every present rider is up, or at the latest at phase tick 206,
        // five ticks after forced mounting starts, whatever the state.
        if (all || r.phaseAge > BOARD_TIMEOUT + 5) {
            /* Anyone who never got up keeps walking, and the horse is loose again. */
            r.horses.removeIf(h -> {
                ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, h.rider);
                if (p != null && p.getVehicle() == h.entity) {
                    if (h.entity instanceof Mob m) {
                        m.setNoAi(true); // a rider is steering; the animal must not do its own thing
                    }
                    return false;
                }
                r.seat.remove(key(h.rider));
                r.walking.add(key(h.rider));
                return true;
            });
            r.phase = Phase.RIDE;
            r.phaseAge = 0;
            if (r.horses.isEmpty()) {
                end(r, true);
            }
        }
    }

    /** One step of the ride: move every horse toward its slot at the anchor, then advance the anchor. */
    private static void ride(MinecraftServer server, Ride r) {
        // n includes stuck horses, so they keep their slot indices and the other horses do not
        // close ranks around them.
        int n = r.horses.size();
        int active = 0;
        int formed = 0;
        double worst = 0;
        for (int i = 0; i < n; i++) {
            Horse h = r.horses.get(i);
            if (h.stuck) {
                continue;
            }
            Vec3 slot = FollowFormation.slotWorldSpaced(r.shape, i, n, rowWidth(r), r.anchor, r.yaw,
                SPACING);
            double moved = step(r, h, slot);
            // A tick counts as still when the horse moved under 0.02 while more than a block from
            // its slot; a horse resting on its slot never builds up a count. Forty such ticks in a
            // row freeze it for the rest of the ride.
            if (moved < 0.02 && horiz(h.entity.position(), slot) > 1.0) {
                if (++h.still >= STUCK_TICKS) {
                    h.stuck = true;
                }
            } else {
                h.still = 0;
            }
            if (h.stuck) {
                continue;
            }
            // Measured after this tick's step, so worst and formed describe where the horses are
            // now.
            double off = horiz(h.entity.position(), slot);
            worst = Math.max(worst, off);
            active++;
            if (off < FORMED) {
                formed++;
            }
        }

        /* The anchor only advances while at least three quarters of the active horses are near their slots. */
        double left = horiz(r.anchor, r.dest);
        // Integer form of formed/active >= 3/4: 4 active with 3 formed gives 12 >= 12 and the
        // anchor moves; 2 formed gives 8 < 12 and it waits. With no active horses both sides are 0
        // and it moves.
        if (formed * 4 >= active * 3 && left > 0.01) {
            Vec3 dir = new Vec3(r.dest.x - r.anchor.x, 0, r.dest.z - r.anchor.z).normalize();
            // The step is capped at the distance left, so the anchor lands exactly on dest: with
            // 0.3 left it moves 0.3, not 0.42.
            r.anchor = r.anchor.add(dir.scale(Math.min(ANCHOR_SPEED, left)));
        }

        // left was measured before this tick's advance, so arrival is seen on the tick after the
        // anchor lands; worst covers only horses that are not stuck.
        boolean arrived = left <= 0.01 && worst < 1.5;
        boolean allStuck = true;
        for (Horse h : r.horses) {
            if (!h.stuck) {
                allStuck = false;
                break;
            }
        }
        // Any of the three ends the ride with a march, which takes the bots the rest of the way on
        // foot.
        if (arrived || allStuck || r.phaseAge > RIDE_TIMEOUT) {
            end(r, true);
        }
    }

    /** Move one horse up to {@link #HORSE_SPEED} toward its slot. Returns the distance moved. */
    private static double step(Ride r, Horse h, Vec3 to) {
        Entity e = h.entity;
        double dx = to.x - e.getX();
        double dz = to.z - e.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within 0.05 the horse counts as on its slot and is not moved; the 1.0 threshold in ride
        // keeps this from counting toward stuck.
        if (d < 0.05) {
            return 0;
        }
        // A slot 3 blocks off gives a 0.6 step; one 0.3 off gives exactly 0.3, so the horse never
        // overshoots.
        double s = Math.min(HORSE_SPEED, d);

        /* Straight at the slot first; when that is blocked, slide along one axis instead. */
        double nx = dx / d * s;
        double nz = dz / d * s;
        // Diagonal first, then x only, then z only; the first try that finds footing wins.
        double[][] tries = {{nx, nz}, {nx, 0}, {0, nz}};
        for (double[] t : tries) {
            // Skips a try whose movement is near zero, such as the x-only try when the slot is
            // straight along z.
            if (Math.abs(t[0]) + Math.abs(t[1]) < 0.02) {
                continue;
            }
            double tx = e.getX() + t[0];
            double tz = e.getZ() + t[1];
            int gy = ground(r.level, tx, tz, e.getY());
            // Rejects unloaded ground and any step that would put the horse more than 1.2 blocks
            // above or below its current height.
            if (gy == Integer.MIN_VALUE || Math.abs(gy - e.getY()) > 1.2) {
                continue;
            }
            // The block under the standing spot is checked for water, so a horse is never moved
            // out onto water.
            if (r.level.getFluidState(BlockPos.containing(tx, gy - 1, tz)).is(FluidTags.WATER)) {
                continue;
            }
            // Climbs at once, but comes down at most 0.6 per tick: with ground one block lower the
            // horse drops 0.6 now and the rest on the next tick.
            double ny = gy > e.getY() ? gy : Math.max(gy, e.getY() - 0.6);
            e.setPos(tx, ny, tz);
            // Velocity is cleared so the game's own physics adds no motion on top of the placed
            // position.
            e.setDeltaMovement(Vec3.ZERO);
            // Faces along the step actually taken, in the same yaw convention as yawTo.
            float yaw = (float) Math.toDegrees(Math.atan2(-t[0], t[1]));
            e.setYRot(yaw);
            if (e instanceof LivingEntity le) {
                le.setYBodyRot(yaw);
                le.setYHeadRot(yaw);
            }
            // Length of the chosen try, which for an axis-only try is shorter than the full step.
            return Math.sqrt(t[0] * t[0] + t[1] * t[1]);
        }
        return 0;
    }

    /** Ground height under a point near {@code y}, or {@link Integer#MIN_VALUE} if the chunk is not loaded. */
    private static int ground(ServerLevel level, double x, double z, double y) {
        // floor rather than a plain cast, so negative coordinates round down to the correct block.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) {
            return Integer.MIN_VALUE;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A top at or below y + 1.5 is returned as is, even far below; step then rejects any drop
        // of more than 1.2.
        if (top <= y + 1.5) {
            return top;
        }
        /* Top is well above us: look for standing room on a solid block near our own height instead. */
        for (int yy = (int) Math.floor(y) + 1; yy >= (int) Math.floor(y) - 2; yy--) {
            BlockPos at = new BlockPos(bx, yy, bz);
            if (!level.getBlockState(at.below()).isAir()
                && level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()) {
                return yy;
            }
        }
        // With no such spot the high top is returned, and step rejects it as too large a climb.
        return top;
    }

    // ----------------------------------------------------------- lifecycle

    private static void end(Ride r, boolean march) {
        // The maps are cleared before anything else, so tickBot stops handling these bots at once.
        RIDES.remove(key(r.team));
        MinecraftServer server = r.level.getServer();
        for (String n : r.order) {
            BY_BOT.remove(key(n));
        }
        for (Horse h : r.horses) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, h.rider);
            // Only a bot still sitting on this horse is dismounted; one that changed vehicles is
            // left alone.
            if (p != null && p.getVehicle() == h.entity) {
                p.stopRiding();
            }
            if (h.entity instanceof Mob m) {
                // Puts the AI flag back to how it was before the ride.
                m.setNoAi(!h.hadAi);
            }
        }
        if (!march) {
            return;
        }

        /* Continue to the destination as a team march. */
        TeamManager.BotTeam team = TeamManager.get(r.team);
        // A march starts only if the team still exists and still has bots.
        if (team != null && !team.getBotNames().isEmpty()) {
            TeamMarch.start(team, TeamMarch.Destination.at(r.dest), r.dimension, r.formation, r.rowWidth, r.arrival);
        }
    }

    /**
     * Ends every ride without a march, then empties both maps for whatever end left behind.
     */
    public static void clear() {
        for (Ride r : new ArrayList<>(RIDES.values())) {
            end(r, false);
        }
        RIDES.clear();
        BY_BOT.clear();
    }

    private static int rowWidth(Ride r) {
        // A row width of zero or less falls back to 3.
        return r.rowWidth > 0 ? r.rowWidth : 3;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Same convention as the game's yaw: a target straight along +z gives 0 degrees, one along
        // +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * Height is ignored, so a slot above or below the horse still counts as reached.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
