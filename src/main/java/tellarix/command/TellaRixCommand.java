/*
 * The `tellarix` command tree. Each branch hands its arguments to the code that does the work and
 * replies with what that code returns. panelSpawn is also how the control panel spawns bots.
 */
package tellarix.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.SettingsPersistence;
import tellarix.api.TellaRixApi;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.FakePlayerSettings;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.i18n.VexText;
import tellarix.kit.KitManager;
import tellarix.march.BoatConvoy;
import tellarix.march.GhastAirlift;
import tellarix.march.HorseRide;
import tellarix.march.TeamMarch;
import tellarix.march.Bodyguard;
import tellarix.march.TeamVolley;
import tellarix.march.TeamRaid;
import tellarix.march.DimensionTravel;
import tellarix.net.PanelNet;
import tellarix.net.PanelSnapshot;
import tellarix.net.SettingsSnapshot;
import tellarix.nullsys.NullRods;
import tellarix.nullsys.NullTicks;
import tellarix.nullsys.TotemOfNull;
import tellarix.platform.Internals;
import tellarix.settings.SettingsCli;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniquesCli;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.tierlab.TierLab;
import tellarix.util.BotChat;

/** Registers and runs `/tellarix`. */
public final class TellaRixCommand {
    private TellaRixCommand() {}

    /**
     * Builds the whole command tree in one call. Every branch leads to a handler in this class or
     * in a settings, team or tier-lab helper, and the numeric result of that handler is what the
     * command returns: 1 or more for success, 0 after a failure message. The permission check sits
     * on the root literal, so every branch below needs gamemaster permission, the level Minecraft
     * uses for operator-only commands such as /give.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // techniques and settings appear twice, here for the GLOBAL scope and under each team for
        // that team's scope. Only this global settings node also runs on its own, with no key, to
        // open the client settings screen.
        d.register(literal("tellarix").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("list").executes(c -> list(c.getSource())))
                .then(literal("panel").executes(c -> panel(c.getSource().getPlayerOrException())))
                .then(literal("say").then(argument("bot", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TellaRixApi.listBots(), b))
                        .then(argument("text", StringArgumentType.greedyString())
                                .executes(c -> say(c.getSource(), str(c, "bot"), str(c, "text"))))))
                .then(literal("kit").then(literal("save").then(argument("name", StringArgumentType.word())
                        .executes(c -> kitSave(c.getSource(), c.getSource().getPlayerOrException(), str(c, "name"))))))
                .then(literal("tierlab").then(literal("consent").executes(c -> TierLab.consent(c.getSource())))
                        .then(literal("start").then(argument("bot", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(TellaRixApi.listBots(), b))
                                .executes(c -> TierLab.start(c.getSource(), str(c, "bot"), null))
                                .then(argument("arena", StringArgumentType.word())
                                        .executes(c -> TierLab.start(c.getSource(), str(c, "bot"), str(c, "arena")))))))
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
                        .then(literal("ride").then(ride("horse")).then(ride("boat")).then(ride("ghast")))
                        .then(raid())
                        .then(literal("stop").executes(c -> teamStop(c.getSource(), team(c))))
                        .then(literal("status").executes(c -> teamStatus(c.getSource(), team(c))))
                        .then(literal("travel").then(argument("dest", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(DimensionTravel.Dest.names(), b))
                                .executes(c -> travel(c.getSource(), team(c), str(c, "dest")))))
                        .then(techniques(c -> GameplaySettingsScope.team(team(c))))
                        .then(settings(c -> GameplaySettingsScope.team(team(c))))
                        .then(literal("volley")
                                .then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg())
                                        .then(argument("z", DoubleArgumentType.doubleArg())
                                                .executes(c -> volley(c, null, pos(c), null))
                                                .then(volleyMode(c -> volley(c, null, pos(c), str(c, "mode")))))))
                                .then(argument("target", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(online(c.getSource()), b))
                                        .executes(c -> volley(c, str(c, "target"), null, null))
                                        .then(volleyMode(c -> volley(c, str(c, "target"), null, str(c, "mode"))))))))
                .then(literal("guard").then(argument("bot", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TellaRixApi.listBots(), b))
                        .then(argument("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(online(c.getSource()), b))
                                .executes(c -> guard(c.getSource(), str(c, "bot"), str(c, "player"))))))
                .then(literal("unguard").then(argument("bot", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TellaRixApi.listBots(), b))
                        .executes(c -> unguard(c.getSource(), str(c, "bot")))))
                .then(nullItems()));
    }

    /** The optional `advance|still` after a volley's mark. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> volleyMode(Command<CommandSourceStack> run) {
        // Every volley form, point or player, reuses this node; the mode string it collects is
        // later read by TeamVolley.Mode.parse.
        return argument("mode", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(TeamVolley.Mode.names(), b)).executes(run);
    }

    private static List<String> online(CommandSourceStack src) {
        // Suggests the scoreboard names of everyone on the server's player list at the time of
        // typing.
        return src.getServer().getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
    }

    /** `raid <x1 y1 z1> <x2 y2 z2> [tnt]`. */
    private static LiteralArgumentBuilder<CommandSourceStack> raid() {
        // The raid's six corner arguments are built from the last one back. z2 is the only node
        // that can run the command, with or without the trailing tnt count.
        RequiredArgumentBuilder<CommandSourceStack, Integer> tail = argument("z2", IntegerArgumentType.integer());
        // Without a tnt argument the raid lends RAID_TNT (8) per bot. An explicit count may be 0
        // but not negative.
        tail.executes(c -> teamRaid(c, RAID_TNT))
                .then(argument("tnt", IntegerArgumentType.integer(0)).executes(c -> teamRaid(c, IntegerArgumentType.getInteger(c, "tnt"))));
        ArgumentBuilder<CommandSourceStack, ?> node = tail;
        // Each pass wraps the chain built so far in a new parent argument. Starting from z2 and
        // wrapping y2, x2, z1, y1, x1 in turn yields the typed order x1 y1 z1 x2 y2 z2.
        for (String n : new String[] {"y2", "x2", "z1", "y1", "x1"}) node = argument(n, IntegerArgumentType.integer()).then(node);
        return literal("raid").then(node);
    }

    private static String team(CommandContext<CommandSourceStack> c) {
        // Reads the "team" word argument, present on every node under the team branch.
        return StringArgumentType.getString(c, "team");
    }

    private static String str(CommandContext<CommandSourceStack> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    /** Names separated by spaces or commas. */
    private static List<String> names(String text) {
        // Splits on runs of whitespace and commas, so "Bot1, Bot2,Bot3" gives three names. A
        // leading separator yields an empty first element, which the isEmpty check drops.
        List<String> out = new ArrayList<>();
        for (String n : text.split("[\\s,]+")) if (!n.isEmpty()) out.add(n);
        return out;
    }

    private static int fail(CommandSourceStack src, String text) {
        // §c is Minecraft's red formatting code. Returning 0 lets every handler write "return
        // fail(...)" and still yield the command's failure result.
        src.sendFailure(VexText.literal("§c" + text));
        return 0;
    }

    private static int ok(CommandSourceStack src, String text) {
        // The false argument keeps the message from being broadcast to other operators. The 1
        // returned is the usual success count.
        src.sendSuccess(() -> VexText.literal(text), false);
        return 1;
    }

    /** `ride <kind> <x> <y> <z>`, and for a ghast lift `... jump`. */
    private static LiteralArgumentBuilder<CommandSourceStack> ride(String kind) {
        // Only the z node executes, so a ride needs all three coordinates. The ghast kind alone
        // gains a trailing "jump" literal that sets the jump flag.
        RequiredArgumentBuilder<CommandSourceStack, Double> z = argument("z", DoubleArgumentType.doubleArg());
        z.executes(c -> teamRide(c.getSource(), team(c), kind, pos(c), false));
        if (kind.equals("ghast")) z.then(literal("jump").executes(c -> teamRide(c.getSource(), team(c), kind, pos(c), true)));
        return literal(kind).then(argument("x", DoubleArgumentType.doubleArg())
                .then(argument("y", DoubleArgumentType.doubleArg()).then(z)));
    }

    private static Vec3 pos(CommandContext<CommandSourceStack> c) {
        // Shared by ride and volley: both name their coordinate arguments x, y and z, so one
        // reader serves both.
        return new Vec3(DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"),
                DoubleArgumentType.getDouble(c, "z"));
    }

    /** `techniques list|info <name>|<name> <value>|<name> variant <v>` for one scope. */
    private static LiteralArgumentBuilder<CommandSourceStack> techniques(
            Function<CommandContext<CommandSourceStack>, GameplaySettingsScope> scope) {
        // The scope function is evaluated per execution, not when the tree is built. That lets the
        // team form read the team name from the running command's context.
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
        // Key and value are plain words. Validation and the reply are left to SettingsCli.apply,
        // whose return value becomes the command's result.
        return literal("settings").then(argument("key", StringArgumentType.word())
                .suggests((c, b) -> SettingsCli.suggestKeys(b))
                .then(argument("value", StringArgumentType.word())
                        .suggests((c, b) -> SettingsCli.suggestValues(str(c, "key"), b))
                        .executes(c -> SettingsCli.apply(c.getSource(), scope.apply(c), str(c, "key"), str(c, "value")))));
    }

    /** Sends the settings screen's rows to the player's client. */
    private static int settingsScreen(ServerPlayer player) {
        // Fails unless the player's client has the settings screen. Otherwise it sends the global
        // snapshot, so this screen always shows global values even though team settings exist.
        if (!Internals.get().hasSettingsClient(player)) return fail(player.createCommandSourceStack(), "No settings screen client.");
        Internals.get().sendSettings(player, SettingsSnapshot.global());
        return 1;
    }

    private static int list(CommandSourceStack src) {
        // One line per tracked bot: its team, its current target and whom it follows. A dash
        // stands for none.
        List<String> bots = TellaRixApi.listBots();
        StringBuilder sb = new StringBuilder("§6Bots (" + bots.size() + "):");
        for (String b : bots) {
            TeamManager.BotTeam t = TeamManager.getTeamForBot(b);
            // The target column is picked in order of priority. First comes the team's per-bot
            // split assignment, then the bot's own attack target. Last comes whatever the team
            // names as its target, through named().
            sb.append("\n§e").append(b).append(" §7team §f").append(t == null ? "-" : t.getName())
                    .append(" §7target §f").append(orDash(t != null && t.getBotTargetAssignments().containsKey(b)
                            ? t.getBotTargetAssignments().get(b) : BotManager.getAttackTarget(b) != null
                            ? BotManager.getAttackTarget(b) : named(t)))
                    .append(" §7following §f").append(orDash(BotManager.getFollowTarget(b)));
        }
        return ok(src, sb.toString());
    }

    /** Whom the team targets by name: its players, or "teams ..."; null with no team or no target. */
    private static String named(TeamManager.BotTeam t) {
        // With mode SPECIFIC the team's player names are joined. Any other non-NONE mode is shown
        // as the target team names after "teams".
        if (t == null || t.getMode() == TeamManager.TargetMode.NONE) return null;
        return t.getMode() == TeamManager.TargetMode.SPECIFIC ? String.join(", ", t.getTargetNames())
                : "teams " + String.join(", ", t.getTargetTeamNames());
    }

    private static String orDash(String s) {
        // Turns a null into the dash used for empty columns in list().
        return s == null ? "-" : s;
    }

    private static int panel(ServerPlayer player) {
        // PanelNet.open reports whether the panel could be opened. When it returns false the
        // failure goes to the player's own command source.
        if (PanelNet.open(player, PanelSnapshot.HOME)) return 1;
        return fail(player.createCommandSourceStack(), "No control panel client.");
    }

    private static int say(CommandSourceStack src, String name, String text) {
        // Only tracked bots can speak this way. A real player's name fails here before BotChat is
        // reached.
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(src.getServer(), name);
        if (bot == null) return fail(src, name + " is not a bot.");
        BotChat.say(src.getServer(), bot, text);
        return 1;
    }

    private static int kitSave(CommandSourceStack src, ServerPlayer player, String name) {
        // The name check runs before anything is written. A name such as "pvp-kit_2" passes; an
        // empty name, a space, a dot or a 33rd character fails.
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) return fail(src, "A kit name is 1-32 letters, digits, _ or -.");
        try {
            // The whole inventory of the sending player is saved under the name.
            KitManager.save(src.getServer(), name, player.getInventory());
        } catch (IOException e) {
            // A save that throws IOException is reported with the exception's message, and the
            // command fails.
            return fail(src, "Could not save kit " + name + ": " + e.getMessage());
        }
        return ok(src, "§aSaved kit " + name + ".");
    }

    /** Spawns {@code count} bots at {@code at} in the source's level, wearing the kit and on the team if named. */
    public static int panelSpawn(CommandSourceStack src, int count, String kit, String team, Vec3 at) {
        MinecraftServer server = src.getServer();
        if (!FakePlayerSettings.allowSpawningOfflinePlayers) return fail(src, "Spawning bots is off.");
        if (kit != null && !KitManager.exists(server, kit)) return fail(src, "No kit named " + kit + ".");
        if (team != null && !TeamManager.exists(team)) return fail(src, "No team named " + team + ".");
        // Every bot in the batch faces the way the sending entity faces. A source with no entity,
        // such as the server console, gives yaw 0.
        float yaw = src.getEntity() == null ? 0 : src.getEntity().getYRot();
        List<String> names = new ArrayList<>();
        // Names are the first free ones in the sequence Bot1, Bot2, and so on. A name already
        // tracked or held by an online player is skipped. With Bot1 and Bot3 taken and count 2,
        // the loop spawns Bot2 and Bot4. A count of 0 or less spawns nothing.
        for (int n = 1; names.size() < count; n++) {
            String name = "Bot" + n;
            if (BotManager.isTrackedBotName(name) || server.getPlayerList().getPlayerByName(name) != null) continue;
            BotPlayer bot = BotPlayer.spawn(server, name, src.getLevel(), at, yaw);
            // Each new bot is tracked and then removed from every team, so a reused name starts
            // with no team. Then the kit, if any, is applied to its inventory.
            BotManager.track(name);
            TeamManager.removeBotFromAllTeams(name);
            if (kit != null) KitManager.apply(server, kit, bot.getInventory());
            names.add(name);
        }
        // Team membership is set once for the whole batch, after every bot exists.
        if (team != null) {
            TeamManager.addBotsToTeam(team, names);
        }
        // Saves the settings so the new bots' tracking and team membership are written out.
        SettingsPersistence.save(server);
        return ok(src, "§aSpawned " + names.size() + (names.size() == 1 ? " bot: " : " bots: ") + String.join(", ", names)
                + (team == null ? "" : " on " + team) + (kit == null ? "" : " with kit " + kit) + ".");
    }

    private static int teamCreate(CommandSourceStack src, String name) {
        // A duplicate is reported before the name format is checked. An existing team keeps its
        // name even if the new text is malformed.
        if (TeamManager.exists(name)) return fail(src, "Team '" + name + "' already exists.");
        // Team names follow the same rule as kit names: 1 to 32 letters, digits, underscore or
        // hyphen.
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) return fail(src, "A team name is 1-32 letters, digits, _ or -.");
        TeamManager.getOrCreate(name);
        SettingsPersistence.save(src.getServer());
        return ok(src, "§aTeam '" + name + "' created.");
    }

    /**
     * Sends the "no team" failure itself and returns null. Each caller then only has to return 0
     * when it gets null.
     */
    private static TeamManager.BotTeam existing(CommandSourceStack src, String name) {
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) fail(src, "No team named '" + name + "'.");
        return t;
    }

    private static int teamAdd(CommandSourceStack src, String team, String bots) {
        if (existing(src, team) == null) return 0;
        List<String> added = new ArrayList<>();
        // Every name is resolved to its canonical bot name before anything changes. One unknown
        // name fails the whole command, and none of the listed bots is added.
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
        // The player name is passed as typed; it is not checked against online players here.
        TeamManager.addPlayerToTeam(team, player);
        SettingsPersistence.save(src.getServer());
        return ok(src, "§a" + player + " is now on " + team + ".");
    }

    private static int teamAlly(CommandSourceStack src, String team, String other) {
        TeamManager.BotTeam t = existing(src, team);
        // Both teams must exist. The short-circuit means a missing first team produces only one
        // failure message.
        if (t == null || existing(src, other) == null) return 0;
        // Only this team's ally set is changed. The other team's name is taken from the
        // TeamManager record, not from the typed text.
        t.getAllies().add(TeamManager.get(other).getName());
        SettingsPersistence.save(src.getServer());
        return ok(src, "§a" + t.getName() + " is allied with " + other + ".");
    }

    private static int rebalance(CommandSourceStack src, String team) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        // Runs the balancer and then reads the resulting split from the team's assignment map. An
        // empty map means no split was made.
        TeamTargetBalancer.rebalance(src.getServer(), t.getName());
        if (t.getBotTargetAssignments().isEmpty()) return ok(src, "§e" + t.getName() + " has no split: it needs two targets and two bots here.");
        StringBuilder sb = new StringBuilder("§a" + t.getName() + " split:");
        // Prints one line per bot, in the form "bot → target".
        t.getBotTargetAssignments().forEach((bot, target) -> sb.append("\n§e").append(bot).append(" §7→ §f").append(target));
        return ok(src, sb.toString());
    }

    private static int teamTarget(CommandSourceStack src, String team, List<String> names, boolean teams) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        // In team mode every named team is checked before targetTeams runs. An unknown name leaves
        // the team's targets unchanged.
        if (teams) {
            for (String n : names) if (existing(src, n) == null) return 0;
            t.targetTeams(names);
        } else {
            // "target none" arrives here with an empty list and teams false, so the team ends up
            // targeting no players.
            t.targetPlayers(names);
        }
        SettingsPersistence.save(src.getServer());
        return ok(src, names.isEmpty() ? "§a" + t.getName() + " targets no one."
                : "§a" + t.getName() + " targets " + (teams ? "teams " : "") + String.join(", ", names) + ".");
    }

    /** Puts the team's bots here on horses, boats or happy ghasts to {@code dest}; on foot at the end, in a grid. */
    private static int teamRide(CommandSourceStack src, String team, String kind, Vec3 dest, boolean jump) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        ServerLevel level = src.getLevel();
        // dim is the level's dimension id as a string. to is the destination rounded for the
        // reply.
        String dim = level.dimension().identifier().toString(), to = where(dest);
        // The arrival callback keeps the command source, so the arrival message goes to whoever
        // gave the order when the ride later ends.
        TeamMarch.Arrival arrival = (name, at) -> ok(src, "§aTeam " + name + " arrived at " + where(at) + ".");
        FollowFormation.Type grid = FollowFormation.Type.GRID;
        // Any dimension trip a team bot is on is cancelled first, so the ride does not run
        // alongside a trip.
        for (String bot : t.getBotNames()) DimensionTravel.cancel(src.getServer(), bot);
        try {
            switch (kind) {
                case "horse" -> {
                    // All three ride kinds get the GRID formation for the bots on foot at the end.
                    // The numeric arguments after it are passed as shown.
                    HorseRide.Ride r = HorseRide.start(src.getServer(), level, t, dest, dim, grid, 3, arrival, false, -1);
                    return ok(src, "§a" + t.getName() + " rides for " + to + ": " + r.botCount() + " bots, " + r.horseCount()
                            + " horses (" + r.spawnedCount + " spawned, " + r.armored + " armoured), " + r.walkerCount() + " on foot.");
                }
                case "boat" -> {
                    BoatConvoy.Convoy c = BoatConvoy.start(src.getServer(), level, t, dest, dim, grid, 3, arrival, false, 0);
                    return ok(src, "§a" + t.getName() + " sails for " + to + ": " + c.botCount() + " bots in " + c.boatCount()
                            + " boats (" + c.spawnedCount + " spawned).");
                }
                default -> {
                    // The default branch covers "ghast", the only other kind the tree registers.
                    // Only here is the jump flag passed on, and mentioned in the reply.
                    GhastAirlift.Lift l = GhastAirlift.start(src.getServer(), level, t, dest, dim, grid, 3, arrival, false, jump, 0);
                    return ok(src, "§a" + t.getName() + " flies for " + to + ": " + l.botCount() + " bots on " + l.ghastCount()
                            + " happy ghasts (" + l.spawnedCount + " spawned)" + (jump ? ", leaping off with elytras." : "."));
                }
            }
        } catch (IllegalStateException e) {
            // A start method that cannot run throws IllegalStateException. Its message becomes the
            // command's failure text, so the reply needs no separate check.
            return fail(src, e.getMessage());
        }
    }

    private static String where(Vec3 v) {
        // Math.round rounds half up, so 10.5 becomes 11 and -10.5 becomes -10.
        return Math.round(v.x) + " " + Math.round(v.y) + " " + Math.round(v.z);
    }

    /** Ends the team's ride and march; an airborne lift first sets its crews down. */
    private static int teamStop(CommandSourceStack src, String team) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        List<String> stopped = new ArrayList<>();
        // Every kind of order is stopped, not just the first found. Each stop that reports
        // something running adds its label, so a team both riding and marching lists both.
        if (HorseRide.stop(t.getName()) != null) stopped.add("horse ride");
        if (BoatConvoy.stop(t.getName()) != null) stopped.add("boat convoy");
        // If the lift can still be fetched after stop, it is still registered while it brings its
        // crews down. The label then says it is setting down.
        if (GhastAirlift.stop(t.getName()) != null) stopped.add(GhastAirlift.get(t.getName()) != null
                ? "happy ghast airlift (setting down)" : "happy ghast airlift");
        if (TeamMarch.stop(t.getName()) != null) stopped.add("march");
        if (TeamVolley.stop(src.getServer(), t.getName(), "ordered to stop.")) stopped.add("volley");
        if (TeamRaid.stop(src.getServer(), t.getName()) != null) stopped.add("raid");
        int trips = 0;
        // Trips are per bot, so cancelled ones are counted and reported as a total.
        for (String bot : t.getBotNames()) if (DimensionTravel.cancel(src.getServer(), bot)) trips++;
        if (trips > 0) stopped.add("dimension trip (" + trips + (trips == 1 ? " bot)" : " bots)"));
        // The command fails only when none of the stops above found anything.
        if (stopped.isEmpty()) return fail(src, t.getName() + " has no order to stop.");
        return ok(src, "§a" + t.getName() + " stopped: " + String.join(", ", stopped) + ".");
    }

    private static int teamStatus(CommandSourceStack src, String team) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        // Each running order adds a line that starts with a newline. An empty builder at the end
        // therefore means the team has no order running.
        StringBuilder sb = new StringBuilder();
        HorseRide.Ride r = HorseRide.get(t.getName());
        if (r != null) sb.append("\n§ehorse ride §7").append(r.botCount()).append(" bots, ").append(r.horseCount())
                .append(" horses, ").append(r.walkerCount()).append(" on foot");
        BoatConvoy.Convoy c = BoatConvoy.get(t.getName());
        if (c != null) sb.append("\n§eboat convoy §7").append(c.botCount()).append(" bots in ").append(c.boatCount()).append(" boats");
        GhastAirlift.Lift l = GhastAirlift.get(t.getName());
        if (l != null) sb.append("\n§ehappy ghast airlift §7").append(l.botCount()).append(" bots on ")
                .append(l.ghastCount()).append(" ghasts");
        TeamMarch.March m = TeamMarch.get(t.getName());
        if (m != null) sb.append("\n§emarch §7").append(m.botCount()).append(" bots on foot to ").append(where(m.dest));
        // Dimension trips and volleys are orders held per bot, so the team's bots are counted one
        // by one instead of fetching one team record.
        int trips = 0, shooting = 0;
        for (String bot : t.getBotNames()) {
            if (DimensionTravel.hasOrder(bot)) trips++;
            if (TeamVolley.hasOrder(bot)) shooting++;
        }
        if (trips > 0) sb.append("\n§edimension trip §7").append(trips).append(trips == 1 ? " bot" : " bots");
        if (shooting > 0) sb.append("\n§evolley §7").append(shooting).append(shooting == 1 ? " bot" : " bots");
        raidStatus(t.getName(), sb);
        // When there are lines, the header is followed directly by the builder, whose first line
        // already begins with a newline.
        return ok(src, sb.length() == 0 ? "§e" + t.getName() + " has no order running." : "§6" + t.getName() + ":" + sb);
    }

    /** Starts the team's volley at a player or a point; the reason it cannot is the failure. */
    private static int volley(CommandContext<CommandSourceStack> c, String target, Vec3 pos, String mode) {
        CommandSourceStack src = c.getSource();
        TeamManager.BotTeam t = existing(src, team(c));
        if (t == null) return 0;
        // A null mode, when none was typed, is passed to Mode.parse as it is. start returns null
        // on success or the reason it refused, and that reason becomes the failure text.
        String why = TeamVolley.start(src.getServer(), t, target, pos, src.getLevel().dimension(), TeamVolley.Mode.parse(mode));
        // Success returns 1 with no message of its own here.
        return why == null ? 1 : fail(src, why);
    }

    private static int guard(CommandSourceStack src, String bot, String player) {
        // The guard must be a known bot. The guarded one may be any online player or bot, resolved
        // by name.
        String b = BotManager.resolveCanonicalBotName(bot);
        if (b == null) return fail(src, bot + " is not a bot.");
        ServerPlayer p = BotManager.resolvePlayerOrBotByName(src.getServer(), player);
        if (p == null) return fail(src, "No online player named '" + player + "'.");
        // The comparison ignores case, so a bot cannot guard itself however its name is typed.
        if (p.getScoreboardName().equalsIgnoreCase(b)) return fail(src, "A bot cannot guard itself.");
        Bodyguard.start(b, p.getScoreboardName());
        return ok(src, "§a" + b + " is guarding " + p.getScoreboardName() + ".");
    }

    private static int unguard(CommandSourceStack src, String bot) {
        // Bodyguard.stop reports whether the bot had a guard order. False becomes the failure.
        if (!Bodyguard.stop(bot)) return fail(src, bot + " is not guarding anyone.");
        return ok(src, "§a" + bot + " stood down.");
    }

    /**
     * `null totem [player]`, `null rod <kind> [count] [aimed] [portals]` (the team kinds taking `<team> <kit|->` first)
     * and `null config [<key> <value>]`.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> nullItems() {
        // One "rod" subtree gets a literal for every NullRods kind, with its id as the word typed.
        LiteralArgumentBuilder<CommandSourceStack> rod = literal("rod");
        for (NullRods.Kind k : NullRods.Kind.values()) {
            // Only the two team kinds take the team and kit words in front of the optional
            // numbers.
            boolean team = k == NullRods.Kind.TEAM_ORBITAL || k == NullRods.Kind.TEAM_PORTAL;
            Command<CommandSourceStack> run = c -> nullRod(c, k, team);
            // count, aimed and portals are each optional in turn, and every depth runs the same
            // command. nullRod fills the ones left out with defaults. count is limited to 1 to 500
            // and portals to 1 to 64.
            var tail = argument("count", IntegerArgumentType.integer(1, 500)).executes(run)
                    .then(argument("aimed", BoolArgumentType.bool()).executes(run)
                            .then(argument("portals", IntegerArgumentType.integer(1, 64)).executes(run)));
            // For team kinds the kit word is required and can already run the command; "-" stands
            // for no kit. For other kinds the bare kind literal runs the command.
            rod.then(team ? literal(k.id).then(argument("team", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b))
                            .then(argument("kit", StringArgumentType.word()).executes(run).then(tail)))
                    : literal(k.id).executes(run).then(tail));
        }
        return literal("null")
                .then(literal("totem").executes(c -> nullTotem(c.getSource(), c.getSource().getPlayerOrException().getGameProfile().name()))
                        .then(argument("player", StringArgumentType.word()).executes(c -> nullTotem(c.getSource(), str(c, "player")))))
                .then(rod)
                .then(literal("config").executes(c -> nullConfig(c.getSource()))
                        .then(argument("key", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(nullKeys(), b))
                                .then(argument("value", StringArgumentType.word())
                                        .executes(c -> nullKeys().contains(str(c, "key").toLowerCase(Locale.ROOT))
                                                ? SettingsCli.apply(c.getSource(), GameplaySettingsScope.GLOBAL, str(c, "key"), str(c, "value"))
                                                : fail(c.getSource(), "Unknown null setting '" + str(c, "key") + "'.")))));
    }

    /** The keys of the settings the null items read. */
    private static List<String> nullKeys() {
        // The null items' settings are those global settings whose key starts with "null".
        return SettingsCli.SETTINGS.stream().map(SettingsCli.Setting::key).filter(k -> k.startsWith("null")).toList();
    }

    /** Lists the null items' settings with their values. */
    private static int nullConfig(CommandSourceStack src) {
        StringBuilder sb = new StringBuilder("§5Null items:");
        for (String k : nullKeys()) {
            SettingsCli.Setting s = SettingsCli.find(k);
            // Each line shows the key, its current global value in quotes and the setting's
            // description.
            sb.append("\n§e").append(k).append(" §f\"").append(SettingsCli.get(s, GameplaySettingsScope.GLOBAL)).append("\" §7").append(s.description());
        }
        return ok(src, sb.toString());
    }

    /** Gives the player a Totem Of Null; a bot is armed with it. */
    private static int nullTotem(CommandSourceStack src, String name) {
        // The name may belong to a real player or to a bot.
        ServerPlayer p = BotManager.resolvePlayerOrBotByName(src.getServer(), name);
        if (p == null) return fail(src, "No player named " + name + ".");
        give(p, TotemOfNull.create(src.getServer()));
        // Only a BotPlayer recipient is also armed with the totem, by its game profile name. A
        // human recipient just gets the item.
        if (p instanceof BotPlayer) TotemOfNull.armBearer(src.getServer(), p.getGameProfile().name());
        return ok(src, "§5Gave The Totem Of Null to " + p.getGameProfile().name() + ".");
    }

    /** Gives the sender a charged rod of the kind; the optional numbers default to 10 soldiers, aimed, 8 portals. */
    private static int nullRod(CommandContext<CommandSourceStack> c, NullRods.Kind kind, boolean team) throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        ServerPlayer p = src.getPlayerOrException();
        // opt falls back to a default when the argument was not typed. Here that is 10 soldiers,
        // aimed, and NullRods.SQUARE_PORTALS portals.
        int count = opt(c, "count", Integer.class, 10);
        boolean aimed = opt(c, "aimed", Boolean.class, true);
        int portals = opt(c, "portals", Integer.class, NullRods.SQUARE_PORTALS);
        ItemStack rod;
        if (team) {
            TeamManager.BotTeam t = existing(src, str(c, "team"));
            // The literal "-" means no kit; any other word is taken as a kit name.
            String kit = "-".equals(str(c, "kit")) ? null : str(c, "kit");
            if (t == null) return 0;
            // A named kit must exist before the rod is made, so a rod never carries an unknown
            // kit.
            if (kit != null && !KitManager.exists(src.getServer(), kit)) return fail(src, "No kit named " + kit + ".");
            rod = NullRods.createTeam(kind, t.getName(), kit, count, aimed, portals);
        } else {
            rod = NullRods.create(kind, count, aimed, portals);
        }
        // The rod always goes to the sender, not to the team.
        give(p, rod);
        return ok(src, "§aGave " + p.getGameProfile().name() + " a " + kind.title + ".");
    }

    private static <T> T opt(CommandContext<CommandSourceStack> c, String name, Class<T> type, T otherwise) {
        try {
            // Brigadier's CommandContext.getArgument throws IllegalArgumentException for an
            // argument absent from the parsed path. That exception is the signal for "not typed"
            // here.
            return c.getArgument(name, type);
        } catch (IllegalArgumentException absent) {
            return otherwise;
        }
    }

    private static void give(ServerPlayer p, ItemStack stack) {
        // Inventory.add shrinks the stack by what it fits and returns false if anything is left.
        // Only that remainder is dropped.
        if (!p.getInventory().add(stack)) McCompat.drop(p, stack, false);
    }

    /** Spawns one null soldier (a bot on the null team) at each point it is given. */
    public static Consumer<Vec3> plainNullSoldiers(CommandSourceStack src) {
        // The team name is read once, when the consumer is made. The team itself is created if
        // missing each time a soldier is placed.
        String team = TotemOfNull.teamName();
        return at -> {
            TeamManager.getOrCreate(team);
            // Each point spawns one bot through panelSpawn. That means the usual checks apply, and
            // settings are saved after every single soldier.
            panelSpawn(src, 1, null, team, at);
        };
    }

    /** Null portals: {@link #teamPortals} with null soldiers. */
    public static void plainNullPortals(CommandSourceStack src, Vec3 spot, int count, int portals) {
        // The portals are opened at the lift height NullRods gives, and each soldier comes from
        // plainNullSoldiers.
        teamPortals(src, spot, count, portals, NullRods.PORTAL_LIFT, plainNullSoldiers(src));
    }

    /** Ticks between the bots one portal lets out. */
    private static final int PORTAL_WAVE = 10;
    /** Blocks between neighbouring portals. */
    private static final int PORTAL_GAP = 6;

    /**
     * Opens {@code portals} lit portal frames (4 wide, 5 high) in a square grid {@code lift} blocks
     * above {@code spot}; {@code count} bots step out in front of them, one per portal every
     * {@value #PORTAL_WAVE} ticks, each through {@code one}; the frames close after the last.
     */
    public static void teamPortals(CommandSourceStack src, Vec3 spot, int count, int portals, int lift, Consumer<Vec3> one) {
        // The bots and their portals are placed in the source's level. The closing task later uses
        // the same level.
        ServerLevel level = src.getLevel();
        // The grid side is the smallest square that holds every portal. For 8 portals side is 3
        // and half is (3-1)*6/2 = 6, so bases sit at -6, 0 and +6 blocks on each axis. The ninth
        // corner of the grid stays empty.
        int side = (int) Math.ceil(Math.sqrt(portals));
        int half = (side - 1) * PORTAL_GAP / 2;
        List<Vec3> exits = new ArrayList<>();
        List<BlockPos> placed = new ArrayList<>();
        // Axis X makes the portal plane run along x, matching the frame cells below, which vary in
        // x at a fixed z.
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
        for (int i = 0; i < portals; i++) {
            BlockPos base = BlockPos.containing(spot).offset(-half + (i % side) * PORTAL_GAP, lift, -half + (i / side) * PORTAL_GAP);
            // The frame spans dx -1 to 2 and dy 0 to 4 at the base's z. The edge cells are
            // obsidian, and the inner 2 by 3 cells (dx 0..1, dy 1..3) are portal.
            for (int dx = -1; dx <= 2; dx++) for (int dy = 0; dy <= 4; dy++) {
                BlockPos at = base.offset(dx, dy, 0);
                // Only air cells are filled. Anything already there is kept and left out of the
                // placed list, so the cleanup never removes blocks it did not place.
                if (!level.getBlockState(at).isAir()) continue;
                boolean frame = dx == -1 || dx == 2 || dy == 0 || dy == 4;
                // Flag 3 sends neighbour updates and syncs the change to clients.
                level.setBlock(at, frame ? Blocks.OBSIDIAN.defaultBlockState() : portal, 3);
                placed.add(at);
            }
            // The exit is centred on the portal's 2-block width, at the height of the portal's
            // bottom cell, half a block in front of the frame on the +z side.
            exits.add(new Vec3(base.getX() + 1.0, base.getY() + 1, base.getZ() + 1.5));
        }
        for (int n = 0; n < count; n++) {
            // Bots go to the portals in turn and wrap around every portals bots. With 20 bots and
            // 8 portals, bots 0-7 come out at tick 1, 8-15 at tick 11 and 16-19 at tick 21.
            Vec3 exit = exits.get(n % portals);
            // The exit is taken into a local first so each delayed task keeps its own point.
            NullTicks.later(src.getServer(), 1 + n / portals * PORTAL_WAVE, () -> one.accept(exit));
        }
        // The frames close 40 ticks after the last wave's delay. For 20 bots and 8 portals that is
        // 1 + 2*10 + 40 = 61 ticks.
        NullTicks.later(src.getServer(), 1 + (count - 1) / portals * PORTAL_WAVE + 40, () -> {
            for (BlockPos at : placed) {
                BlockState s = level.getBlockState(at);
                // Only cells still holding obsidian or portal are cleared. A placed cell that
                // something else has since changed is left alone.
                if (s.is(Blocks.OBSIDIAN) || s.is(Blocks.NETHER_PORTAL)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        });
    }

    /** TNT lent to each bot when a raid names none. */
    private static final int RAID_TNT = 8;

    private static int teamRaid(CommandContext<CommandSourceStack> c, int tnt) {
        CommandSourceStack src = c.getSource();
        String team = team(c);
        // An unknown team stops the raid before any coordinate is read.
        if (existing(src, team) == null) return 0;
        BlockPos a = new BlockPos(IntegerArgumentType.getInteger(c, "x1"), IntegerArgumentType.getInteger(c, "y1"), IntegerArgumentType.getInteger(c, "z1"));
        BlockPos b = new BlockPos(IntegerArgumentType.getInteger(c, "x2"), IntegerArgumentType.getInteger(c, "y2"), IntegerArgumentType.getInteger(c, "z2"));
        // The box counts corners inclusively, and the first factor is widened to long so the
        // product is taken in long. Corners 0 0 0 and 9 4 9 give 10*5*10 = 500 blocks.
        long volume = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
        if (volume > TeamRaid.MAX_BLOCKS) return fail(src, "The box has " + volume + " blocks; a raid takes at most " + TeamRaid.MAX_BLOCKS + ".");
        ServerPlayer sender = src.getPlayer();
        // The sender's UUID is passed when a player gave the order, and null from the console.
        // start returns how many built blocks it found in the box.
        int built = TeamRaid.start(src.getServer(), team, src.getLevel(), a, b, sender == null ? null : sender.getUUID(), tnt);
        if (built == 0) return fail(src, "0 built blocks in that box: no raid.");
        ok(src, "§aTeam " + team + " raids " + built + " built block(s) with " + tnt + " TNT per bot.");
        // The command's result is the number of built blocks, not 1, so a caller reading the
        // result gets the raid's size.
        return built;
    }

    private static void raidStatus(String team, StringBuilder sb) {
        // Adds nothing when the team has no raid. Otherwise it appends one line with the raid's
        // phase and its counters so far.
        TeamRaid.Job r = TeamRaid.get(team);
        if (r == null) return;
        sb.append("\n§eRaid of " + r.teamName + " on " + r.min.toShortString() + " to " + r.max.toShortString() + ": phase " + r.phase
                + ", " + r.looted + " item(s) looted from " + r.emptied + " container(s), " + r.tntPlaced + " TNT set, "
                + r.tntLit + " lit, " + r.fireSet + " fire(s), " + r.mined() + " built block(s) destroyed.");
    }

    private static int travel(CommandSourceStack src, String team, String dest) {
        TeamManager.BotTeam t = existing(src, team);
        if (t == null) return 0;
        // An unknown destination fails, and the reply lists every name Dest accepts.
        DimensionTravel.Dest d = DimensionTravel.Dest.parse(dest);
        if (d == null) return fail(src, "Unknown destination '" + dest + "': " + String.join(", ", DimensionTravel.Dest.names()) + ".");
        // Horse, boat and ghast rides and the march are stopped before the trip starts, so the
        // bots are free to travel. Volleys and raids are left running.
        HorseRide.stop(t.getName());
        BoatConvoy.stop(t.getName());
        GhastAirlift.stop(t.getName());
        TeamMarch.stop(t.getName());
        // start returns null on success or the reason it refused. The reply names the destination
        // in lower case.
        String why = DimensionTravel.start(src.getServer(), t.getName(), t.getBotNames(), d);
        return why != null ? fail(src, why) : ok(src, "§a" + t.getName() + " is on its way to " + d.name().toLowerCase(Locale.ROOT) + ".");
    }
}
