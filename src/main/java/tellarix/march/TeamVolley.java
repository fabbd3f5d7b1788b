/*
 * Runs volley-fire orders, keeping at most one order per team in two static maps, one keyed by
 * team and one by bot, both filled by start. The caller runs tick once per bot per game tick. The
 * first such call in a game tick runs view, which rebuilds the shared shooter list, aim point,
 * smoothed target velocity and line anchor; later calls in that tick reuse the result. Each bot
 * then walks to the slot from slot, equips a weapon, and takes its yaw and pitch from aimAt, which
 * uses solve and heightAt, before drawing or loading and firing. When view finds the order can no
 * longer run, it only records a reason in over; serverTick later calls stop, which clears both
 * maps and stands the bots down.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.VexLog;

/**
 * Volley fire: an order to the bots of one team to form a line and shoot together at a player or a fixed point.
 *
 * <p>Each bot walks to its place in the line, equips whichever ranged weapon it carries, solves for the angle that
 * lands on the target, and shoots. Starting a volley stops the team's march and mining orders.
 */
public final class TeamVolley {

    /**
     * Used only for the detailed per-shot log line written when a bow is released.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Volley");

    /** Bots per rank; further bots form up in ranks behind the front one. */
    private static final int PER_ROW = 8;
    /**
     * Blocks between neighbours across one rank; odd-numbered ranks are also shifted sideways by
     * half of this.
     */
    private static final double SPACING = 2.0;
    /**
     * Blocks between one rank and the rank behind it, measured along the line's heading.
     */
    private static final double ROW_GAP = 1.6;

    /** An advancing line stops stepping forward once it is this close to the target. */
    private static final double ADVANCE_STOP = 14.0;
    /** Blocks per tick the advancing line steps once it has formed up. */
    private static final double ADVANCE_SPEED = 0.07;
    /** The line steps once at least this fraction of bots are in their slots, so one straggler cannot stall it. */
    private static final double FORMED_SHARE = 0.60;

    /** Within this of his post, a bot stands still to shoot rather than jittering on the spot. */
    private static final double SLOT_NEAR = 0.6;

    /** A bow fires after being drawn for this long, for full power. */
    static final int BOW_DRAW = 20;
    /** Ticks a crossbow is held in use before it is released to load. */
    static final int CROSSBOW_LOAD = 27;

    /** What the arrow solver launches at, in blocks per tick, for a bow. */
    static final double BOW_SPEED = 3.0;
    /** What the arrow solver launches at, in blocks per tick, for a crossbow. */
    static final double CROSSBOW_SPEED = 3.15;

    /**
     * Cap on how fast a target is assumed to move across, blocks per tick, so an erratic target is aimed at where it
     * plausibly is rather than where it glitched.
     */
    private static final double LEAD_MAX = 0.4;

    /** A holding line gives up on a target farther than this. */
    private static final double MAX_RANGE = 80.0;

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private TeamVolley() {}

    // ---- Order shapes --------------------------------------------------------------------------------

    /** How the line moves while shooting. */
    public enum Mode {
        /** Hold where you stand and shoot from there. */
        STILL,
        /** Walk towards the mark, shooting as you go, and settle in once in range. */
        ADVANCE;

        /**
         * Matching ignores case under the root locale, so "Advance" or "PUSH" both give ADVANCE;
         * null, empty or any unrecognised word gives STILL.
         */
        public static Mode parse(String s) {
            if (s == null) return STILL;
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "advance", "move", "push", "forward" -> ADVANCE;
                default -> STILL;
            };
        }

        /**
         * Lists only the two canonical words, not the synonyms that parse also accepts.
         */
        public static List<String> names() {
            return List.of("still", "advance");
        }
    }

    /**
     * The launcher chosen by weapon(); it selects between bow-draw and crossbow-load handling and
     * picks the launch speed passed to the solver.
     */
    enum Weapon { BOW, CROSSBOW }

    // ---- State ---------------------------------------------------------------------------------------

    private static final class Volley {
        final String team;
        final List<String> order;          // bot names in shooting order, spread left to right
        /**
         * Bots in any other dimension are left out of the shooter list and are not driven by tick.
         */
        final ResourceKey<Level> dimension;
        final String targetName;           // null when shooting at a fixed point
        final Vec3 targetPos;
        final Mode mode;
        /**
         * Server tick count when the order began; view uses it to re-aim the line's heading once
         * every 20 ticks, counted from this start.
         */
        final int started;
        Vec3 anchor;                       // centre of the line, following the advance
        Vec3 heading;                      // direction the line faces
        /**
         * Last game tick the shared view was computed. {@link #tick} runs once per bot per tick, so the view is decided
         * once for the whole team.
         */
        int viewTick = -1;
        /** Who is actually firing this tick, computed once and shared. */
        final List<ServerPlayer> shooters = new ArrayList<>();
        /** The target player, when shooting at one. */
        ServerPlayer target;
        /** Where the team is shooting right now: the target's body, or the fixed point. Refreshed every tick for a target. */
        Vec3 aim;
        /** Last observed body position of the target, used to smooth its velocity. */
        Vec3 lastAim;
        /** Estimated target velocity per tick. Averaged, because one frame is mostly noise. */
        Vec3 aimVel = Vec3.ZERO;
        /** Set when the order can no longer be carried out; the team is stopped and reported on the next server tick. */
        String over;
        /** Shots actually loosed. */
        int shots;
        int formed;
        /** Ticks each bot has been drawing or loading, by lowercased name. */
        final Map<String, Integer> draw = new HashMap<>();
        /** Earliest tick each bot may shoot again, by lowercased name. */
        final Map<String, Integer> notBefore = new HashMap<>();

        /**
         * Leaves anchor and heading null; start fills both in immediately after construction,
         * before the volley is registered.
         */
        Volley(String team, List<String> order, ResourceKey<Level> dimension, String targetName,
               Vec3 targetPos, Mode mode, int now) {
            this.team = team;
            this.order = order;
            this.dimension = dimension;
            this.targetName = targetName;
            this.targetPos = targetPos;
            this.mode = mode;
            this.started = now;
        }

        /**
         * Label used in broadcasts and end-of-order reasons: the target's name in yellow, or the
         * point's coordinates rounded to whole blocks in aqua, using § formatting codes.
         */
        String what() {
            return targetName != null ? "§e" + targetName + "§r"
                    : String.format("§b%.0f %.0f %.0f§r", targetPos.x, targetPos.y, targetPos.z);
        }
    }

    /**
     * Team name (lowercased) to that team's running volley.
     */
    private static final Map<String, Volley> BY_TEAM = new HashMap<>();
    /** bot (lowercased) -> his team's volley, so the per-bot tick can find its order. */
    private static final Map<String, Volley> BY_BOT = new HashMap<>();

    /**
     * Lowercases with the root locale, so lookups ignore case and do not depend on the server's
     * default locale.
     */
    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- Start / stop --------------------------------------------------------------------------------

    /**
     * Start a volley. Provide either a player name or an explicit point; a player outranks a point.
     *
     * @return {@code null} on success, otherwise why it could not start.
     */
    public static String start(MinecraftServer server, TeamManager.BotTeam team, String targetName, Vec3 pos,
                               ResourceKey<Level> commanderDim, Mode mode) {
        // Counts bots that can actually shoot separately from live bots, so a team that is present
        // but has no ammunition is refused rather than started.
        int ammoBots = 0;
        List<ServerPlayer> live = new ArrayList<>();
        if (targetName != null) {
            ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
            if (target == null || !target.isAlive()) {
                return "No online player or bot named '" + targetName + "'.";
            }
            if (team.getBotNames().stream().anyMatch(n -> n.equalsIgnoreCase(target.getScoreboardName()))) {
                // A team never shoots at one of its own.
                return targetName + " is on team " + team.getName() + ".";
            }
            // When a player is named, the order runs in that player's dimension, overriding the
            // commander's, and only bots standing there are gathered.
            commanderDim = target.level().dimension();
            // Stores the server's own spelling of the name, so later lookups and the label match
            // it.
            targetName = target.getScoreboardName();
        }
        for (String name : team.getBotNames()) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p == null || !p.isAlive() || p.level().dimension() != commanderDim) continue;
            live.add(p);
            if (weapon(p) != null) ammoBots++;
        }
        if (live.isEmpty()) {
            return "Team " + team.getName() + " has no live bots in that dimension.";
        }
        if (ammoBots == 0) {
            return "Nobody on team " + team.getName() + " carries a bow or crossbow with arrows.";
        }
        // A fresh order supersedes anything this team was already doing with its weapons or its feet.
        stop(server, team.getName(), null);
        TeamMarch.stop(team.getName());
        TeamMine.stop(team.getName());

        List<String> order = new ArrayList<>();
        Vec3 c = Vec3.ZERO;
        for (ServerPlayer p : live) {
            order.add(p.getScoreboardName());
            c = c.add(p.position());
            DimensionTravel.cancel(server, p.getScoreboardName());
        }
        // live is known to be non-empty here, so the division is safe from zero; c becomes the
        // bots' average position.
        c = c.scale(1.0 / live.size());
        Volley v = new Volley(team.getName(), order, commanderDim, targetName, pos, mode, server.getTickCount());

        // For a player this is their feet, not the chest point view aims at later; it is only used
        // to set the initial heading.
        Vec3 aim = targetName != null ? server.getPlayerList().getPlayerByName(targetName).position() : pos;
        v.anchor = c;
        // Horizontal unit vector from the bots' centre towards the mark; if the mark is straight
        // above or below the centre, the line faces +Z.
        v.heading = flat(aim.subtract(c), new Vec3(0, 0, 1));
        // Spread the line along the side it is already on, so nobody walks across the front to reach his place.
        Vec3 side = new Vec3(-v.heading.z, 0, v.heading.x);
        final Vec3 centre = c;
        // Sorting by each bot's offset along side puts the bot farthest towards -side first; slot
        // gives index 0 the most negative across offset, so each bot's place is on the side he
        // already stands on.
        order.sort((a, b) -> {
            ServerPlayer pa = server.getPlayerList().getPlayerByName(a);
            ServerPlayer pb = server.getPlayerList().getPlayerByName(b);
            return Double.compare(pa.position().subtract(centre).dot(side), pb.position().subtract(centre).dot(side));
        });

        // A bot already in another team's volley is taken over here; stop and view compare the
        // stored volley to skip bots that now belong to a different order.
        BY_TEAM.put(key(team.getName()), v);
        for (String n : order) BY_BOT.put(key(n), v);

        broadcast(server, "[TellaRix] Team §e" + team.getName() + "§r: " + ammoBots + " of " + live.size()
                + " bots shooting at " + v.what()
                + (mode == Mode.ADVANCE ? ", advancing." : ", holding the line."));
        return null;
    }

    /**
     * Stop a team's volley and put the bots away.
     *
     * @return {@code false} if that team had no volley running.
     */
    public static boolean stop(MinecraftServer server, String teamName, String why) {
        // Removing first makes a second stop for the same team return false.
        Volley v = BY_TEAM.remove(key(teamName));
        if (v == null) return false;
        for (String n : v.order) {
            // The bot has since been claimed by a different volley, so this order leaves him
            // alone.
            if (BY_BOT.get(key(n)) != v) continue;
            BY_BOT.remove(key(n));
            ServerPlayer p = server.getPlayerList().getPlayerByName(n);
            if (p == null) continue;
            // Only a bow or crossbow in use is interrupted; any other item the bot is using is
            // left as it is.
            if (p.isUsingItem() && (p.getUseItem().is(net.minecraft.world.item.Items.BOW)
                    || p.getUseItem().is(net.minecraft.world.item.Items.CROSSBOW))) {
                p.stopUsingItem();
            }
            BotCommands.stopMoving(server, n);
        }
        if (why != null) broadcast(server, "[TellaRix] Team §e" + v.team + "§r stopped shooting: " + why);
        return true;
    }

    /**
     * The emptiness check skips the lowercasing when no volley is running at all.
     */
    public static boolean hasOrder(String botName) {
        return !BY_BOT.isEmpty() && BY_BOT.containsKey(key(botName));
    }

    // ---- Per-bot tick --------------------------------------------------------------------------------

    /**
     * Run one tick of this bot's volley order. {@code chase} walks the bot towards a point while facing another.
     * Returns {@code true} when the volley has handled the bot this tick.
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server,
                               java.util.function.BiConsumer<Vec3, Vec3> chase) {
        // Cheap exit for the common case of no volleys, since this runs for every bot every tick.
        if (BY_BOT.isEmpty()) return false;
        String name = bot.getScoreboardName();
        Volley v = BY_BOT.get(key(name));
        // Once over is set, the bot is handed back to its caller until serverTick ends the order.
        if (v == null || v.over != null) return false;
        if (bot.level().dimension() != v.dimension) return false;
        // The team's view is computed once per tick and shared by every bot, so the line acts together.
        if (!view(server, v)) return false;
        // The index comes from the shooter list, which is the order filtered to bots present this
        // tick, so slots close up when a bot drops out.
        int idx = v.shooters.indexOf(bot);
        if (idx < 0) return false;

        Vec3 slot = slot(v, idx, v.shooters.size(), bot);
        int now = server.getTickCount();

        // Walk to the slot, sprinting when far off; stand still once there.
        boolean move = horiz(bot.position(), slot) > SLOT_NEAR;
        if (move) {
            chase.accept(slot, v.aim);
            // Sprints only while more than 6 blocks from his slot, dropping to a walk on the
            // approach.
            bot.setSprinting(horiz(bot.position(), slot) > 6.0);
        } else {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }

        Weapon w = weapon(bot);
        if (w == null) {
            // No ranged weapon, so he holds the line and the rest of the team shoots.
            face(bot, v.aim, 0.0f);
            return true;
        }
        // select may move the weapon into the hotbar this tick; shooting waits until the main hand
        // actually holds it.
        if (!select(bot, w)) return true; // weapon not in hand yet

        // Aim, then decide whether this is actually a shot worth taking from here.
        double speed = w == Weapon.BOW ? BOW_SPEED : CROSSBOW_SPEED;
        // A bow arrow carries the shooter's own movement (vertical only while airborne), so the solver accounts for it.
        Vec3 kick = Vec3.ZERO;
        if (w == Weapon.BOW) {
            Vec3 m = bot.getKnownMovement();
            kick = new Vec3(m.x, bot.onGround() ? 0.0 : m.y, m.z);
        }
        double[] sol = aimAt(bot, v, speed, kick);
        if (sol == null) {
            // A negative pitch looks upward, so the bot keeps a slight upward aim at the target's
            // bearing while no solution exists.
            face(bot, v.aim, -10.0f); // no ballistic answer this far, so hold the draw rather than loose short or high
        } else {
            setRot(bot, (float) sol[0], (float) sol[1]);
        }

        String k = key(name);
        int drawn = v.draw.getOrDefault(k, 0);
        // A bot may shoot only once its cooldown has passed and the solver found an angle; without
        // both, a bow stays at full draw and a charged crossbow stays loaded.
        boolean ready = now >= v.notBefore.getOrDefault(k, 0) && sol != null;
        ItemStack held = bot.getMainHandItem();
        if (w == Weapon.BOW) {
            // Anything other than a bow being drawn restarts the draw and the tick counter.
            if (!bot.isUsingItem() || !bot.getUseItem().is(net.minecraft.world.item.Items.BOW)) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                drawn = 0;
            }
            drawn++;
            // Release once fully drawn, with a small per-bot stagger.
            if (bot.getTicksUsingItem() >= BOW_DRAW + Math.floorMod(k.hashCode(), 4) && ready) {
                VexLog.detail(LOGGER, "[TellaRix] '{}' volley: bow shot, drawn {} (game {}), {} blocks, pitch {}.",
                        name, drawn, bot.getTicksUsingItem(),
                        String.format("%.1f", horiz(bot.position(), v.aim)), String.format("%.1f", sol[1]));
                bot.releaseUsingItem();
                drawn = 0;
                v.shots++;
                // A two-tick pause before the next draw may fire.
                v.notBefore.put(k, now + 2);
            }
        } else {
            if (CrossbowItem.isCharged(held)) {
                drawn = 0;
                if (ready && tellarix.bot.ai.CrossbowHelper.fireIfCharged(bot)) {
                    v.shots++;
                    // A short settle between bolts, staggered per bot so the team does not fire in lockstep.
                    v.notBefore.put(k, now + 4 + Math.floorMod(k.hashCode(), 4));
                }
            } else {
                // An uncharged crossbow is held in use and counted with this class's own counter,
                // not the game's use ticks, then released after CROSSBOW_LOAD ticks to load it.
                if (!bot.isUsingItem() || !bot.getUseItem().is(net.minecraft.world.item.Items.CROSSBOW)) {
                    bot.startUsingItem(InteractionHand.MAIN_HAND);
                    drawn = 0;
                }
                if (++drawn >= CROSSBOW_LOAD) {
                    bot.releaseUsingItem();
                    drawn = 0;
                }
            }
        }
        // The counter is saved per bot every tick, so it persists between this bot's calls.
        v.draw.put(k, drawn);
        return true;
    }

    /**
     * Once per tick, decide the things every bot needs to agree on: whether there is still anything to shoot at, who is there
     * to shoot, where the target is, and whether the line steps this tick. Returns {@code false} once the order is over.
     */
    private static boolean view(MinecraftServer server, Volley v) {
        // Guards against doing the team-wide work more than once per game tick; later bots that
        // tick only read the cached result.
        int now = server.getTickCount();
        if (v.viewTick == now) return v.over == null;
        v.viewTick = now;

        v.shooters.clear();
        int armed = 0;
        for (String n : v.order) {
            // Bots claimed by another volley are not counted as shooters here, even though they
            // stay in this order.
            if (BY_BOT.get(key(n)) != v) continue;
            ServerPlayer p = server.getPlayerList().getPlayerByName(n);
            if (p == null || !p.isAlive() || p.level().dimension() != v.dimension) continue;
            v.shooters.add(p);
            if (weapon(p) != null) armed++;
        }
        if (v.shooters.isEmpty()) {
            v.over = "no bots left";
            return false;
        }
        // Bots without a weapon still count as shooters and take a slot, but once none of them has
        // one the order ends.
        if (armed == 0) {
            // Nobody can shoot any more, so the order ends.
            v.over = "out of arrows (" + v.shots + " shots).";
            return false;
        }

        if (v.targetName != null) {
            ServerPlayer t = server.getPlayerList().getPlayerByName(v.targetName);
            if (t == null || !t.isAlive()) {
                v.over = v.what() + " is down (" + v.shots + " shots).";
                return false;
            }
            if (t.level().dimension() != v.dimension) {
                v.over = v.what() + " left the dimension.";
                return false;
            }
            v.target = t;
            // Aim at the chest rather than the feet.
            Vec3 body = t.position().add(0, t.getBbHeight() * 0.55, 0);
            // Smooth the target's velocity over ticks, since a single frame is mostly noise.
            if (v.lastAim != null) {
                // Horizontal only: a falling target's height is gravity, which the arrow solver already knows about, and counting it
                // twice throws the shot up.
                Vec3 d = body.subtract(v.lastAim);
                d = new Vec3(d.x, 0, d.z);
                // Skip frames where the target was just hit (knockback) or moved a block or more in one tick.
                if (t.hurtTime == 0 && d.horizontalDistanceSqr() < 1.0) {
                    // Exponential average, with the lead capped at LEAD_MAX.
                    v.aimVel = v.aimVel.scale(0.7).add(d.scale(0.3));
                    // An estimate longer than LEAD_MAX is scaled back to exactly 0.4 blocks per
                    // tick, keeping its direction.
                    if (v.aimVel.horizontalDistanceSqr() > LEAD_MAX * LEAD_MAX) {
                        v.aimVel = v.aimVel.normalize().scale(LEAD_MAX);
                    }
                }
            }
            // Updated even on skipped frames, so the next step is measured from the latest
            // position rather than across the jump.
            v.lastAim = body;
            v.aim = body;
        } else {
            // A fixed point gets no lead: aimVel stays zero and aimAt stops after its first pass.
            v.aim = v.targetPos;
        }

        Vec3 c = Vec3.ZERO;
        for (ServerPlayer p : v.shooters) c = c.add(p.position());
        c = c.scale(1.0 / v.shooters.size());
        // Only a holding line gives up on range; an advancing line keeps walking towards the mark.
        if (horiz(c, v.aim) > MAX_RANGE && v.mode == Mode.STILL) {
            v.over = v.what() + " is out of range.";
            return false;
        }

        // Reface the line towards the target once a second.
        if (((now - v.started) % 20) == 0) {
            v.heading = flat(v.aim.subtract(v.anchor), v.heading);
        }
        // Only the anchor's height tracks the bots; its horizontal position moves only by the
        // advance steps below.
        v.anchor = new Vec3(v.anchor.x, c.y, v.anchor.z);

        // The line steps forward only once enough bots are in their slots.
        if (v.mode == Mode.ADVANCE && horiz(v.anchor, v.aim) > ADVANCE_STOP) {
            int inSlot = 0;
            for (int i = 0; i < v.shooters.size(); i++) {
                ServerPlayer p = v.shooters.get(i);
                if (horiz(p.position(), slot(v, i, v.shooters.size(), p)) < 1.5) inSlot++;
            }
            // Needs the ceiling of 60% of shooters within 1.5 blocks of their slots: 5 shooters
            // need 3, and 4 shooters also need 3 since 2.4 rounds up.
            if (inSlot >= Math.ceil(v.shooters.size() * FORMED_SHARE)) {
                // At 0.07 blocks a tick the line moves forward about 1.4 blocks each second.
                v.anchor = v.anchor.add(v.heading.scale(ADVANCE_SPEED));
            }
        }
        return true;
    }

    /** Where one archer stands in the line. Ranks fall back {@link #ROW_GAP} blocks behind the front rank. */
    private static Vec3 slot(Volley v, int idx, int n, ServerPlayer bot) {
        // With 10 shooters, index 9 has row 1, column 1, and 2 bots in that rank: across is (1 -
        // 0.5) × 2 + 1 = 2.0, and the slot is 1.6 blocks behind the front rank.
        int perRow = Math.min(n, PER_ROW);
        int row = idx / perRow;
        int col = idx % perRow;
        // The back, partial row is centred too; alternate ranks shift by half a spacing.
        int inRow = Math.min(perRow, n - row * perRow);
        double across = (col - (inRow - 1) / 2.0) * SPACING + ((row & 1) == 1 ? SPACING / 2.0 : 0);
        Vec3 side = new Vec3(-v.heading.z, 0, v.heading.x);
        Vec3 p = v.anchor.add(side.scale(across)).subtract(v.heading.scale(row * ROW_GAP));
        // Snap to solid ground nearby so a rank doesn't float over a ravine or a ledge edge.
        return new Vec3(p.x, groundY(bot.level(), p.x, bot.getY(), p.z), p.z);
    }

    /**
     * Yaw and pitch that land the arrow on the target, leading it if it is moving, or {@code null} when
     * there is no such shot.
     */
    private static double[] aimAt(ServerPlayer bot, Volley v, double speed, Vec3 kick) {
        // Shots are solved from just below eye level, from the bot's centre.
        Vec3 from = new Vec3(bot.getX(), bot.getEyeY() - 0.1, bot.getZ());
        Vec3 aim = v.aim;
        double[] s = null;
        double ux = 0, uz = 1;
        double kx = 0, kz = 0; // residual sideways motion the arrow keeps, as it leaves across our line
        // The first pass solves for the current aim point and gives the flight time; the second
        // re-aims where the target will be after that time, for example 15 ticks at 0.2 blocks per
        // tick leads it by 3 blocks.
        for (int pass = 0; pass < 2; pass++) {
            double dx = aim.x - from.x;
            double dz = aim.z - from.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A target straight above or below the shooter has no horizontal bearing, so no shot
            // is offered.
            if (dist < 1e-3) return null;
            ux = dx / dist;
            uz = dz / dist;
            // Only the part of the shooter's motion towards or away from the target stretches the flight.
            double along = kick.x * ux + kick.z * uz;
            kx = kick.x - along * ux;
            kz = kick.z - along * uz;
            s = solve(dist, aim.y - from.y, speed, along, kick.y);
            if (s == null) return null;
            if (v.target == null) break;
            aim = v.aim.add(v.aimVel.scale(s[1]));
        }
        // Aiming the launch against the sideways drift makes the arrow's combined horizontal
        // velocity point at the target; yaw uses the game's convention where yaw 0 faces +Z, and
        // pitch is negated because negative pitch looks up.
        double flat = speed * Math.cos(s[0]);
        // Cancel the sideways part of the shooter's own motion.
        double lx = ux * flat - kx;
        double lz = uz * flat - kz;
        float yaw = (float) Math.toDegrees(Math.atan2(-lx, lz));
        float pitch = (float) -Math.toDegrees(s[0]);
        return new double[]{yaw, pitch};
    }

    /** Launch angle and flight ticks, at {@code speed} blocks per tick, for an arrow passing through {@code rise} at {@code dist}, or {@code null}. */
    static double[] solve(double dist, double rise, double speed) {
        return solve(dist, rise, speed, 0.0, 0.0);
    }

    /** As {@link #solve(double, double, double)}, but with the drift already acting on the arrow when it leaves the bow. */
    static double[] solve(double dist, double rise, double speed, double along, double up) {
        // Bisects the launch angle between -45 and 40 degrees, taking height at the target to grow
        // with angle. If even 40 degrees lands below rise, there is no shot. After 22 halvings of
        // the 85-degree range the error is under a millionth of a radian. hi, the lowest tested
        // angle still reaching rise, is returned together with its flight ticks, so the flat
        // trajectory is chosen.
        double lo = Math.toRadians(-45), hi = Math.toRadians(40);
        double[] top = heightAt(hi, dist, speed, along, up);
        if (top[0] < rise) return null; // even the maximum angle falls short of it
        double ticks = top[1];
        for (int i = 0; i < 22; i++) {
            double mid = (lo + hi) / 2.0;
            double[] h = heightAt(mid, dist, speed, along, up);
            if (h[0] < rise) lo = mid; else { hi = mid; ticks = h[1]; }
        }
        return new double[]{hi, ticks};
    }

    /** Height at horizontal {@code dist}, and the ticks to get there, for an arrow on the given angle. */
    private static double[] heightAt(double angle, double dist, double speed, double along, double up) {
        // Steps the arrow one tick at a time: it moves, then its horizontal speed is multiplied by
        // 0.99, and its vertical speed is multiplied by 0.99 and reduced by 0.05 for gravity.
        double x = 0, y = 0;
        double vx = speed * Math.cos(angle) + along, vy = speed * Math.sin(angle) + up;
        // If the shooter's backward motion cancels the launch speed, the arrow never gets closer;
        // a huge negative height makes solve treat this as falling short.
        if (vx <= 1e-3) return new double[]{-1e9, 240}; // not flying towards it
        for (int t = 1; t < 240; t++) {
            double nx = x + vx, ny = y + vy;
            if (nx >= dist) {
                // Interpolate to the exact distance, so the answer does not step by a whole tick's flight.
                double f = (dist - x) / Math.max(1e-6, nx - x);
                // If x is 28 and the next step reaches 31 for a distance of 30, f is 2/3, and
                // height and ticks are taken two thirds of the way through that tick.
                return new double[]{y + (ny - y) * f, (t - 1) + f};
            }
            x = nx;
            y = ny;
            vx *= 0.99; // drag
            vy = vy * 0.99 - 0.05; // gravity
            // Flights that drop 200 blocks, or last 240 ticks, count as never reaching the target.
            if (y < -200) break;
        }
        return new double[]{-1e9, 240};
    }

    /**
     * What ranged weapon this bot can shoot, or {@code null}: a charged crossbow in the hotbar, a bow with arrows, or a
     * crossbow with arrows or rockets. A creative bot needs no ammunition.
     */
    static Weapon weapon(ServerPlayer bot) {
        boolean bow = false, crossbow = false, arrows = false, rockets = false;
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Scans the 36 main inventory slots: the hotbar and the storage rows, but not armour.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(net.minecraft.world.item.Items.BOW)) bow = true;
            else if (st.is(net.minecraft.world.item.Items.CROSSBOW)) crossbow = true;
            else if (st.is(net.minecraft.tags.ItemTags.ARROWS)) arrows = true;
            else if (st.is(net.minecraft.world.item.Items.FIREWORK_ROCKET)) rockets = true;
        }
        // The off-hand counts as ammunition too.
        ItemStack off = bot.getOffhandItem();
        if (off.is(net.minecraft.tags.ItemTags.ARROWS)) arrows = true;
        if (off.is(net.minecraft.world.item.Items.FIREWORK_ROCKET)) rockets = true;

        // Creative has no arrows in the inventory and still shoots.
        boolean free = bot.getAbilities().instabuild;
        // A charged crossbow in the hotbar wins outright, because it can fire without any
        // ammunition; after that a bow is preferred over an uncharged crossbow.
        for (int i = 0; i < 9; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(net.minecraft.world.item.Items.CROSSBOW)
                    && net.minecraft.world.item.CrossbowItem.isCharged(st)) {
                return Weapon.CROSSBOW;
            }
        }
        if (bow && (arrows || free)) return Weapon.BOW;
        if (crossbow && (arrows || rockets || free)) return Weapon.CROSSBOW;
        return null;
    }

    /** Get the weapon into the main hand. @return true once it is, ready to fire. */
    static boolean select(ServerPlayer bot, Weapon w) {
        net.minecraft.world.item.Item item = w == Weapon.BOW
                ? net.minecraft.world.item.Items.BOW : net.minecraft.world.item.Items.CROSSBOW;
        if (bot.getMainHandItem().is(item)) return true;
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        int slot = -1;
        for (int i = 0; i < 9 && slot < 0; i++) if (inv.getItem(i).is(item)) slot = i;
        for (int i = 9; i < 36 && slot < 0; i++) if (inv.getItem(i).is(item)) slot = i;
        if (slot < 0) return false;
        if (bot.isUsingItem()) bot.stopUsingItem(); // never swap the hand out from under a draw
        slot = tellarix.util.InventoryUtils.moveToHotbarSafe(inv, slot);
        tellarix.util.InventoryUtils.select(inv, slot);
        return bot.getMainHandItem().is(item);
    }

    /**
     * Turns to face the point horizontally only; the pitch is given by the caller and is not
     * worked out from height.
     */
    private static void face(ServerPlayer bot, Vec3 at, float pitch) {
        double dx = at.x - bot.getX(), dz = at.z - bot.getZ();
        setRot(bot, (float) Math.toDegrees(Math.atan2(-dx, dz)), pitch);
    }

    /** Rotate all of a player's rotation fields at once; otherwise the body twists after the head and the shot is offset. */
    static void setRot(ServerPlayer bot, float yaw, float pitch) {
        // Pitch is clamped to the range the game allows.
        bot.setYRot(yaw);
        bot.setXRot(Mth.clamp(pitch, -90f, 90f));
        bot.setYHeadRot(yaw);
        bot.setYBodyRot(yaw);
    }

    /**
     * Searches from 2 blocks above to 5 below the given height, top first, for a cell that is
     * open, has an open cell above it and a sturdy top face below. It returns that cell's floor
     * height. If nothing matches, the height is returned unchanged.
     */
    private static double groundY(Level level, double x, double y, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int by = Mth.floor(y);
        for (int dy = 2; dy >= -5; dy--) {
            BlockPos p = new BlockPos(bx, by + dy, bz);
            if (open(level, p) && open(level, p.above()) && sturdy(level, p.below())) return p.getY();
        }
        return y;
    }

    private static boolean open(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // A cell with any fluid counts as closed, so slots never land in water or lava.
        return s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty();
    }

    private static boolean sturdy(Level level, BlockPos p) {
        return level.getBlockState(p).isFaceSturdy(level, p, Direction.UP);
    }

    /**
     * Drops the vertical part and normalises; a horizontal length under 0.001 returns the fallback
     * rather than normalising a near-zero vector.
     */
    private static Vec3 flat(Vec3 d, Vec3 fallback) {
        Vec3 f = new Vec3(d.x, 0, d.z);
        return f.lengthSqr() < 1e-6 ? fallback : f.normalize();
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- Server tick ---------------------------------------------------------------------------------

    public static void serverTick(MinecraftServer server) {
        // The loop walks a copy because stop removes entries from BY_TEAM while it runs.
        if (BY_TEAM.isEmpty()) return;
        for (Volley v : new ArrayList<>(BY_TEAM.values())) {
            if (v.over != null) stop(server, v.team, v.over);
        }
    }

    private static void broadcast(MinecraftServer server, String text) {
        // false sends the message to chat rather than the action bar.
        server.getPlayerList().broadcastSystemMessage(VexText.literal(text), false);
    }
}
