// Stand-in for Minecraft's SharedSuggestionProvider: suggests the given words that start with the typed text.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> words, SuggestionsBuilder b) {
        String typed = b.getRemaining().toLowerCase(Locale.ROOT);
        // Matches only at the very start of each word, where Minecraft also matches after an
        // underscore inside one.
        for (String w : words) if (w.toLowerCase(Locale.ROOT).startsWith(typed)) b.suggest(w);
        return b.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> words, SuggestionsBuilder b) {
        return suggest(words::iterator, b);
    }

    static CompletableFuture<Suggestions> suggest(String[] words, SuggestionsBuilder b) {
        return suggest(java.util.Arrays.asList(words), b);
    }
}
