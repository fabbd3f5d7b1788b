/*
 * The `tellarix` command tree. Each branch hands its arguments to the code that does the work and
 * replies with what that code returns.
 */
package tellarix.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

import tellarix.SettingsPersistence;
import tellarix.i18n.VexText;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.TechniquesCli;
import tellarix.team.TeamManager;

/** Registers and runs `/tellarix`. */
public final class TellaRixCommand {
    private TellaRixCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("tellarix").requires(s -> s.hasPermission(2))
                .then(techniques(c -> GameplaySettingsScope.GLOBAL))
                .then(literal("team").then(argument("team", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b))
                        .then(literal("create").executes(c -> teamCreate(c.getSource(), team(c))))
                        .then(techniques(c -> GameplaySettingsScope.team(team(c)))))));
    }

    private static String team(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "team");
    }

    private static String str(CommandContext<CommandSourceStack> c, String name) {
        return StringArgumentType.getString(c, name);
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

    private static int teamCreate(CommandSourceStack src, String name) {
        if (TeamManager.exists(name)) {
            src.sendFailure(VexText.literal("§cTeam '" + name + "' already exists."));
            return 0;
        }
        TeamManager.getOrCreate(name);
        SettingsPersistence.save(src.getServer());
        src.sendSuccess(() -> VexText.literal("§aTeam '" + name + "' created."), true);
        return 1;
    }
}
