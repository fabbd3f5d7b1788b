/*
 * Each server tick, serverTick gathers the mounts whose first passenger is a player and sets the
 * active flag; each bot's tickBot then picks one of those mounts, aims with a lead worked out from
 * a smoothed velocity, and runs a bow or crossbow draw cycle. A true result means shooting has
 * taken this bot's tick; every false path goes through release, which stops a draw this class
 * began and drops the target. Per-bot state lives in plain HashMaps keyed by lower-cased bot
 * names, and clear resets all of it.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.ai.CrossbowHelper;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/**
 * Bows and crossbows on ridden mounts (setting shootGhasts): team bots on foot shoot
 * at mounts (happy ghasts, horses, camels, boats, rafts…) carrying an enemy team
 * player, within range and line of sight, unless an enemy player is close by.
 */
public final class GhastFlak {

    private GhastFlak() {}

    /**
     * Compared squared throughout, so the limit is 2304.
     */
    private static final double RANGE = 48.0;
    private static final int SCAN_EVERY = 10;
    private static final double MELEE = 6.0;

    /** Entity type paths that count as mounts, plus any boat or raft; verdicts cached per type. */
    private static final Set<String> MOUNTS = Set.of("happy_ghast", "horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "camel");
    /**
     * Filled lazily by isMount and never pruned, so it grows at most to one entry per entity type.
     */
    private static final Map<EntityType<?>, Boolean> IS_MOUNT = new HashMap<>();

    /** Mounts ridden by a player (as first passenger), collected once per server tick. */
    private static final List<Entity> RIDDEN = new ArrayList<>();

    /** Cached enemy-nearby flag per bot, refreshed every CLOSE_EVERY ticks. */
    private static final Map<String, Integer> CLOSE_AT = new HashMap<>();
    private static final Set<String> CLOSE = new HashSet<>();
    private static final int CLOSE_EVERY = 4;

    /** bot → current target, and the tick it was last scanned for. */
    private static final Map<String, Entity> TARGET = new HashMap<>();
    private static final Map<String, Integer> SCANNED = new HashMap<>();

    /** bot → earliest tick the next shot may leave. */
    private static final Map<String, Integer> NOT_BEFORE = new HashMap<>();

    /** bot → ticks spent drawing. */
    private static final Map<String, Integer> DRAW = new HashMap<>();

    /** target uuid → {last position, smoothed velocity, tick last seen}, for leading shots. */
    private static final Map<UUID, Object[]> TRACK = new HashMap<>();

    /**
     * Set by serverTick from whether any ridden mount was found this tick.
     */
    private static boolean active;

    private static String key(String s) { return s.toLowerCase(Locale.ROOT); }

    static boolean isMount(Entity e) {
        // The registry path decides once per type; for example a path ending in "_boat" or "_raft"
        // counts without being listed in MOUNTS.
        return IS_MOUNT.computeIfAbsent(e.getType(), t -> {
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
            return MOUNTS.contains(path) || path.endsWith("_boat") || path.endsWith("_raft");
        });
    }

    /**
     * Per-bot. Returns true when shooting owns this bot's tick; otherwise releases
     * any bow or crossbow draw and returns false.
     */
    public static boolean tickBot(ServerPlayer bot, MinecraftServer server) {
        String name = bot.getScoreboardName();
        String k = key(name);
        // While nothing is ridden this always yields false; release runs only when a draw is still
        // recorded, so idle bots cost one map check.
        if (!active) return !DRAW.isEmpty() && release(bot, k);
        // riding bots don't shoot
        if (bot.isPassenger()) return release(bot, k);
        if (TeamManager.getTeamForBot(name) == null) return release(bot, k);
        if (!EffectiveSettings.of(name).shootGhasts()) return release(bot, k);
        // a volley order owns the bot's weapon and aim
        if (TeamVolley.hasOrder(name)) return release(bot, k);

        int now = server.getTickCount();

        Entity g = TARGET.get(k);
        if (g != null && !valid(bot, name, g)) g = null;
        // lock holds while valid: re-pick slowly so a bot doesn't dance between two targets
        if (g == null || now - SCANNED.getOrDefault(k, -1000) >= SCAN_EVERY) {
            if (g == null || now - SCANNED.getOrDefault(k, -1000) >= SCAN_EVERY * 4) {
                g = scan(bot, name);
                SCANNED.put(k, now);
            }
            if (g == null) TARGET.remove(k);
            else TARGET.put(k, g);
        }
        if (g == null) return release(bot, k);
        // an enemy player close by takes precedence over shooting
        if (enemyCloseCached(bot, name, k, now)) return release(bot, k);

        TeamVolley.Weapon w = TeamVolley.weapon(bot);
        if (w == null) return release(bot, k);
        // true keeps the tick while the hotbar switch completes, without starting a draw on the
        // wrong item.
        if (!TeamVolley.select(bot, w)) return true;   // hotbar switch in progress

        // The bot stands still and stops sprinting while it aims and shoots.
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);

        Vec3 vel = velocity(g, now);
        // Projectile launch speeds fed to the solver, higher for the crossbow.
        double speed = w == TeamVolley.Weapon.BOW ? TeamVolley.BOW_SPEED : TeamVolley.CROSSBOW_SPEED;
        Vec3 eye = bot.getEyePosition();
        Vec3 aim = g.position().add(0, g.getBbHeight() * 0.5, 0);
        double[] s = null;
        // refine the lead: aim where the target will be after the solved flight time
        for (int i = 0; i < 3; i++) {
            double dist = Math.hypot(aim.x - eye.x, aim.z - eye.z);
            s = TeamVolley.solve(dist, aim.y - eye.y, speed);
            if (s == null) break;
            aim = g.position().add(0, g.getBbHeight() * 0.5, 0).add(vel.scale(s[1]));
        }
        double dx = aim.x - eye.x, dz = aim.z - eye.z;
        // Yaw 0 faces +z; a target due +x gives atan2(-dx, 0), that is -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        if (s == null) {
            // Out of reach for the solver: the bot keeps facing the target with its pitch raised
            // and never draws.
            TeamVolley.setRot(bot, yaw, -40f);   // no solution: keep tracking with a fixed pitch
            return true;
        }

        // s[0] is an angle in radians, negated because a negative pitch looks upward.
        TeamVolley.setRot(bot, yaw, (float) -Math.toDegrees(s[0]));
        // NOT_BEFORE enforces a short cooldown between shots.
        boolean ready = now >= NOT_BEFORE.getOrDefault(k, 0);
        int drawn = DRAW.getOrDefault(k, 0);
        if (w == TeamVolley.Weapon.BOW) {
            if (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW)) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                drawn = 0;
            }
            drawn++;
            // per-bot jitter so a team's shots don't land in lockstep
            if (bot.getTicksUsingItem() >= TeamVolley.BOW_DRAW + Math.floorMod(k.hashCode(), 4) && ready) {
                bot.releaseUsingItem();
                drawn = 0;
                // Two-tick gap before the next bow shot.
                NOT_BEFORE.put(k, now + 2);
            }
        } else {
            // A charged crossbow fires once ready, then waits 4 to 7 ticks, using the same per-bot
            // jitter.
            if (CrossbowItem.isCharged(bot.getMainHandItem())) {
                drawn = 0;
                if (ready && CrossbowHelper.fireIfCharged(bot))
                    NOT_BEFORE.put(k, now + 4 + Math.floorMod(k.hashCode(), 4));
            } else {
                if (!bot.isUsingItem() || !bot.getUseItem().is(Items.CROSSBOW)) {
                    bot.startUsingItem(InteractionHand.MAIN_HAND);
                    drawn = 0;
                }
                // release the charge after 27 ticks
                if (++drawn >= TeamVolley.CROSSBOW_LOAD) {
                    bot.releaseUsingItem();
                    drawn = 0;
                }
            }
        }
        // The entry also marks that this class owns a draw, which release relies on.
        DRAW.put(k, drawn);
        return true;
    }

    /** Stop any bow or crossbow draw this class started and drop the target. Always false. */
    private static boolean release(ServerPlayer bot, String k) {
        // Only a draw this class recorded is stopped, so a bow or crossbow raised by other code
        // without a DRAW entry is left alone.
        if (DRAW.remove(k) != null && bot.isUsingItem()
                && (bot.getUseItem().is(Items.BOW)
                    || bot.getUseItem().is(Items.CROSSBOW)))
            bot.stopUsingItem();
        // Dropping the target makes the next active tick scan again.
        TARGET.remove(k);
        return false;
    }

    /** Still a target we should be shooting: alive, in range, in sight, and enemy-ridden. */
    private static boolean valid(ServerPlayer bot, String self, Entity e) {
        // The line-of-sight check runs last, after the cheaper distance and rider checks.
        return e.isAlive() && !e.isRemoved()
            && e.level() == bot.level() && e.distanceToSqr(bot) <= RANGE * RANGE
            && enemyRider(self, e) && bot.hasLineOfSight(e);
    }

    /** Nearest enemy-ridden mount in range and in sight, or null. */
    private static Entity scan(ServerPlayer bot, String name) {
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : RIDDEN) {
            if (!e.isAlive() || e.level() != bot.level()) continue;
            double d = e.distanceToSqr(bot);
            // Skips anything no closer than the best so far before doing the rider and sight
            // checks.
            if (d >= bestD || d > RANGE * RANGE) continue;
            if (!enemyRider(name, e) || !bot.hasLineOfSight(e)) continue;
            best = e;
            bestD = d;
        }
        return best;
    }

    /** The mount carries a team player not allied with this bot. Unassigned riders don't count. */
    private static boolean enemyRider(String self, Entity ghast) {
        // Any passenger counts here, not only the first one that serverTick checks.
        for (Entity p : ghast.getPassengers()) {
            if (p instanceof ServerPlayer sp) {
                String n = sp.getScoreboardName();
                // A player with no team is never an enemy, even when not allied.
                if (TeamManager.getTeamForMember(n) != null && !TeamManager.isAlliedWithBot(self, n))
                    return true;
            }
        }
        return false;
    }

    /** Cached enemy-within-range flag, recomputed every CLOSE_EVERY ticks. */
    private static boolean enemyCloseCached(ServerPlayer bot, String name, String k, int now) {
        Integer at = CLOSE_AT.get(k);
        // Also recomputes when the stored tick is later than now, so a reset tick counter cannot
        // freeze the cached flag.
        if (at == null || now - at >= CLOSE_EVERY || now < at) {
            CLOSE_AT.put(k, now);
            if (enemyClose(bot, name)) CLOSE.add(k); else CLOSE.remove(k);
        }
        return CLOSE.contains(k);
    }

    /** Any living, non-riding enemy team player within 6 blocks. */
    private static boolean enemyClose(ServerPlayer bot, String name) {
        for (ServerPlayer p : bot.level().players()) {
            // Riding players are skipped; their mounts are what this class shoots at.
            if (p == bot || !p.isAlive() || p.isSpectator() || p.isPassenger()) continue;
            if (p.distanceToSqr(bot) > MELEE * MELEE) continue;
            String n = p.getScoreboardName();
            if (TeamManager.getTeamForMember(n) != null && !TeamManager.isAlliedWithBot(name, n))
                return true;
        }
        return false;
    }

    /** Smoothed velocity of {@code g} in blocks per tick, from its position change between ticks. */
    private static Vec3 velocity(Entity g, int now) {
        Object[] t = TRACK.get(g.getUUID());
        Vec3 pos = g.position();
        if (t == null) {
            // A first sighting yields zero velocity, so the first shot has no lead.
            TRACK.put(g.getUUID(), new Object[]{pos, Vec3.ZERO, now});
            return Vec3.ZERO;
        }
        int seen = (int) t[2];
        // Updates at most once per tick, so several bots aiming at the same mount do not stack the
        // smoothing.
        if (seen != now) {
            int dt = Math.max(1, now - seen);
            // A gap over 5 ticks gives a zero sample; otherwise the sample and the old value are
            // averaged half and half: old (0.4,0,0) with sample (0.8,0,0) gives (0.6,0,0).
            Vec3 v = dt > 5 ? Vec3.ZERO : pos.subtract((Vec3) t[0]).scale(1d / dt);
            t[1] = ((Vec3) t[1]).scale(0.5).add(v.scale(0.5));
            t[0] = pos;
            t[2] = now;
        }
        return (Vec3) t[1];
    }

    /** Collects ridden mounts for this tick, plus a throttled cleanup of the caches. */
    public static void serverTick(MinecraftServer server) {
        RIDDEN.clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Entity v = p.getVehicle();
            // Only mounts whose first passenger is a player are collected, so a player sitting
            // behind someone else does not add the mount again.
            if (v != null && v.getFirstPassenger() == p && isMount(v)) RIDDEN.add(v);
        }
        active = !RIDDEN.isEmpty();
        // The enemy-nearby cache is emptied once nothing is ridden.
        if (!active && !CLOSE_AT.isEmpty()) { CLOSE_AT.clear(); CLOSE.clear(); }
        // The cleanups below run only once every 20 ticks.
        if (server.getTickCount() % 20 != 0) return;
        int now = server.getTickCount();
        // Tracks of mounts not seen for over 100 ticks are dropped.
        TRACK.values().removeIf(t -> now - (int) t[2] > 100);
        TARGET.values().removeIf(e -> !e.isAlive() || e.isRemoved());
    }

    /**
     * Resets every cache and the active flag; bots that are mid-draw are not told to stop.
     */
    public static void clear() {
        active = false;
        RIDDEN.clear();
        CLOSE_AT.clear(); CLOSE.clear();
        TARGET.clear(); SCANNED.clear(); NOT_BEFORE.clear(); DRAW.clear();
        TRACK.clear();
    }
}
