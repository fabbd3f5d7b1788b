// Stand-in for brigadier's ParseResults: how far a command line was parsed through the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    final S source;
    final String input;
    final List<CommandNode<S>> nodes;
    final List<Integer> ends;
    final Map<String, Object> args;
    final CommandSyntaxException error;

    ParseResults(S source, String input, List<CommandNode<S>> nodes, List<Integer> ends, Map<String, Object> args,
                 CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.nodes = nodes;
        this.ends = ends;
        this.args = args;
        this.error = error;
    }

    CommandNode<S> last() { return nodes.get(nodes.size() - 1); }
    int stop() { return ends.get(ends.size() - 1); }

    ParseResults<S> then(CommandNode<S> node, int end, Map<String, Object> newArgs) {
        List<CommandNode<S>> n = new ArrayList<>(nodes);
        List<Integer> e = new ArrayList<>(ends);
        n.add(node);
        e.add(end);
        return new ParseResults<>(source, input, n, e, newArgs, null);
    }

    ParseResults<S> fail(CommandSyntaxException e) {
        return new ParseResults<>(source, input, nodes, ends, args, e);
    }

    /**
     * Returns a finished CommandContext, whereas brigadier's ParseResults.getContext() returns a
     * CommandContextBuilder.
     */
    public CommandContext<S> getContext() {
        return new CommandContext<>(source, input, args);
    }
}
