/*
 * The plug-in's main class. onEnable installs the engine hooks, loads the settings and teams,
 * registers the commands and the per-tick hook; onDisable clears the static state and saves.
 */
package tellarix;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.command.TellaRixCommand;
import tellarix.platform.Internals;
import tellarix.platform.PaperInternals;
import tellarix.team.TeamManager;

/** TellaRix: fake-player bots in teams. */
public final class TellaRix extends JavaPlugin {
    public static final Logger LOGGER = LoggerFactory.getLogger("TellaRix");
    public static MinecraftServer SERVER;
    private static TellaRix instance;

    /** The plug-in's data folder. */
    public static Path dataFolder() {
        return instance.getDataFolder().toPath();
    }

    @Override
    public void onEnable() {
        instance = this;
        SERVER = MinecraftServer.getServer();
        Internals.install(new PaperInternals());
        SettingsPersistence.load(SERVER);
        TellaRixCommand.register(SERVER.getCommands().getDispatcher());
        SERVER.addTickable(TellaRix::serverTick);
        LOGGER.info("[TellaRix] Enabled: {} teams.", TeamManager.allTeams().size());
    }

    /** The per-tick hook. */
    private static void serverTick() {
    }

    @Override
    public void onDisable() {
        SettingsPersistence.save(SERVER);
        TeamManager.clear();
        BotSettings.techniques = new tellarix.settings.TechniqueConfig();
        LOGGER.info("[TellaRix] Disabled.");
    }
}
