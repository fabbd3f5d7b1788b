/*
 * Moves a team of bots to a destination by carrying them on happy ghasts, then hands the team back
 * to a normal march. start() groups nearby bots into crews of up to four, reuses free ghasts or
 * spawns new ones, and registers the Lift in two static maps. From then on, serverTick() drives
 * each lift through its phases: BOARD, then FLY, then DESCEND or JUMP. Alongside it, tickBot()
 * claims each crew member's movement while it waits, rides, walks or glides. The lift ends in
 * end(), which returns borrowed chest items, dismounts riders, restores each ghast's AI and can
 * restart TeamMarch.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
 * Carries a team to a destination on happy ghasts.
 *
 * Bots are grouped by proximity onto ghasts (nearby ones are reused, the rest
 * are spawned), board at each ghast's deck, and the squadron then flies in
 * formation at a cruise altitude above the terrain. Flight needs no
 * pathfinding: each tick every ghast is steered straight toward its formation
 * slot, with its AI switched off and restored at the end.
 *
 * At the destination the ghasts either descend and put their crews down, or
 * the crews leap off wearing borrowed elytras. The team march then resumes.
 */
public final class GhastAirlift {

    /** A harness carries up to four riders, so four bot seats per ghast. */
    private static final int SEATS = 4;
    /** Spacing between ghasts in the squadron. */
    private static final double GHAST_SPACING = 7.0;
    /** How high above the terrain at start and destination the cruise altitude sits. */
    private static final double CRUISE_ABOVE = 16.0;
    /** Minimum height of any flight point over terrain — ghasts are big. */
    private static final double CLEARANCE = 10.0;
    /** Blocks/tick the squadron anchor creeps toward the destination. */
    private static final double ANCHOR_SPEED = 0.4;
    /** Flight speed toward a formation slot. */
    private static final double GHAST_SPEED = 0.6;

    /** Largest vertical step per tick while steering. */
    private static final double CLIMB_SPEED = 0.3;
    /** Squadron radius within which the anchor is allowed to advance. */
    private static final double FORMED = 5.0;
    /** Height above the ground at which a ghast waits at its deck. */
    private static final double HOVER = 0.5;
    /** How close (horizontal) the bot must be to mount. */
    private static final double BOARD_REACH = 4.5;
    /** Boarding gives up waiting and seats anyone still near at this age. */
    private static final int BOARD_TIMEOUT = 400;
    /** Height above the ground from which the crew leaps. */
    private static final double JUMP_HEIGHT = 24.0;
    /** Ticks after which a descent or glide is treated as landed. */
    private static final int GLIDE_TIMEOUT = 600;

    /** Range in which existing happy ghasts are reused. */
    private static final double FIND_RANGE = 96.0;
    /** Ticks a departing ghast rises before it vanishes. */
    private static final int DEPART_TICKS = 60;

    /** Tag on every ghast spawned by an airlift. */
    private static final String TAG = "tellarix_airlift";

    /**
     * Phases run in the order BOARD, FLY, then either DESCEND or JUMP. stop() can also move an
     * airborne lift straight to DESCEND.
     */
    private enum Phase { BOARD, FLY, DESCEND, JUMP }

    /** One happy ghast and the bots harnessed to it. */
    private static final class Ghast {
        /**
         * The ghast entity this lift steers each tick with steer().
         */
        final Entity e;
        /** Spawned for this lift, as opposed to an existing ghast that was reused. */
        final boolean spawned;
        /** AI state to restore at the end. */
        final boolean hadAi;
        /**
         * Scoreboard names of the bots seated on this ghast. After boarding closes, only bots that
         * actually got aboard remain.
         */
        final List<String> crew = new ArrayList<>();
        /**
         * Target under the ghast. It is the boarding deck during BOARD and the landing point at
         * ground + 0.5 during DESCEND.
         */
        Vec3 boardAt;
        /** True once its crew has been put off. */
        boolean unloaded;
        Ghast(Entity e, boolean spawned) {
            this.e = e; this.spawned = spawned;
            // Anything that is not a Mob counts as having AI. Only Mobs have their AI switched off
            // and restored.
            hadAi = !(e instanceof Mob m) || !m.isNoAi();
        }
    }

    /**
     * State of one team's airlift. It is shared between the tick handlers and the per-bot override
     * through LIFTS and BY_BOT.
     */
    public static final class Lift {
        public final String team;
        final ServerLevel level;
        final Vec3 dest;
        final String dimension;
        /**
         * Layout used for flight and glide slots. A NONE formation is flown as GRID.
         */
        final FollowFormation.Type shape;
        /**
         * The formation as requested. It is passed unchanged to TeamMarch when the lift ends.
         */
        final FollowFormation.Type formation;
        final int rowWidth;
        final TeamMarch.Arrival arrival;
        /** Leap off with elytras instead of landing. */
        final boolean jump;
        final List<Ghast> ghasts = new ArrayList<>();
        /** Lowercase bot name -> its ghast. */
        final Map<String, Ghast> seat = new HashMap<>();
        /** Original boarding order, for stable formation slots. */
        final List<String> order = new ArrayList<>();
        /** Bots gliding down after a leap, keyed like {@link #seat}. */
        final Set<String> gliding = new HashSet<>();
        /** Bots whose ghast was lost; they walk on to the destination instead. */
        final Set<String> walking = new HashSet<>();
        /** Chestplates stashed for an elytra leap. */
        final Map<String, ItemStack> chest = new HashMap<>();

        /**
         * age counts every tick of the lift. phaseAge resets to 0 on each phase change and drives
         * the boarding and glide timeouts.
         */
        Phase phase = Phase.BOARD;
        int age, phaseAge;
        /** Point the squadron keeps formation around; it creeps toward the destination. */
        Vec3 anchor;
        /**
         * Heading of the squadron in Minecraft yaw degrees. It is set from the start toward the
         * destination and faces formation slots that way.
         */
        float yaw;
        /** Cruise altitude: clears the higher of the ground at the start and at the destination. */
        double cruise;
        /**
         * Number of ghasts spawned by start() rather than reused.
         */
        public int spawnedCount;

        Lift(String team, ServerLevel level, Vec3 dest, String dimension,
             FollowFormation.Type formation, int rowWidth, TeamMarch.Arrival arrival, boolean jump) {
            this.team = team; this.level = level; this.dest = dest; this.dimension = dimension;
            this.formation = formation;
            // For example, NONE lays out as GRID, while a requested LINE stays LINE.
            this.shape = formation == FollowFormation.Type.NONE ? FollowFormation.Type.GRID : formation;
            this.rowWidth = rowWidth; this.arrival = arrival; this.jump = jump;
        }

        public int ghastCount() { return ghasts.size(); }
        public int botCount() { return seat.size(); }
    }

    /**
     * Active lifts keyed by lowercase team name. A team has at most one entry.
     */
    private static final Map<String, Lift> LIFTS = new HashMap<>();
    /**
     * Lowercase bot name to its lift. tickBot() checks this first, so bots outside any lift cost
     * one map lookup.
     */
    private static final Map<String, Lift> BY_BOT = new HashMap<>();
    /** Ghasts rising away before they are removed, with their tick counter. */
    private static final Map<Entity, int[]> DEPARTING = new HashMap<>();

    private GhastAirlift() {}

    /**
     * Every map key for teams and bots goes through this, so name lookups ignore case.
     */
    private static String key(String s) { return s.toLowerCase(Locale.ROOT); }

    /**
     * Roll the squadron out and start boarding. Nearby free happy ghasts are
     * reused unless {@code spawnAll} is set; missing ones are spawned at the
     * boarding spots. {@code riders} caps the bots per ghast.
     */
    public static Lift start(MinecraftServer server, ServerLevel level, TeamManager.BotTeam team,
            Vec3 dest, String dimension, FollowFormation.Type formation, int rowWidth,
            TeamMarch.Arrival arrival, boolean spawnAll, boolean jump, int riders) {
        // Calls off any lift this team already has before building a new one. An airborne one only
        // turns to its descent and stays in LIFTS until it lands, so no new lift may replace it.
        if (stop(team.getName()) != null && LIFTS.containsKey(key(team.getName())))
            throw new IllegalStateException("The happy ghasts of team " + team.getName() + " are setting down first.");
        // Caps the seats per ghast: riders 0 gives 4, riders 2 gives 2, and riders 9 gives 4.
        int seats = riders >= 1 ? Math.min(SEATS, riders) : SEATS;
        // one ride command at a time: cancel boat convoys and horse rides
        BoatConvoy.stop(team.getName());
        HorseRide.stop(team.getName());
        // The happy ghast type is looked up by id at run time. An absent type becomes an exception
        // the caller must handle.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.withDefaultNamespace("happy_ghast")).orElse(null);
        if (type == null) throw new IllegalStateException("This Minecraft version has no happy ghasts.");

        // every living bot of the team in this dimension, clustered by
        // proximity so each ghast is loaded near where its crew stands
        List<ServerPlayer> bots = new ArrayList<>();
        for (String n : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            // Only living bots standing in the target level take part. Others are left out of the
            // lift entirely.
            if (p != null && p.isAlive() && p.level() == level) bots.add(p);
        }
        if (bots.isEmpty()) throw new IllegalStateException("No bots of team "
                + team.getName() + " are in this dimension.");

        Lift lift = new Lift(team.getName(), level, dest, dimension, formation, rowWidth, arrival, jump);

        // Greedy clustering: take the first remaining bot, then fill its crew with the bots
        // nearest to it. For example, seven bots with four seats give one crew of 4 and one of 3.
        List<List<ServerPlayer>> groups = new ArrayList<>();
        List<ServerPlayer> left = new ArrayList<>(bots);
        while (!left.isEmpty()) {
            ServerPlayer first = left.remove(0);
            List<ServerPlayer> g = new ArrayList<>(List.of(first));
            left.sort((a, b) -> Double.compare(a.distanceToSqr(first), b.distanceToSqr(first)));
            while (g.size() < seats && !left.isEmpty()) g.add(left.remove(0));
            groups.add(g);
        }

        // Average position of all bots. It is the centre of the boarding grid and of the search
        // for reusable ghasts.
        Vec3 centre = Vec3.ZERO;
        for (ServerPlayer p : bots) centre = centre.add(p.position());
        centre = centre.scale(1.0 / bots.size());

        // gather existing adult ghasts nearby (unless spawnAll). Never take
        // one that already carries someone or belongs to another lift.
        List<Entity> free = new ArrayList<>();
        if (!spawnAll) {
            // Inflating by FIND_RANGE gives a cube 192 blocks across centred on the squad.
            AABB box = new AABB(centre, centre).inflate(FIND_RANGE);
            free.addAll(level.getEntities((Entity) null, box,
                    e -> e.getType() == type && e.isAlive() && !e.isVehicle()
                            && !(e instanceof LivingEntity le && le.isBaby()) && !inUse(e)));
        }
        // lay boarding spots on a grid around the squad so ghasts don't stack
        List<Vec3> spots = new ArrayList<>();
        // Near-square grid: for 5 groups, cols = 3 and rows = 2. Spot 4 then sits at column 1, row
        // 1, which is offset 0 in x and +3.5 in z from the centre.
        int cols = (int) Math.ceil(Math.sqrt(groups.size()));
        int rows = (groups.size() + cols - 1) / cols;
        for (int i = 0; i < groups.size(); i++) {
            spots.add(new Vec3(
                    centre.x + ((i % cols) - (cols - 1) / 2.0) * GHAST_SPACING,
                    centre.y,
                    centre.z + ((i / cols) - (rows - 1) / 2.0) * GHAST_SPACING));
        }
        // Groups claim spots in creation order, each taking the spot nearest its own centroid.
        // Later groups may get spots farther away.
        for (List<ServerPlayer> g : groups) {
            Vec3 c = Vec3.ZERO;
            for (ServerPlayer p : g) c = c.add(p.position());
            c = c.scale(1.0 / g.size());
            // each crew takes the boarding spot nearest their own group
            Vec3 gc = c;
            spots.sort((a, b) -> Double.compare(horiz(a, gc), horiz(b, gc)));
            Vec3 spot = spots.remove(0);
            // The deck is half a block above the terrain height at the spot.
            Vec3 boardAt = new Vec3(spot.x, ground(level, spot.x, spot.z) + HOVER, spot.z);

            Entity e = null;
            if (!free.isEmpty()) {
                // A reused ghast is the free one nearest the spot. It then flies to the deck
                // during boarding.
                free.sort((a, b) -> Double.compare(a.distanceToSqr(spot), b.distanceToSqr(spot)));
                e = free.remove(0);
            }
            boolean spawned = false;
            if (e == null) {
                // no free ghast left: spawn a fresh one at the spot
                e = type.create(level, EntitySpawnReason.TRIGGERED);
                // If creation fails, this group is skipped, and its bots get no seat and no entry
                // in order.
                if (e == null) continue;
                e.setPos(boardAt.x, boardAt.y, boardAt.z);
                e.addTag(TAG);
                level.addFreshEntity(e);
                level.sendParticles(ParticleTypes.POOF, boardAt.x, boardAt.y + 2, boardAt.z, 30, 1.5, 1.5, 1.5, 0.02);
                spawned = true;
                lift.spawnedCount++;
            }
            Ghast gh = new Ghast(e, spawned);
            gh.boardAt = boardAt;
            // give it a harness so bots can ride, and switch its AI off
            if (e instanceof Mob m) {
                // A harness is added only when the body slot is empty, so an existing harness is
                // kept.
                if (m.getItemBySlot(EquipmentSlot.BODY).isEmpty()) m.setItemSlot(EquipmentSlot.BODY, harness());
                // Persistence stops the ghast despawning mid-lift. With AI off, steer() is the
                // only thing that moves it.
                m.setPersistenceRequired();
                m.setNoAi(true);
            }
            for (ServerPlayer p : g) {
                String n = p.getScoreboardName();
                gh.crew.add(n);
                // Each bot is recorded three times: in its ghast's crew, in the lookup seat, and
                // in order, which fixes its formation and glide slot index.
                lift.seat.put(key(n), gh);
                lift.order.add(n);
            }
            lift.ghasts.add(gh);
        }
        // Only reached when every group's ghast failed to spawn.
        if (lift.ghasts.isEmpty()) throw new IllegalStateException("Could not bring any happy ghasts.");

        // cruise clears the higher of the start and destination ground
        lift.cruise = Math.max(ground(level, centre.x, centre.z), ground(level, dest.x, dest.z)) + CRUISE_ABOVE;
        lift.anchor = new Vec3(centre.x, lift.cruise, centre.z);
        lift.yaw = yawTo(centre, dest);

        // the lift replaces any march in progress
        TeamMarch.stop(team.getName());
        // The lift is registered only after every check has passed, so a failed start leaves no
        // entry behind.
        LIFTS.put(key(team.getName()), lift);
        for (String n : lift.order) BY_BOT.put(key(n), lift);
        return lift;
    }

    public static Lift get(String team) { return LIFTS.get(key(team)); }

    /**
     * Call the lift off. While still boarding it simply ends. In the air the
     * ghasts descend where they are and put their crews down first; crews
     * already gliding after the leap land first. No march follows.
     */
    public static Lift stop(String team) {
        // Returns null when the team has no lift.
        Lift l = LIFTS.get(key(team));
        if (l == null) return null;
        // During boarding no bot has been flown yet, so the lift ends with no descent and no
        // march.
        if (l.phase == Phase.BOARD) {
            // nobody has been carried anywhere: just stand down
            end(l, false);
        } else if (l.phase == Phase.JUMP && anyJumped(l)) {
            // The crews have leapt: jump() lets them glide down and land, then ends the lift. The
            // null anchor keeps the march from following.
            l.anchor = null;
        } else {
            // set down on the ground under each ghast
            l.phase = Phase.DESCEND;
            l.phaseAge = 0;
            for (Ghast g : l.ghasts)
                g.boardAt = new Vec3(g.e.getX(), ground(l.level, g.e.getX(), g.e.getZ()) + 0.5, g.e.getZ());
            // A null anchor marks the lift as called off. descend() passes anchor != null to
            // end(), so no march follows.
            l.anchor = null;
        }
        return l;
    }

    /** A ghast already used by a lift or departing. */
    private static boolean inUse(Entity e) {
        // Scans every lift's ghasts, then the departing set. A ghast that is in use or departing
        // is never picked up again by start().
        for (Lift l : LIFTS.values())
            for (Ghast g : l.ghasts)
                if (g.e == e) return true;
        return DEPARTING.containsKey(e);
    }

    /**
     * Per-bot movement override. Returns true if the airlift owns this bot's
     * movement this tick.
     */
    public static boolean tickBot(ServerPlayer sp, MinecraftServer server, Consumer<Vec3> chase) {
        // Fast exit for the common case of no bot being in any lift.
        if (BY_BOT.isEmpty()) return false;
        String k = key(sp.getScoreboardName());
        Lift l = BY_BOT.get(k);
        if (l == null) return false;
        if (l.gliding.contains(k)) {
            // gliding: jump() steers the glide, so no other movement this tick
            BotCommands.stopMoving(sp);
            return true;
        }
        if (l.walking.contains(k))
            return MountWalk.walk(sp, l.dest, chase);
        Ghast g = l.seat.get(k);
        // Once a ghast has unloaded, its crew returns to normal control and no longer belongs to
        // this lift.
        if (g == null || g.unloaded) return false;
        if (sp.getVehicle() == g.e) {
            // aboard: the ghast carries them, so they stand still facing its way
            BotCommands.stopMoving(sp);
            sp.setShiftKeyDown(false);
            sp.setSprinting(false);
            // The rider's body and head follow the ghast's yaw, so the crew faces the direction of
            // flight.
            sp.setYRot(g.e.getYRot());
            sp.setYHeadRot(g.e.getYRot());
            return true;
        }
        if (l.phase == Phase.BOARD) {
            // The bot only approaches once the ghast is within 2 blocks of its deck. It walks to
            // the ghast's x and z at its own height, and board() seats it when in reach.
            if (g.e.position().distanceTo(g.boardAt) > 2.0) {
                BotCommands.stopMoving(sp);   // wait until the ghast is at its deck
            } else {
                chase.accept(new Vec3(g.e.getX(), sp.getY(), g.e.getZ()));
            }
            return true;
        }
        // never board mid-flight
        return false;
    }

    /** Advance flight for every active lift. */
    public static void serverTick(MinecraftServer server) {
        // Departing ghasts are advanced even when no lift is active.
        if (!DEPARTING.isEmpty()) tickDeparting();
        if (LIFTS.isEmpty()) return;
        // Iterates over a copy because end() removes the lift from LIFTS during the loop.
        for (Lift l : new ArrayList<>(LIFTS.values())) {
            try {
                tick(server, l);
            } catch (Throwable t) {
                // Any failure ends that lift without a march, so one broken lift does not stop the
                // others.
                TellaRix.LOGGER.error("[TellaRix] happy ghast airlift failed", t);
                // let go of everyone still riding
                end(l, false);
            }
        }
    }

    /**
     * Read once from the JVM system property tellarix.airliftdebug.
     */
    private static final boolean DEBUG = Boolean.getBoolean("tellarix.airliftdebug");

    private static void tick(MinecraftServer server, Lift l) {
        l.age++;
        l.phaseAge++;

        // Logs once every 20 ticks. In each crew entry, "*" marks a bot riding its own ghast, "?"
        // a bot riding something else, and "=gone" a bot that could not be resolved.
        if (DEBUG && l.age % 20 == 0) {
            StringBuilder sb = new StringBuilder("[TellaRix] [AirliftDBG] " + l.team + " " + l.phase + " age=" + l.age);
            for (Ghast g : l.ghasts) {
                sb.append(String.format(Locale.ROOT, " | ghast %.1f %.1f %.1f board=%.1f %.1f %.1f riders=%d:",
                        g.e.getX(), g.e.getY(), g.e.getZ(), g.boardAt.x, g.boardAt.y, g.boardAt.z,
                        g.e.getPassengers().size()));
                for (String n : g.crew) {
                    ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
                    if (p == null) { sb.append(" ").append(n).append("=gone"); continue; }
                    sb.append(String.format(Locale.ROOT, " %s %.1f %.1f %.1f%s", n, p.getX(), p.getY(), p.getZ(),
                            p.getVehicle() == g.e ? "*" : (p.getVehicle() != null ? "?" : "")));
                }
            }
            TellaRix.LOGGER.info(sb.toString());
        }

        // prune ghasts lost mid-flight. Their riders fall softly and walk on
        // to the destination instead of being stranded.
        l.ghasts.removeIf(g -> {
            if (g.e.isAlive() && !g.e.isRemoved()) return false;
            for (String n : g.crew) {
                l.seat.remove(key(n));
                l.walking.add(key(n));
                ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
                // Only airborne bots get Slow Falling, for 160 ticks (8 seconds) with particles
                // and icon settings as passed.
                if (p != null && !p.onGround())
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false, true));
            }
            return true;
        });
        // Gliders keep the lift alive even with no ghasts left, so the leap can finish. Otherwise
        // the lift ends and the march takes over with the walkers.
        if (l.ghasts.isEmpty() && l.gliding.isEmpty()) {
            end(l, true);   // no ghast left: the team marches on
            return;
        }

        switch (l.phase) {
            case BOARD -> board(server, l);
            case FLY -> fly(l);
            case DESCEND -> descend(server, l);
            case JUMP -> jump(server, l);
        }
    }

    // --- boarding -----------------------------------------------------------

    private static void board(MinecraftServer server, Lift l) {
        // Stays true only if every resolvable crew member is riding its own ghast.
        boolean all = true;
        for (Ghast g : l.ghasts) {
            // a ghast still far from its deck travels above the terrain and
            // only comes down once it is over the deck
            Vec3 to = g.boardAt;
            // Beyond 3 blocks horizontally, the target height is kept between safe and safe + 10.
            // For example, with ground 70 both here and at the deck, safe is 76: a ghast at 90
            // aims for 86, and one at 72 climbs to 76.
            if (horiz(g.e.position(), g.boardAt) > 3.0) {
                double safe = Math.max(ground(l.level, g.e.getX(), g.e.getZ()),
                        ground(l.level, g.boardAt.x, g.boardAt.z)) + 6;
                to = new Vec3(g.boardAt.x, Math.max(g.boardAt.y, Math.max(safe, Math.min(g.e.getY(), safe + 10))),
                        g.boardAt.z);
            }
            steer(g.e, to, GHAST_SPEED, l.yaw);

            // Seating needs the ghast within 2 blocks of the deck in 3D. The same distance gates
            // the bot's approach in tickBot().
            boolean low = g.e.position().distanceTo(g.boardAt) < 2.0;
            for (String n : g.crew) {
                ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
                if (p == null || !p.isAlive()) continue;
                if (p.getVehicle() == g.e) continue;
                double dx = p.getX() - g.e.getX(), dz = p.getZ() - g.e.getZ();
                double h = Math.sqrt(dx * dx + dz * dz);
                // Reach also needs the bot within 4.5 blocks horizontally and less than 4 blocks
                // vertically from the ghast.
                boolean reach = low && h <= BOARD_REACH && Math.abs(p.getY() - g.e.getY()) < 4.0;
                // after the timeout, seat anyone still reasonably close so one
                // stuck bot does not hold the squad
                boolean late = l.phaseAge > BOARD_TIMEOUT && p.distanceTo(g.e) < 48.0;
                if (reach || late) {
                    p.stopRiding();
                    // The bot is dismounted from anything else first, then put on this ghast.
                    p.startRiding(g.e, true, true);
                }
                if (p.getVehicle() != g.e) all = false;
            }
        }

        // Late seating runs from phaseAge 401. Closing at 406 gives it a few ticks to take effect
        // before non-riders are dropped.
        if (all || l.phaseAge > BOARD_TIMEOUT + 5) {
            // leave behind anyone who never got aboard
            for (Ghast g : l.ghasts) {
                // Bots still not aboard are removed from the crew, the seat map and BY_BOT, and
                // are left to their normal behaviour.
                g.crew.removeIf(name -> {
                    ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
                    if (p != null && p.getVehicle() == g.e) return false;
                    l.seat.remove(key(name));
                    BY_BOT.remove(key(name));
                    return true;
                });
            }
            // The anchor starts over the ghasts' mean position at cruise height. The heading is
            // recomputed from there to the destination.
            Vec3 c = Vec3.ZERO;
            for (Ghast g : l.ghasts) c = c.add(g.e.position());
            c = c.scale(1.0 / l.ghasts.size());
            l.anchor = new Vec3(c.x, l.cruise, c.z);
            l.yaw = yawTo(c, l.dest);
            l.phase = Phase.FLY;
            l.phaseAge = 0;
        }
    }

    // --- flight -------------------------------------------------------------

    private static void fly(Lift l) {
        // Largest horizontal gap between any ghast and its slot this tick. It decides whether the
        // anchor may advance.
        double worst = 0;
        int n = l.ghasts.size();
        for (int i = 0; i < n; i++) {
            Ghast g = l.ghasts.get(i);
            // Slot i comes from the ghast's list index. A ghast lost earlier shifts the later
            // ghasts down one slot.
            Vec3 slot = slot(l, i, n);
            Vec3 at = new Vec3(slot.x, altitude(l, slot), slot.z);
            steer(g.e, at, GHAST_SPEED, l.yaw);
            worst = Math.max(worst, horiz(g.e.position(), at));
        }
        // the anchor creeps only once the squadron has caught up, so the
        // ghasts travel as one formation
        double left = horiz(l.anchor, l.dest);
        if (worst < FORMED && left > 0.01) {
            // At 0.4 blocks per tick, a 200-block trip takes at least 500 ticks. The final step is
            // clipped to the distance left, so the anchor lands on the destination's x and z
            // exactly.
            double step = Math.min(ANCHOR_SPEED, left);
            // Normalizing is safe here because left > 0.01 guarantees a non-zero direction.
            Vec3 dir = new Vec3(l.dest.x - l.anchor.x, 0, l.dest.z - l.anchor.z).normalize();
            l.anchor = l.anchor.add(dir.scale(step));
        }
        // arrived and settled: descend or leap, each ghast aiming at the
        // ground under its own slot
        if (left <= 0.01 && worst < 1.5) {
            l.phase = l.jump ? Phase.JUMP : Phase.DESCEND;
            l.phaseAge = 0;
            for (int i = 0; i < n; i++) {
                Ghast g = l.ghasts.get(i);
                Vec3 s = slot(l, i, n);
                // Each ghast's landing target is half a block above the ground under its own slot.
                // jump() reads these same slots for launch points.
                g.boardAt = new Vec3(s.x, ground(l.level, s.x, s.z) + 0.5, s.z);
            }
        }
    }

    // --- descent ------------------------------------------------------------

    private static void descend(MinecraftServer server, Lift l) {
        boolean all = true;
        for (Ghast g : l.ghasts) {
            // Ghasts that have already unloaded stay wherever they stopped.
            if (g.unloaded) continue;
            steer(g.e, g.boardAt, GHAST_SPEED, g.e.getYRot());
            // A ghast that cannot get within 0.8 blocks is unloaded anyway once phaseAge passes
            // 600 ticks.
            if (g.e.position().distanceTo(g.boardAt) < 0.8 || l.phaseAge > GLIDE_TIMEOUT) {
                unload(server, l, g);
            } else {
                all = false;
            }
        }
        // A normal arrival still has its anchor and starts the march. A lift called off by stop()
        // has a null anchor and just ends.
        if (all) end(l, l.anchor != null);
    }

    /** Put a ghast's crew down on the ground around it. */
    private static void unload(MinecraftServer server, Lift l, Ghast g) {
        // Marking the ghast first makes tickBot() release its crew. descend() then skips the ghast
        // on later ticks.
        g.unloaded = true;
        int i = 0;
        for (String n : g.crew) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            // Only bots still riding this ghast are put down. Others do not use up a fan position.
            if (p == null || p.getVehicle() != g.e) continue;
            p.stopRiding();
            // fan them out around the ghast so they don't stack
            double a = Math.toRadians(g.e.getYRot()) + i * (Math.PI / 2);
            double x = g.e.getX() - Math.sin(a) * 3.2;
            double z = g.e.getZ() + Math.cos(a) * 3.2;
            // The empty relative-flag set makes the coordinates absolute. The bot is placed at the
            // column's ground height, so it does not fall.
            p.teleportTo(l.level, x, ground(l.level, x, z), z, Set.of(), g.e.getYRot(), 0, false);
            p.resetFallDistance();
            i++;
        }
    }

    // --- the leap -----------------------------------------------------------

    /**
     * The ghasts climb to a capped height over the destination, then every bot
     * leaps off. Each borrows an elytra for the fall and gets its original
     * chest item back on landing.
     */
    private static void jump(MinecraftServer server, Lift l) {
        int n = l.ghasts.size();
        // Phase 1 lasts while nobody has left a ghast. Once leap() marks any ghast unloaded or
        // fills gliding or chest, each later tick goes to phase 2.
        if (l.gliding.isEmpty() && l.chest.isEmpty() && !anyJumped(l)) {
            // phase 1: move to the launch points and hold until all are there
            // (or the timeout runs out)
            boolean cleared = true;
            for (int i = 0; i < n; i++) {
                Ghast g = l.ghasts.get(i);
                Vec3 s = slot(l, i, n);
                // no higher than JUMP_HEIGHT over the ground below the slot
                double y = Math.min(altitude(l, s), ground(l.level, s.x, s.z) + JUMP_HEIGHT);
                Vec3 at = new Vec3(s.x, y, s.z);
                steer(g.e, at, GHAST_SPEED, l.yaw);
                if (g.e.position().distanceTo(at) > 1.0) cleared = false;
            }
            // The crews leap when every ghast is within 1 block of its launch point, or once
            // phaseAge reaches 400.
            if (!cleared && l.phaseAge < BOARD_TIMEOUT) return;
            for (Ghast g : l.ghasts) leap(server, l, g);
            return;
        }
        // phase 2: steer each glider toward its slot at the destination
        int total = l.order.size();
        for (String k : new ArrayList<>(l.gliding)) {
            ServerPlayer p = findBot(server, l, k);
            // Bots that can no longer be resolved or have died are dropped from the glide without
            // a chest restore here. end() returns stashed items later.
            if (p == null || !p.isAlive()) { l.gliding.remove(k); continue; }
            // Fall distance is reset every tick, so touching down deals no fall damage.
            p.resetFallDistance();
            // Touching ground or water, or a phaseAge past 600, counts as landing.
            if (p.onGround() || p.isInWater() || l.phaseAge > GLIDE_TIMEOUT) {
                landed(l, p);
                continue;
            }
            // Elytra flight is only attempted while already falling and not yet gliding.
            if (!p.isFallFlying() && p.getDeltaMovement().y < 0) {
                p.tryToStartFallFlying();
            }
            // A name missing from order gets index -1, which is mapped to slot 0.
            int idx = Math.max(0, indexOf(l.order, p.getScoreboardName()));
            // Gliders aim at slots spaced 2 blocks apart around the destination itself, not around
            // the anchor.
            Vec3 spot = FollowFormation.slotWorldSpaced(l.shape, idx, total, rowWidth(l), l.dest, l.yaw, 2.0);
            double dx = spot.x - p.getX(), dz = spot.z - p.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            double drop = p.getY() - ground(l.level, p.getX(), p.getZ());
            // Minecraft yaw for a horizontal heading: yawDir = (-sin, cos)
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // pitch from the remaining drop over the remaining distance,
            // recomputed every tick and clamped to 20..75 degrees
            float pitch = (float) Math.toDegrees(Math.atan2(drop, Math.max(1.0, h)));
            pitch = Math.max(20f, Math.min(75f, pitch));
            p.setYRot(yaw); p.setYHeadRot(yaw);
            p.setXRot(pitch);
        }
        // Also reached right after a leap in which no bot was aboard, so the lift still ends and
        // the march starts, unless stop() called the lift off.
        if (l.gliding.isEmpty()) {
            for (Ghast g : l.ghasts) g.unloaded = true;   // already empty
            end(l, l.anchor != null);
        }
    }

    private static boolean anyJumped(Lift l) {
        // Used to tell whether the leap has already started. leap() marks a ghast unloaded before
        // any bot leaves it.
        for (Ghast g : l.ghasts) if (g.unloaded) return true;
        return false;
    }

    /** Strap on elytras and push the crew off the ghast, outward. */
    private static void leap(MinecraftServer server, Lift l, Ghast g) {
        // Set even when no crew member is aboard, which moves jump() past phase 1.
        g.unloaded = true;
        int i = 0;
        for (String n : g.crew) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            if (p == null || p.getVehicle() != g.e) continue;
            p.stopRiding();
            // remember their chest — the elytra is only a loan
            ItemStack worn = p.getItemBySlot(EquipmentSlot.CHEST);
            // A bot already wearing an elytra keeps it, and nothing is stashed for it.
            if (!worn.is(Items.ELYTRA)) {
                // A copy is stored under the lowercase name. landed() or end() puts it back.
                l.chest.put(key(n), worn.copy());
                p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            }
            // place them out to the side, a little above, moving outward
            double a = Math.toRadians(g.e.getYRot()) + i * (Math.PI / 2) + Math.PI / 4;
            double ox = -Math.sin(a), oz = Math.cos(a);
            p.teleportTo(l.level, g.e.getX() + ox * 3.5, g.e.getY() + 2.0, g.e.getZ() + oz * 3.5, Set.of(),
                    (float) Math.toDegrees(Math.atan2(-ox, oz)), 30f, false);
            // The initial push is 0.3 outward and 0.25 upward, so the bot clears the ghast before
            // it starts falling.
            p.setDeltaMovement(ox * 0.3, 0.25, oz * 0.3);
            p.resetFallDistance();
            l.gliding.add(key(n));
            i++;
        }
        l.level.playSound(null, g.e.getX(), g.e.getY(), g.e.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f, 0.8f);
    }

    private static void landed(Lift l, ServerPlayer p) {
        String k = key(p.getScoreboardName());
        // Removing the name ends the glide control here and in tickBot().
        l.gliding.remove(k);
        if (p.isFallFlying()) p.stopFallFlying();
        // put the original chest item back on
        ItemStack old = l.chest.remove(k);
        // A bot that wore its own elytra has no stash entry and keeps it on.
        if (old != null) p.setItemSlot(EquipmentSlot.CHEST, old);
        p.resetFallDistance();
    }

    // --- end ----------------------------------------------------------------

    private static void end(Lift l, boolean march) {
        // Removed first so the lift is no longer ticked, even if the cleanup below fails.
        LIFTS.remove(key(l.team));
        MinecraftServer server = l.level.getServer();
        // give back stashed chest items and dismount anyone still aboard
        for (String n : l.order) {
            BY_BOT.remove(key(n));
            ItemStack old = l.chest.remove(key(n));
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            if (p == null) continue;
            if (old != null) p.setItemSlot(EquipmentSlot.CHEST, old);
            Ghast g = l.seat.get(key(n));
            // Only bots riding their own seated ghast are dismounted. Walkers and bots riding
            // something else are left as they are.
            if (g != null && p.getVehicle() == g.e) {
                p.stopRiding();
                p.resetFallDistance();
            }
        }
        // the ghasts stay where they are, with their AI state restored
        for (Ghast g : l.ghasts) {
            // Only the AI flag is restored. The harness and persistence set by start() stay on the
            // ghast.
            if (g.e instanceof Mob m) m.setNoAi(!g.hadAi);
        }
        if (!march) return;
        TeamManager.BotTeam team = TeamManager.get(l.team);
        // The march resumes only if the team still exists and still has bots.
        if (team == null || team.getBotNames().isEmpty()) return;
        TeamMarch.start(team, TeamMarch.Destination.at(l.dest), l.dimension,
                l.formation, l.rowWidth, l.arrival);
    }

    // --- helpers ------------------------------------------------------------

    /** Lift departing ghasts upward, freeing any riders, and remove them after a while. */
    private static void tickDeparting() {
        Iterator<Map.Entry<Entity, int[]>> it = DEPARTING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, int[]> entry = it.next();
            Entity e = entry.getKey();
            // Entries for entities that died or were removed elsewhere are dropped.
            if (!e.isAlive() || e.isRemoved()) {
                it.remove();
                continue;
            }
            if (e.isVehicle()) e.ejectPassengers();
            int t = ++entry.getValue()[0];
            // Rising 0.25 blocks per tick for 60 ticks lifts a ghast 15 blocks before it
            // disappears in a puff.
            e.setPos(e.getX(), e.getY() + 0.25, e.getZ());
            e.setDeltaMovement(Vec3.ZERO);
            if (t >= DEPART_TICKS) {
                if (e.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 2.0, e.getZ(), 40, 1.5, 1.5, 1.5, 0.02);
                }
                e.discard();
                it.remove();
            }
        }
    }

    /**
     * Move an entity one step straight toward {@code at}: horizontally by at
     * most {@code speed}, vertically by at most {@link #CLIMB_SPEED}. It faces
     * its direction of travel, or {@code restYaw} when barely moving.
     */
    private static void steer(Entity e, Vec3 at, double speed, float restYaw) {
        Vec3 d = at.subtract(e.position());
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // Horizontal movement is capped at speed and vertical movement at CLIMB_SPEED
        // independently. For d = (3, -1, 4) and speed 0.6, the step is 0.36 in x, -0.3 in y and
        // 0.48 in z.
        double hs = Math.min(speed, h);
        double hx = h > 1e-6 ? d.x / h * hs : 0.0;
        double hz = h > 1e-6 ? d.z / h * hs : 0.0;
        double vy = Math.max(-CLIMB_SPEED, Math.min(CLIMB_SPEED, d.y));
        e.setPos(e.getX() + hx, e.getY() + vy, e.getZ() + hz);
        // Velocity is cleared so no momentum carries over into the next step.
        e.setDeltaMovement(Vec3.ZERO);
        // Below 0.08 blocks of horizontal movement, the ghast takes restYaw rather than turning
        // toward small leftover offsets.
        float yaw = hs > 0.08 ? (float) Math.toDegrees(Math.atan2(-hx, hz)) : restYaw;
        e.setYRot(yaw);
        if (e instanceof LivingEntity le) {
            le.setYBodyRot(yaw);
            le.setYHeadRot(yaw);
        }
    }

    /** Formation slot {@code i} of {@code n} around the anchor (y is left at 0). */
    private static Vec3 slot(Lift l, int i, int n) {
        // The anchor's height is dropped, because fly() and jump() set the height separately
        // through altitude().
        Vec3 a = new Vec3(l.anchor.x, 0, l.anchor.z);
        return FollowFormation.slotWorldSpaced(l.shape, i, n, rowWidth(l), a, l.yaw, GHAST_SPACING);
    }

    /**
     * A row width of zero or less falls back to 3.
     */
    private static int rowWidth(Lift l) { return l.rowWidth > 0 ? l.rowWidth : 3; }

    /**
     * Cruise altitude, raised where needed by a floor of {@link #CLEARANCE}
     * above the terrain at the slot and 8 blocks ahead of it along the
     * heading, so a ghast starts climbing before it reaches a ridge.
     */
    private static double altitude(Lift l, Vec3 s) {
        // The look-ahead point is 8 blocks along the squadron heading. Yaw maps to the direction
        // (-sin, cos).
        double ax = s.x - Math.sin(Math.toRadians(l.yaw)) * 8.0;
        double az = s.z + Math.cos(Math.toRadians(l.yaw)) * 8.0;
        // For example, with cruise 96, ground 90 under the slot and 84 ahead, the result is
        // max(96, 100) = 100.
        return Math.max(l.cruise, Math.max(ground(l.level, s.x, s.z), ground(l.level, ax, az)) + CLEARANCE);
    }

    private static int ground(ServerLevel level, double x, double z) {
        // Reads the MOTION_BLOCKING heightmap at the block column containing x and z. Leaves and
        // liquids count as surface, so ghasts hover above treetops and water.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Yaw 0 faces +z. A target due east (+x) gives -90 degrees.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static int indexOf(List<String> names, String n) {
        // Matching ignores case, just as the lowercase keys elsewhere do.
        for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(n)) return i;
        return -1;
    }

    private static ServerPlayer findBot(MinecraftServer server, Lift l, String lowerName) {
        // Maps a lowercase key back to the stored name before resolving the player.
        for (String n : l.order) if (key(n).equals(lowerName))
            return BotManager.resolveTrackedBotPlayer(server, n);
        return null;
    }

    /** A white harness so bots can ride. Empty if the item is absent. */
    private static ItemStack harness() {
        // The white harness is looked up by id. If it is absent, start() writes an empty stack and
        // the ghast gets no harness.
        return BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace("white_harness"))
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    /** Drop all state. */
    public static void clear() {
        // Only forgets lift state. No bot is dismounted, no chest item is returned, and no ghast's
        // AI is restored.
        LIFTS.clear();
        BY_BOT.clear();
        DEPARTING.clear();
    }
}
