/*
 * Names whose settings a command changes: the global ones, or one team's. A team scope whose team
 * does not exist reports that, and the commands stop before touching anything.
 */
package tellarix.settings;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.SettingsPersistence;
import tellarix.team.TeamManager;

/** The global settings (teamName null) or one team's. */
public record GameplaySettingsScope(String teamName) {
    public static final GameplaySettingsScope GLOBAL = new GameplaySettingsScope(null);

    public static GameplaySettingsScope team(String name) {
        return new GameplaySettingsScope(name);
    }

    public boolean teamExists() {
        return teamName == null || TeamManager.exists(teamName);
    }

    public TechniqueConfig techniqueConfig() {
        return teamName == null ? BotSettings.techniques : TeamManager.get(teamName).techniques;
    }

    public void persist(MinecraftServer server) {
        SettingsPersistence.save(server);
    }
}
