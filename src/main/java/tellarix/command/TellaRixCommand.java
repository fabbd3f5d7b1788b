/*
 * The `tellarix` command tree. Each branch hands its arguments to the code that does the work and
 * replies with what that code returns. panelSpawn is also how the control panel spawns bots.
 */
package tellarix.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.SettingsPersistence;
import tellarix.api.TellaRixApi;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.FakePlayerSettings;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.i18n.VexText;
import tellarix.kit.KitManager;
import tellarix.march.DimensionTravel;
import tellarix.net.PanelNet;
import tellarix.net.PanelSnapshot;
import tellarix.net.SettingsSnapshot;
import tellarix.platform.Internals;
import tellarix.settings.SettingsCli;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniquesCli;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotChat;

/** Registers and runs `/tellarix`. */
public final class TellaRixCommand {
    private TellaRixCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("tellarix").requires(s -> s.hasPermission(2))
                .then(literal("list").executes(c -> list(c.getSource())))
                .then(literal("panel").executes(c -> panel(c.getSource().getPlayerOrException())))
                .then(literal("say").then(argument("bot", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TellaRixApi.listBots(), b))
                        .then(argument("text", StringArgumentType.greedyString())
                                .executes(c -> say(c.getSource(), str(c, "bot"), str(c, "text"))))))
                .then(literal("kit").then(literal("save").then(argument("name", StringArgumentType.word())
                        .executes(c -> kitSave(c.getSource(), c.getSource().getPlayerOrException(), str(c, "name"))))))
                .then(techniques(c -> GameplaySettingsScope.GLOBAL))
                .then(settings(c -> GameplaySettingsScope.GLOBAL)
                        .executes(c -> settingsScreen(c.getSource().getPlayerOrException())))
                .then(literal("team").then(argument("team", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b))
                        .then(literal("create").executes(c -> teamCreate(c.getSource(), team(c))))
                        .then(literal("add").then(argument("bots", StringArgumentType.greedyString())
                                .executes(c -> teamAdd(c.getSource(), team(c), str(c, "bots")))))
                        .then(literal("addplayer").then(argument("player", StringArgumentType.word())
                                .executes(c -> teamAddPlayer(c.getSource(), team(c), str(c, "player")))))
                        .then(literal("ally").then(argument("other", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b))
                                .executes(c -> teamAlly(c.getSource(), team(c), str(c, "other")))))
                        .then(literal("target")
                                .then(literal("none").executes(c -> teamTarget(c.getSource(), team(c), List.of(), false)))
                                .then(argument("players", StringArgumentType.greedyString())
                                        .executes(c -> teamTarget(c.getSource(), team(c), names(str(c, "players")), false))))
                        .then(literal("rebalance").executes(c -> rebalance(c.getSource(), team(c))))
                        .then(literal("targetteam").then(argument("teams", StringArgumentType.greedyString())
                                .executes(c -> teamTarget(c.getSource(), team(c), names(str(c, "teams")), true))))
                        .then(literal("travel").then(argument("dest", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(DimensionTravel.Dest.names(), b))
                                .executes(c -> travel(c.getSource(), team(c), str(c, "dest")))))
                        .then(literal("stop").executes(c -> teamStop(c.getSource(), team(c))))
                        .then(techniques(c -> GameplaySettingsScope.team(team(c))))
                        .then(settings(c -> GameplaySettingsScope.team(team(c)))))));
    }

    private static String team(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "team");
    }

    private static String str(CommandContext<CommandSourceStack> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    /** Names separated by spaces or commas. */
    private static List<String> names(String text) {
        List<String> out = new ArrayList<>();
        for (String n : text.split("[\\s,]+")) if (!n.isEmpty()) out.add(n);
        return out;
    }

    private static int fail(CommandSourceStack src, String text) {
        src.sendFailure(VexText.literal("§c" + text));
        return 0;
    }

    private static int ok(CommandSourceStack src, String text) {
        src.sendSuccess(() -> VexText.literal(text), false);
        return 1;
    }

    /** `techniques list|info <name>|<name> <value>|<name> variant <v>` for one scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> techniques(
            Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope) {
        return literal("techniques")
                .then(literal("list").executes(c -> TechniquesCli.listAll(c.getSource(), scope.apply(c))))
                .then(literal("info").then(argument("name", StringArgumentType.word())
                        .suggests((c, b) -> TechniquesCli.suggestKeys(b))
                        .executes(c -> TechniquesCli.showOne(c.getSource(), scope.apply(c), str(c, "name")))))
                .then(argument("technique", StringArgumentType.word())
                        .suggests((c, b) -> TechniquesCli.suggestKeys(b))
                        .then(literal("variant").then(argument("variant", StringArgumentType.word())
                                .suggests((c, b) -> TechniquesCli.suggestVariants(str(c, "technique"), b))
                                .executes(c -> TechniquesCli.applyVariant(c.getSource(), scope.apply(c),
                                        str(c, "technique"), str(c, "variant")))))
                        .then(argument("value", StringArgumentType.word())
                                .suggests((c, b) -> TechniquesCli.suggestState(str(c, "technique"), b))
                                .executes(c -> TechniquesCli.apply(c.getSource(), scope.apply(c),
                                        str(c, "technique"), str(c, "value")))));
    }

    /** `settings <key> <value>` for one scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> settings(
            Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope) {
        return literal("settings").then(argument("key", StringArgumentType.word())
                .suggests((c, b) -> SettingsCli.suggestKeys(b))
                .then(argument("value", StringArgumentType.word())
                        .suggests((c, b) -> SettingsCli.suggestValues(str(c, "key"), b))
                        .executes(c -> SettingsCli.apply(c.getSource(), scope.apply(c), str(c, "key"), str(c, "value")))));
    }

    /** Sends the settings screen's rows to the player's client. */
    private static int settingsScreen(ServerPlayer player) {
        if (!Internals.get().hasSettingsClient(player)) return fail(player.createCommandSourceStack(), "No settings screen client.");
        Internals.get().sendSettings(player, SettingsSnapshot.global());
        return 1;
    }

    private static int list(CommandSourceStack src) {
        List<String> bots = TellaRixApi.listBots();
        StringBuilder sb = new StringBuilder("§6Bots (" + bots.size() + "):");
        for (String b : bots) {
            TeamManager.BotTeam t = TeamManager.getTeamForBot(b);
            sb.append("\n§e").append(b).append(" §7team §f").append(t == null ? "-" : t.getName())
                    .append(" §7target §f").append(orDash(t != null && t.getBotTargetAssignments().containsKey(b)
                            ? t.getBotTargetAssignments().get(b) : BotManager.getAttackTarget(b)))
                    .append(" §7following §f").append(orDash(BotManager.getFollowTarget(b)));
        }
        return ok(src, sb.toString());
    }

    private static String orDash(String s) {
        return s == null ? "-" : s;
    }

    private static int panel(ServerPlayer player) {
        if (PanelNet.open(player, PanelSnapshot.HOME)) return 1;
        return fail(player.createCommandSourceStack(), "No control panel client.");
    }

    private static int say(CommandSourceStack src, String name, String text) {
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(src.getServer(), name);
        if (bot == null) return fail(src, name + " is not a bot.");
        BotChat.say(src.getServer(), bot, text);
        return 1;
    }

    private static int kitSave(CommandSourceStack src, ServerPlayer player, String name) {
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) return fail(src, "A kit name is 1-32 letters, digits, _ or -.");
        try {
            KitManager.save(src.getServer(), name, player.getInventory());
        } catch (IOException e) {
            return fail(src, "Could not save kit " + name + ": " + e.getMessage());
        }
        return ok(src, "§aSaved kit " + name + ".");
    }

    /** Spawns {@code count} bots at {@code at} in the source's level, wearing the kit and on the team if named. */
    public static int panelSpawn(CommandSourceStack src, int count, String kit, String team, Vec3 at) {
        MinecraftServer server = src.getServer();
        if (!FakePlayerSettings.allowSpawningOfflinePlayers) return fail(src, "Spawning bots is off.");
        if (count < 1) return fail(src, "Spawn at least one bot.");
        if (kit != null && !KitManager.exists(server, kit)) return fail(src, "No kit named " + kit + ".");
        if (team != null && !TeamManager.exists(team)) return fail(src, "No team named " + team + ".");
        float yaw = src.getEntity() == null ? 0 : src.getEntity().getYRot();
        List<String> names = new ArrayList<>();
        for (int n = 1; names.size() < count; n++) {
            String name = "Bot" + n;
            if (BotManager.isTrackedBotName(name) || server.getPlayerList().getPlayerByName(name) != null) continue;
            BotPlayer bot = BotPlayer.spawn(server, name, src.getLevel(), at, yaw);
            BotManager.track(name);
            if (kit != null) KitManager.apply(server, kit, bot.getInventory());
            names.add(name);
        }
        if (team != null) {
            TeamManager.addBotsToTeam(team, names);
            SettingsPersistence.save(server);
        }
        return ok(src, "§aSpawned " + names.size() + (names.size() == 1 ? " bot: " : " bots: ") + String.join(", ", names)
                + (team == null ? "" : " on " + team) + (kit == null ? "" : " with kit " + kit) + ".");
    }

    private static int teamCreate(CommandSourceStack src, String name) {
        if (TeamManager.exists(name)) return fail(src, "Team '" + name + "' already exists.");
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) return fail(src, "A team name is 1-32 letters, digits, _ or -.");
        TeamManager.getOrCreate(name);
        SettingsPersistence.save(src.getServer());
        return ok(src, "§aTeam '" + name + "' created.");
    }

    private static TeamManager.BotTeam existing(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) fail(src, "No team named '" + name + "'.");
        return t;
    }

    private static int teamAdd(CommandSourceStack src, String team, String bots) {
        if (existing(src, team) == null) return 0;
        List<String> added = new ArrayList<>();
        for (String n : names(bots)) {
            String bot = BotManager.resolveCanonicalBotName(n);
            if (bot == null) return fail(src, n + " is not a bot.");
            added.add(bot);
        }
        TeamManager.addBotsToTeam(team, added);
        SettingsPersistence.save(src.getServer());
        return ok(src, "§aAdded " + String.join(", ", added) + " to " + team + ".");
    }

    private static int teamAddPlayer(CommandSourceStack src, String team, String player) {
        if (existing(src, team) == null) return 0;
        TeamManager.addPlayerToTeam(team, player);
        SettingsPersistence.save(src.getServer());
        return ok(src, "§a" + player + " is now on " + team + ".");
    }

    private static int teamAlly(CommandSourceStack src, String team, String other) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null || existing(src, other) == null) return 0;
        if (t.getName().equalsIgnoreCase(other)) return fail(src, "A team cannot ally itself.");
        t.getAllies().add(TeamManager.get(other).getName());
        SettingsPersistence.save(src.getServer());
        return ok(src, "§a" + t.getName() + " is allied with " + other + ".");
    }

    private static int rebalance(CommandSourceStack src, String team) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        TeamTargetBalancer.rebalance(src.getServer(), t.getName());
        if (t.getBotTargetAssignments().isEmpty()) return ok(src, "§e" + t.getName() + " has no split: it needs two targets and two bots here.");
        StringBuilder sb = new StringBuilder("§a" + t.getName() + " split:");
        t.getBotTargetAssignments().forEach((bot, target) -> sb.append("\n§e").append(bot).append(" §7→ §f").append(target));
        return ok(src, sb.toString());
    }

    private static int teamTarget(CommandSourceStack src, String team, List<String> names, boolean teams) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        if (teams) {
            for (String n : names) if (existing(src, n) == null) return 0;
            t.targetTeams(names);
        } else {
            t.targetPlayers(names);
        }
        SettingsPersistence.save(src.getServer());
        return ok(src, names.isEmpty() ? "§a" + t.getName() + " targets no one."
                : "§a" + t.getName() + " targets " + (teams ? "teams " : "") + String.join(", ", names) + ".");
    }

    /** Sends the team's bots to another dimension; the trip's broadcasts tell how it goes. */
    private static int travel(CommandSourceStack src, String team, String dest) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        DimensionTravel.Dest d = DimensionTravel.Dest.parse(dest);
        if (d == null) return fail(src, "Unknown destination '" + dest + "': " + String.join(", ", DimensionTravel.Dest.names()) + ".");
        String why = DimensionTravel.start(src.getServer(), t.getName(), t.getBotNames(), d);
        return why != null ? fail(src, why) : ok(src, "§a" + t.getName() + " is on its way to " + d.name().toLowerCase(Locale.ROOT) + ".");
    }

    private static int teamStop(CommandSourceStack src, String team) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        int n = 0;
        for (String bot : t.getBotNames()) if (stopOrders(src.getServer(), bot)) n++;
        return ok(src, "§a" + t.getName() + ": " + n + (n == 1 ? " bot" : " bots") + " stopped.");
    }

    /** Ends every order the bot follows; true if it had one. */
    private static boolean stopOrders(MinecraftServer server, String bot) {
        return DimensionTravel.cancel(server, bot);
    }
}
