/*
 * Holds the bot teams by name (case-insensitive). A team is created with its own copy of the
 * global technique flags.
 */
package tellarix.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tellarix.BotSettings;
import tellarix.settings.TechniqueConfig;

/** The bot teams. */
public final class TeamManager {
    private TeamManager() {}

    private static final Map<String, BotTeam> TEAMS = new LinkedHashMap<>();

    /** One team. */
    public static final class BotTeam {
        private final String name;
        public TechniqueConfig techniques = BotSettings.techniques.copy();

        BotTeam(String name) { this.name = name; }

        public String getName() { return name; }
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    public static boolean exists(String name) { return name != null && TEAMS.containsKey(key(name)); }

    public static BotTeam get(String name) { return name == null ? null : TEAMS.get(key(name)); }

    public static BotTeam getOrCreate(String name) { return TEAMS.computeIfAbsent(key(name), k -> new BotTeam(name)); }

    public static Collection<BotTeam> allTeams() { return TEAMS.values(); }

    public static List<String> teamNames() {
        List<String> out = new ArrayList<>();
        for (BotTeam t : TEAMS.values()) out.add(t.getName());
        return out;
    }

    public static void clear() { TEAMS.clear(); }
}
