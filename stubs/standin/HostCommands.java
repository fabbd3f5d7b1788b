// Stand-in server's own console commands, vanilla-shaped: tick, list, stop.
package standin;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class HostCommands {
    private HostCommands() { }

    static void register(Launcher l, CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("tick").requires(s -> s.hasPermission(2))
                .then(literal("freeze").executes(c -> reply(c.getSource(), "The game is frozen", () -> l.frozen = true)))
                .then(literal("unfreeze").executes(c -> reply(c.getSource(), "The game is running normally", () -> l.frozen = false)))
                .then(literal("step").then(argument("n", IntegerArgumentType.integer(1)).executes(c -> {
                    int n = IntegerArgumentType.getInteger(c, "n");
                    return reply(c.getSource(), "Stepping " + n + " ticks", () -> l.steps += n);
                })))
                .then(literal("sprint").then(argument("n", IntegerArgumentType.integer(1)).executes(c -> {
                    int n = IntegerArgumentType.getInteger(c, "n");
                    l.tick(n);
                    return reply(c.getSource(), "Sprinted " + n + " ticks", () -> { });
                }))));
        d.register(literal("list").executes(c -> {
            StringBuilder names = new StringBuilder();
            for (ServerPlayer p : l.server.getPlayerList().getPlayers()) names.append(names.length() == 0 ? "" : ", ").append(p.getScoreboardName());
            int n = l.server.getPlayerList().getPlayerCount();
            return reply(c.getSource(), "There are " + n + " players online: " + names, () -> { });
        }));
        d.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> reply(c.getSource(), "Stopping the server", l::stop)));
    }

    private static int reply(CommandSourceStack s, String text, Runnable action) {
        action.run();
        s.sendSuccess(() -> Component.literal(text), true);
        return 1;
    }
}
