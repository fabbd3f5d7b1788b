/*
 * The plug-in's main class. onEnable installs the engine hooks, loads the settings and teams,
 * registers the commands, the per-tick hook, the listeners and the plug-in channels; onDisable
 * clears the static state and saves.
 */
package tellarix;

import java.nio.file.Path;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.bot.BotManager;
import tellarix.command.TellaRixCommand;
import tellarix.march.BoatConvoy;
import tellarix.march.GhastAirlift;
import tellarix.march.HorseRide;
import tellarix.march.TeamMarch;
import tellarix.march.Bodyguard;
import tellarix.march.GhastFlak;
import tellarix.march.TeamVolley;
import tellarix.march.TeamRaid;
import tellarix.march.DimensionTravel;
import tellarix.net.PanelAction;
import tellarix.net.PanelNet;
import tellarix.net.PanelSnapshot;
import tellarix.nullsys.NullListener;
import tellarix.nullsys.NullRods;
import tellarix.nullsys.NullTicks;
import tellarix.nullsys.TotemOfNull;
import tellarix.platform.Internals;
import tellarix.platform.PaperInternals;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.tierlab.TierLab;

/** TellaRix: fake-player bots in teams. */
public final class TellaRix extends JavaPlugin {
    public static final Logger LOGGER = LoggerFactory.getLogger("TellaRix");
    /**
     * The running server, set in onEnable; code outside this class reads it, for example when
     * BotManager moves released bots.
     */
    public static MinecraftServer SERVER;
    /**
     * Set first in onEnable; before then, plugin() returns null and dataFolder() throws.
     */
    private static TellaRix instance;

    public static TellaRix plugin() {
        return instance;
    }

    /** The plug-in's data folder. */
    public static Path dataFolder() {
        return instance.getDataFolder().toPath();
    }

    @Override
    public void onEnable() {
        // Must come before the settings load, since SettingsPersistence finds its file through
        // dataFolder().
        instance = this;
        SERVER = MinecraftServer.getServer();
        Internals.install(new PaperInternals());
        // Teams and settings are loaded before the commands, the tick hook and the channels are
        // registered, so the first tick already sees them.
        SettingsPersistence.load(SERVER);
        TellaRixCommand.register(SERVER.getCommands().getDispatcher());
        // From here on, serverTick runs once per server tick.
        SERVER.addTickable(TellaRix::serverTick);
        getServer().getPluginManager().registerEvents(new NullListener(), this);
        Messenger messenger = getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(this, PanelSnapshot.CHANNEL.toString());
        messenger.registerOutgoingPluginChannel(this, tellarix.net.SettingsSnapshot.CHANNEL.toString());
        // Each incoming payload is wrapped in a FriendlyByteBuf and decoded by PanelAction.CODEC.
        // The result goes to PanelNet.action together with the sender's server-side player, taken
        // from its CraftPlayer handle.
        messenger.registerIncomingPluginChannel(this, PanelAction.CHANNEL.toString(), (channel, player, bytes) ->
                PanelNet.action(((CraftPlayer) player).getHandle(),
                        PanelAction.CODEC.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)))));
        getServer().getPluginManager().registerEvents(new tellarix.util.ExplosionListener(), this);
        // The count is taken after the load, so it reports the teams read from settings.json.
        LOGGER.info("[TellaRix] Enabled: {} teams.", TeamManager.allTeams().size());
    }

    /** The per-tick hook. */
    private static void serverTick() {
        TierLab.tick(SERVER);
        // The balancer runs before BotManager.tickBots, so the target assignments a bot's combat
        // brain reads are the ones set in this same tick.
        TeamTargetBalancer.tick(SERVER);
        HorseRide.serverTick(SERVER);
        BoatConvoy.serverTick(SERVER);
        GhastAirlift.serverTick(SERVER);
        TeamMarch.tick(SERVER);
        TeamVolley.serverTick(SERVER);
        GhastFlak.serverTick(SERVER);
        TeamRaid.serverTick(SERVER);
        DimensionTravel.serverTick(SERVER);
        // Bots tick after the march, raid and travel controllers and before the null systems.
        BotManager.tickBots(SERVER);
        TotemOfNull.serverTick(SERVER);
        NullRods.serverTick(SERVER);
        NullTicks.serverTick(SERVER);
    }

    @Override
    public void onDisable() {
        // Saving comes first, while the teams and settings still hold their values; after
        // TeamManager.clear and BotSettings.reset below, only defaults would be left to write.
        SettingsPersistence.save(SERVER);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        HorseRide.clear();
        BoatConvoy.clear();
        GhastAirlift.clear();
        TeamMarch.clear();
        TierLab.clear();
        TeamRaid.clear();
        BotManager.clear();
        GhastFlak.clear();
        Bodyguard.clear();
        NullRods.clear();
        NullTicks.clear();
        TeamManager.clear();
        // Puts the globals back to their defaults, so a later onEnable rebuilds them only from
        // settings.json.
        BotSettings.reset();
        LOGGER.info("[TellaRix] Disabled.");
    }
}
