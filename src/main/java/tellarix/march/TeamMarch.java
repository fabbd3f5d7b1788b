/*
 * A team's march on foot to a destination, as the rides hand it over when they end. start takes
 * the team's living bots in the named dimension and registers the March in two static maps keyed
 * by lower-cased team and bot names. tick moves an anchor from the team's centre toward the
 * destination while most bots are near their formation slots around it, and ends the march once
 * the anchor is there and every bot stands on its slot, telling the Arrival, or after a timeout.
 * tickBot walks each bot to its slot.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/** A team marching on foot in formation. */
public final class TeamMarch {
    private TeamMarch() {}

    /** Blocks between neighbours in the formation. */
    private static final double SPACING = 2.0;
    /** Blocks per tick the anchor advances: a little under a walk. */
    private static final double ANCHOR_SPEED = 0.2;
    /** A bot this near its slot counts as in formation. */
    private static final double FORMED = 4.0;
    /** A bot this near its slot stands still; all within it at the destination is arrival. */
    private static final double ON_SLOT = 1.5;
    /** Longest a march lasts ({@value} ticks, 5 min). */
    private static final int TIMEOUT = 6_000;

    /** Told once when a march reaches its destination (not when it is stopped). */
    public interface Arrival {
        void arrived(String team, Vec3 dest);
    }

    /** Where a march goes. */
    public record Destination(Vec3 pos) {
        public static Destination at(Vec3 pos) {
            return new Destination(pos);
        }
    }

    /** One team's march. */
    public static final class March {
        public final String team;
        public final Vec3 dest;
        final String dimension;
        final FollowFormation.Type formation;
        final int rowWidth;
        final Arrival arrival;
        /** Bot names; the index is the formation slot. */
        final List<String> order = new ArrayList<>();
        Vec3 anchor;
        float yaw;
        int age;

        March(String team, Vec3 dest, String dimension, FollowFormation.Type formation, int rowWidth, Arrival arrival) {
            this.team = team;
            this.dest = dest;
            this.dimension = dimension;
            this.formation = formation;
            this.rowWidth = rowWidth > 0 ? rowWidth : 3;
            this.arrival = arrival;
        }

        public int botCount() {
            return order.size();
        }
    }

    private static final Map<String, March> MARCHES = new HashMap<>();
    private static final Map<String, March> BY_BOT = new HashMap<>();

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** Marches the team's living bots in {@code dimension} to the destination; null when none is there. */
    public static March start(TeamManager.BotTeam team, Destination dest, String dimension,
            FollowFormation.Type formation, int rowWidth, Arrival arrival) {
        stop(team.getName());
        MinecraftServer server = TellaRix.SERVER;
        March m = new March(team.getName(), dest.pos(), dimension, formation, rowWidth, arrival);
        Vec3 centre = Vec3.ZERO;
        for (String n : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, n);
            if (p != null && p.isAlive() && dimensionOf(p).equals(dimension)) {
                m.order.add(n);
                centre = centre.add(p.position());
            }
        }
        if (m.order.isEmpty()) return null;
        m.anchor = centre.scale(1.0 / m.order.size());
        // Already there (as after a ride): keep the way the first bot faces rather than a heading from noise.
        m.yaw = horiz(m.anchor, m.dest) < 1.0 ? BotManager.resolveTrackedBotPlayer(server, m.order.get(0)).getYRot()
                : (float) Math.toDegrees(Math.atan2(-(m.dest.x - m.anchor.x), m.dest.z - m.anchor.z));
        MARCHES.put(key(m.team), m);
        for (String n : m.order) BY_BOT.put(key(n), m);
        return m;
    }

    /** The dimension id a bot is in, as the rides name it (e.g. minecraft:overworld). */
    public static String dimensionOf(ServerPlayer p) {
        return p.level().dimension().identifier().toString();
    }

    public static March get(String team) {
        return MARCHES.get(key(team));
    }

    /** Ends the team's march where the bots stand. Returns it, or null. */
    public static March stop(String team) {
        March m = MARCHES.remove(key(team));
        if (m != null) end(m);
        return m;
    }

    private static void end(March m) {
        MARCHES.remove(key(m.team));
        for (String n : m.order) {
            BY_BOT.remove(key(n));
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(TellaRix.SERVER, n);
            if (p != null) BotCommands.stopMoving(p);
        }
    }

    private static Vec3 slot(March m, int i) {
        return FollowFormation.slotWorldSpaced(m.formation, i, m.order.size(), m.rowWidth, m.anchor, m.yaw, SPACING);
    }

    /** Advances every march's anchor and ends the ones that have arrived. */
    public static void tick(MinecraftServer server) {
        for (March m : new ArrayList<>(MARCHES.values())) {
            m.age++;
            int active = 0, formed = 0, onSlot = 0;
            for (int i = 0; i < m.order.size(); i++) {
                ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, m.order.get(i));
                if (p == null || !p.isAlive() || !dimensionOf(p).equals(m.dimension)) continue;
                double off = horiz(p.position(), slot(m, i));
                active++;
                if (off < FORMED) formed++;
                if (off < ON_SLOT) onSlot++;
            }
            double left = horiz(m.anchor, m.dest);
            // The anchor waits while more than a quarter of the bots are off their slots.
            if (left > 0.01 && formed * 4 >= active * 3) {
                Vec3 dir = new Vec3(m.dest.x - m.anchor.x, 0, m.dest.z - m.anchor.z).normalize();
                m.anchor = m.anchor.add(dir.scale(Math.min(ANCHOR_SPEED, left)));
            }
            boolean arrived = active > 0 && left <= 0.01 && onSlot == active;
            if (active == 0 || arrived || m.age > TIMEOUT) {
                end(m);
                if (arrived && m.arrival != null) m.arrival.arrived(m.team, m.dest);
            }
        }
    }

    /** Walks a marching bot to its slot; false when the bot is not marching. */
    public static boolean tickBot(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (BY_BOT.isEmpty()) return false;
        March m = BY_BOT.get(key(bot.getScoreboardName()));
        if (m == null || bot.isPassenger()) return false;
        Vec3 s = slot(m, Math.max(0, m.order.indexOf(bot.getScoreboardName())));
        double off = horiz(bot.position(), s);
        if (off < ON_SLOT * 0.5) {
            BotCommands.stopMoving(bot);
        } else if (bot.isInWater()) {
            MountWalk.steer(bot, s); // swims, and climbs out at a bank
        } else {
            chase.accept(s);
            BotCommands.setSprinting(server, bot.getScoreboardName(), off > FORMED * 0.5);
        }
        return true;
    }

    /** Forgets every march. */
    public static void clear() {
        MARCHES.clear();
        BY_BOT.clear();
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
