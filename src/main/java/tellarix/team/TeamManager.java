/*
 * Holds the bot teams by name (case-insensitive): their bots and players, allies, what they target
 * and the balancer's per-bot assignments. A bot is on at most one team. A team is created with its
 * own copy of the global technique flags and settings.
 */
package tellarix.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tellarix.BotSettings;
import tellarix.settings.TechniqueConfig;

/** The bot teams. */
public final class TeamManager {
    private TeamManager() {}

    private static final Map<String, BotTeam> TEAMS = new LinkedHashMap<>();

    /** Whom a team's bots go after: no one named, named players, or the members of named teams. */
    public enum TargetMode { NONE, SPECIFIC, SPECIFIC_TEAMS }

    /** A team's leadership. */
    public static final class Tactics {
        /** The team's boss, or null. */
        public String boss;

        public boolean hasBoss() { return boss != null && !boss.isEmpty(); }
    }

    /** One team. */
    public static final class BotTeam {
        private final String name;
        final Set<String> bots = new LinkedHashSet<>();
        final Set<String> players = new LinkedHashSet<>();
        final Set<String> allies = new LinkedHashSet<>();
        final Set<String> targets = new LinkedHashSet<>();
        final Set<String> targetTeams = new LinkedHashSet<>();
        TargetMode mode = TargetMode.NONE;
        private final Map<String, String> assignments = new LinkedHashMap<>();
        public TechniqueConfig techniques = BotSettings.techniques.copy();
        public final Tactics tactics = new Tactics();
        // The team's own settings, named as in BotSettings; they start as the global values.
        public double attackRange = BotSettings.attackRange;
        public boolean elytraGlide = BotSettings.elytraGlide;
        public boolean buildUp = BotSettings.buildUp;
        public double buildUpMinHeight = BotSettings.buildUpMinHeight;
        public BotSettings.BridgeMode bridgeMode = BotSettings.bridgeMode;
        public boolean webEscape = BotSettings.webEscape;
        public boolean riptideUnderwater = BotSettings.riptideUnderwater;
        public boolean shootGhasts = BotSettings.shootGhasts;
        public boolean autoTarget = BotSettings.autoTarget;
        public boolean targetPlayers = BotSettings.targetPlayers;
        public boolean targetBots = BotSettings.targetBots;
        public boolean ignoreCreative = BotSettings.ignoreCreative;
        public boolean doBlockExplosion = BotSettings.doBlockExplosion;
        public BotSettings.Difficulty difficulty = BotSettings.difficulty;

        BotTeam(String name) { this.name = name; }

        public String getName() { return name; }

        public List<String> getBotNames() { return new ArrayList<>(bots); }

        public List<String> getPlayerNames() { return new ArrayList<>(players); }

        public Set<String> getAllies() { return allies; }

        public TargetMode getMode() { return mode; }

        public Set<String> getTargetNames() { return targets; }

        public Set<String> getTargetTeamNames() { return targetTeams; }

        /** Bot name to the player the balancer gave it. */
        public Map<String, String> getBotTargetAssignments() { return assignments; }

        public void setTargetAssignment(String bot, String target) { assignments.put(bot, target); }

        public void clearTargetAssignments() { assignments.clear(); }

        /** Targets these players (none: no target). */
        public void targetPlayers(Collection<String> names) {
            targets.clear();
            targetTeams.clear();
            targets.addAll(names);
            mode = names.isEmpty() ? TargetMode.NONE : TargetMode.SPECIFIC;
            assignments.clear();
        }

        /** Targets the members of these teams. */
        public void targetTeams(Collection<String> names) {
            targets.clear();
            targetTeams.clear();
            targetTeams.addAll(names);
            mode = names.isEmpty() ? TargetMode.NONE : TargetMode.SPECIFIC_TEAMS;
            assignments.clear();
        }
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    private static boolean has(Collection<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    public static boolean exists(String name) { return name != null && TEAMS.containsKey(key(name)); }

    public static BotTeam get(String name) { return name == null ? null : TEAMS.get(key(name)); }

    public static BotTeam getOrCreate(String name) { return TEAMS.computeIfAbsent(key(name), k -> new BotTeam(name)); }

    public static Collection<BotTeam> allTeams() { return TEAMS.values(); }

    public static List<String> teamNames() {
        List<String> out = new ArrayList<>();
        for (BotTeam t : TEAMS.values()) out.add(t.getName());
        return out;
    }

    public static BotTeam getTeamForBot(String bot) {
        for (BotTeam t : TEAMS.values()) if (has(t.bots, bot)) return t;
        return null;
    }

    /** The team of a bot or a player. */
    public static BotTeam getTeamForMember(String name) {
        for (BotTeam t : TEAMS.values()) if (has(t.bots, name) || has(t.players, name)) return t;
        return null;
    }

    /** Moves the bots onto the team (off any other); false if there is no such team. */
    public static boolean addBotsToTeam(String team, Collection<String> bots) {
        BotTeam t = get(team);
        if (t == null) return false;
        for (String b : bots) {
            removeBotFromAllTeams(b);
            t.bots.add(b);
        }
        return true;
    }

    public static boolean addPlayerToTeam(String team, String player) {
        BotTeam t = get(team);
        if (t == null) return false;
        for (BotTeam o : TEAMS.values()) o.players.removeIf(p -> p.equalsIgnoreCase(player));
        t.players.add(player);
        return true;
    }

    public static void removeBotFromAllTeams(String bot) {
        for (BotTeam t : TEAMS.values()) {
            t.bots.removeIf(b -> b.equalsIgnoreCase(bot));
            t.assignments.keySet().removeIf(b -> b.equalsIgnoreCase(bot));
        }
    }

    /** True if {@code other} is on the bot's team or on a team allied with it. */
    public static boolean isAlliedWithBot(String bot, String other) {
        BotTeam t = getTeamForMember(bot);
        return t != null && isAlliedWithTeam(t, other);
    }

    /** True if {@code name} is on the team or on one of its allies. */
    public static boolean isAlliedWithTeam(BotTeam team, String name) {
        BotTeam theirs = getTeamForMember(name);
        return theirs != null && (theirs == team || has(team.allies, theirs.getName()) || has(theirs.allies, team.getName()));
    }

    public static void clear() { TEAMS.clear(); }
}
