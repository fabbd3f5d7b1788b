// Stand-in for Minecraft's SharedSuggestionProvider: suggests the candidates that start with what is typed.
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder b) {
        String typed = b.getRemaining().toLowerCase(Locale.ROOT);
        // Matches only at the start, whereas Minecraft also matches right after each underscore in
        // a candidate.
        for (String c : candidates) if (c.toLowerCase(Locale.ROOT).startsWith(typed)) b.suggest(c);
        return b.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder b) {
        return suggest(Arrays.asList(candidates), b);
    }
}
