/*
 * Tracks the bots by name (case-insensitive, keeping the name's own case) with the attack and
 * follow target each holds (with the formation it follows in), resolves names to online players
 * and bots, and ticks the bots. A bot that has left the server is dropped on the next tick. Bots
 * spawned inside holding are held (not ticked) until releaseHeld moves them to where they arrive.
 */
package tellarix.bot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.ai.FollowFormation;
import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;

/** The tracked bots. */
public final class BotManager {
    private BotManager() {}

    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    private static final Map<String, String> ATTACK = new LinkedHashMap<>();
    private static final Map<String, String> FOLLOW = new LinkedHashMap<>();
    /** Blocks between the members of a follow formation. */
    private static final double FOLLOW_SPACING = 2.0;

    /** The formation a follower stands in, and its row width. */
    private record Formation(FollowFormation.Type type, int size) {}
    private static final Map<String, Formation> FORMATION = new LinkedHashMap<>();
    /** Bots spawned but held: not ticked until released. */
    private static final Set<String> HELD = new HashSet<>();
    /** While {@link #holding} runs, the names tracked meanwhile. */
    private static List<String> capture;

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static void track(String name) {
        NAMES.put(key(name), name);
        if (capture != null) capture.add(name);
    }

    public static void untrack(String name) {
        NAMES.remove(key(name));
        ATTACK.remove(key(name));
        FOLLOW.remove(key(name));
        FORMATION.remove(key(name));
        HELD.remove(key(name));
    }

    /** Runs {@code spawn} and holds the bots it tracks: they stay still, not ticked, until released. */
    public static List<String> holding(Runnable spawn) {
        List<String> outer = capture;
        capture = new ArrayList<>();
        try {
            spawn.run();
            for (String n : capture) HELD.add(key(n));
            return capture;
        } finally {
            capture = outer;
        }
    }

    /** Lets held bots go, each moved to {@code at} in its level. */
    public static void releaseHeld(List<String> names, Vec3 at) {
        for (String n : names) {
            HELD.remove(key(n));
            ServerPlayer p = resolveTrackedBotPlayer(TellaRix.SERVER, n);
            if (p != null) p.teleportTo(at.x, at.y, at.z);
        }
    }

    public static boolean isTrackedBotName(String name) {
        return name != null && NAMES.containsKey(key(name));
    }

    /** The bot's name as it was spawned, or null. */
    public static String resolveCanonicalBotName(String name) {
        return name == null ? null : NAMES.get(key(name));
    }

    public static List<String> botNames() {
        return new ArrayList<>(NAMES.values());
    }

    /** The online bot of this name, or null. */
    public static ServerPlayer resolveTrackedBotPlayer(MinecraftServer server, String name) {
        if (!isTrackedBotName(name)) return null;
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p instanceof BotPlayer ? p : null;
    }

    /** The online player or bot of this name, or null. */
    public static ServerPlayer resolvePlayerOrBotByName(MinecraftServer server, String name) {
        return name == null ? null : server.getPlayerList().getPlayerByName(name);
    }

    /** The online player of this name that is not a bot, or null. */
    public static ServerPlayer resolveNonBotPlayerByName(MinecraftServer server, String name) {
        ServerPlayer p = resolvePlayerOrBotByName(server, name);
        return p == null || p instanceof BotPlayer ? null : p;
    }

    public static String getAttackTarget(String bot) {
        return ATTACK.get(key(bot));
    }

    /** Sets (or with null clears) whom the bot attacks. */
    public static void setAttackTarget(String bot, String target) {
        if (target == null) ATTACK.remove(key(bot));
        else ATTACK.put(key(bot), target);
    }

    public static String getFollowTarget(String bot) {
        return FOLLOW.get(key(bot));
    }

    /** Has the bot follow {@code player} in its slot of a {@code type} formation of row width {@code size}. */
    public static void setFollowTarget(String bot, String player, FollowFormation.Type type, int size) {
        FOLLOW.put(key(bot), player);
        FORMATION.put(key(bot), new Formation(type, size));
    }

    public static void clearFollowTarget(String bot) {
        FOLLOW.remove(key(bot));
        FORMATION.remove(key(bot));
    }

    /**
     * Where the bot stands now in the formation round the player it follows, or null when it
     * follows no one in its level. The followers of one player take the slots in the order they
     * were told to follow.
     */
    public static Vec3 followSlot(MinecraftServer server, ServerPlayer bot) {
        String k = key(bot.getScoreboardName()), player = FOLLOW.get(k);
        ServerPlayer p = resolvePlayerOrBotByName(server, player);
        if (p == null || p.level() != bot.level()) return null;
        int index = 0, total = 0;
        for (Map.Entry<String, String> e : FOLLOW.entrySet()) {
            if (!e.getValue().equalsIgnoreCase(player)) continue;
            if (e.getKey().equals(k)) index = total;
            total++;
        }
        Formation f = FORMATION.getOrDefault(k, new Formation(FollowFormation.Type.NONE, 0));
        return FollowFormation.slotWorldSpaced(f.type(), index, total, f.size(), p.position(), p.getYRot(), FOLLOW_SPACING);
    }

    /** Ticks every tracked bot, dropping the ones no longer on the server. */
    public static void tickBots(MinecraftServer server) {
        for (String name : botNames()) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p instanceof BotPlayer bot && !bot.isRemoved() && !HELD.contains(key(name))) bot.tickBot();
            if (p == null || p.isRemoved()) untrack(name);
        }
    }

    public static void clear() {
        NAMES.clear();
        ATTACK.clear();
        FOLLOW.clear();
        FORMATION.clear();
        HELD.clear();
    }
}
