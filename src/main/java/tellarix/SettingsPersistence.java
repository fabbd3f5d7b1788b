/*
 * Saves the global settings and the teams to settings.json in the plug-in's data folder and reads
 * them back at start. Technique flags go through TechniqueConfig.writeTo and readFrom.
 */
package tellarix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.MinecraftServer;

import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamManager;

/** The settings file. */
public final class SettingsPersistence {
    private SettingsPersistence() {}

    /**
     * Resolved on each call through TellaRix.dataFolder(), which needs the plug-in instance that
     * onEnable sets.
     */
    private static Path file() {
        return TellaRix.dataFolder().resolve("settings.json");
    }

    /**
     * Writes one JSON object holding the global techniques, the global settings and a teams object
     * keyed by team name; each team carries its techniques, settings, member lists, allies,
     * targeting mode and targets.
     */
    public static void save(MinecraftServer server) {
        JsonObject root = new JsonObject();
        JsonObject techniques = new JsonObject();
        BotSettings.techniques.writeTo(techniques);
        root.add("techniques", techniques);
        root.add("settings", settings(GameplaySettingsScope.GLOBAL));
        JsonObject teams = new JsonObject();
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            JsonObject t = new JsonObject();
            JsonObject teamTechniques = new JsonObject();
            team.techniques.writeTo(teamTechniques);
            t.add("techniques", teamTechniques);
            t.add("settings", settings(GameplaySettingsScope.team(team.getName())));
            t.add("bots", array(team.getBotNames()));
            t.add("players", array(team.getPlayerNames()));
            t.add("allies", array(team.getAllies()));
            // Stored by enum name; load only tells SPECIFIC_TEAMS apart from the other modes.
            t.addProperty("mode", team.getMode().name());
            t.add("targets", array(team.getTargetNames()));
            t.add("targetTeams", array(team.getTargetTeamNames()));
            teams.add(team.getName(), t);
        }
        root.add("teams", teams);
        try {
            // Creates the data folder on the first save; an I/O failure is only logged, and the
            // settings in memory stay as they were.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Could not save {}: {}", file(), e.toString());
        }
    }

    /** The scope's settings by key (the technique-backed ones are saved with the techniques). */
    private static JsonObject settings(GameplaySettingsScope scope) {
        JsonObject o = new JsonObject();
        for (SettingsCli.Setting s : SettingsCli.SETTINGS) {
            // The global scope (teamName null) writes every setting, while a team scope writes
            // only those marked perTeam; fields under techniques. are skipped because writeTo
            // already put them in the techniques object.
            if ((scope.teamName() == null || s.perTeam()) && !s.field().startsWith("techniques.")) o.addProperty(s.key(), SettingsCli.get(s, scope));
        }
        return o;
    }

    /**
     * Each saved key goes back through SettingsCli.set as a string. A key SettingsCli does not
     * know is passed over, and a value that set rejects with IllegalArgumentException is logged
     * and skipped, so the remaining keys still load.
     */
    private static void readSettings(JsonObject o, GameplaySettingsScope scope) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            SettingsCli.Setting s = SettingsCli.find(e.getKey());
            try {
                if (s != null) SettingsCli.set(s, scope, e.getValue().getAsString());
            } catch (IllegalArgumentException ex) {
                TellaRix.LOGGER.warn("[TellaRix] Ignored setting {}: {}", e.getKey(), ex.getMessage());
            }
        }
    }

    private static JsonArray array(Collection<String> names) {
        JsonArray a = new JsonArray();
        names.forEach(a::add);
        return a;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // A missing key yields an empty list rather than failing.
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    public static void load(MinecraftServer server) {
        // With no file yet, the defaults already in BotSettings stay in force.
        if (!Files.exists(file())) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The globals are applied before any team is read or created.
            if (root.has("techniques")) BotSettings.techniques.readFrom(root.getAsJsonObject("techniques"));
            if (root.has("settings")) readSettings(root.getAsJsonObject("settings"), GameplaySettingsScope.GLOBAL);
            if (root.has("teams")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("teams").entrySet()) {
                    // The team is fetched through getOrCreate before its settings are read, so the
                    // scope built from its name refers to a team that exists.
                    TeamManager.BotTeam team = TeamManager.getOrCreate(e.getKey());
                    JsonObject t = e.getValue().getAsJsonObject();
                    if (t.has("techniques")) team.techniques.readFrom(t.getAsJsonObject("techniques"));
                    if (t.has("settings")) readSettings(t.getAsJsonObject("settings"), GameplaySettingsScope.team(team.getName()));
                    // Bots go in as one list, and players one at a time through addPlayerToTeam.
                    TeamManager.addBotsToTeam(team.getName(), strings(t, "bots"));
                    for (String p : strings(t, "players")) TeamManager.addPlayerToTeam(team.getName(), p);
                    team.getAllies().addAll(strings(t, "allies"));
                    // A saved mode of SPECIFIC_TEAMS restores the target team list; any other
                    // mode, or no mode at all, passes the saved player targets to targetPlayers,
                    // and that list is empty when the key is absent.
                    if (t.has("mode") && t.get("mode").getAsString().equals("SPECIFIC_TEAMS")) team.targetTeams(strings(t, "targetTeams"));
                    else team.targetPlayers(strings(t, "targets"));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse error, including a wrong JSON shape, stops the load here; whatever
            // was applied before the failure is kept.
            TellaRix.LOGGER.error("[TellaRix] Could not read {}: {}", file(), e.toString());
        }
    }
}
