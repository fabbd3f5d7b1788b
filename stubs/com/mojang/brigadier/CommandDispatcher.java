// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) throw parse.error;
        // This stub runs only the last parsed node's command and follows no redirects or forks,
        // which brigadier's own dispatcher does follow.
        Command<S> command = parse.last().getCommand();
        if (command == null) throw unknown(parse.input, parse.input.length());
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String input, S source) {
        return walk(new ParseResults<>(source, input, List.of(root), List.of(0), Map.of(), null), new StringReader(input));
    }

    private static CommandSyntaxException unknown(String input, int at) {
        return new CommandSyntaxException("Unknown or incomplete command", input, at);
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> list = new ArrayList<>(node.getChildren());
        // Literals are sorted first, but every usable child is still tried, with backtracking.
        // Brigadier's own parser tries only the literal whose name matches the next word, and
        // falls back to the argument children only when no literal matches.
        list.sort(Comparator.comparingInt((CommandNode<S> c) -> c instanceof LiteralCommandNode ? 0 : 1));
        return list;
    }

    // Tries each usable child at the next token, backtracking; prefers a full parse ending on a command, else the furthest.
    private ParseResults<S> walk(ParseResults<S> at, StringReader r) {
        if (at.stop() == at.input.length()) return at;
        int start = at.nodes.size() == 1 ? 0 : at.stop() + 1;
        if (start >= at.input.length()) return at.fail(unknown(at.input, start));
        ParseResults<S> best = null;
        CommandSyntaxException argError = null;
        for (CommandNode<S> child : ordered(at.last())) {
            if (!child.canUse(at.source)) continue;
            r.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(at.args);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", r.getString(), r.getCursor());
                }
            } catch (CommandSyntaxException e) {
                if (argError == null && child instanceof ArgumentCommandNode) argError = e;
                continue;
            }
            ParseResults<S> res = walk(at.then(child, r.getCursor(), args), r);
            if (res.error == null && res.last().getCommand() != null) return res;
            if (best == null || res.stop() > best.stop()) best = res;
        }
        return best != null ? best : at.fail(argError != null ? argError : unknown(at.input, start));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.input.length());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String text = parse.input.substring(0, cursor);
        ParseResults<S> p = cursor == parse.input.length() ? parse : parse(text, parse.source);
        int i = p.nodes.size() - 1;
        while (i > 0 && p.ends.get(i) >= cursor) i--;
        int start = i == 0 ? 0 : p.ends.get(i) + 1;
        Map<String, Object> args = new HashMap<>();
        for (int k = 1; k <= i; k++) {
            if (p.nodes.get(k) instanceof ArgumentCommandNode) args.put(p.nodes.get(k).getName(), p.args.get(p.nodes.get(k).getName()));
        }
        CommandContext<S> context = new CommandContext<>(p.source, text, args);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : ordered(p.nodes.get(i))) {
            if (!child.canUse(p.source)) continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(text, start)));
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here adds nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> {
            Map<String, Suggestion> all = new LinkedHashMap<>();
            for (CompletableFuture<Suggestions> f : futures) {
                for (Suggestion s : f.join().getList()) all.putIfAbsent(s.getText(), s);
            }
            return new Suggestions(new ArrayList<>(all.values()));
        });
    }
}
