// Stand-in for Brigadier's Suggestions: the completions offered for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange getRange, List<Suggestion> getList) {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    public boolean isEmpty() { return getList.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** Several suggestion sets as one, each text once, sorted. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Map<String, Suggestion> all = new LinkedHashMap<>();
        for (Suggestions s : input) for (Suggestion one : s.getList()) all.putIfAbsent(one.getText(), one);
        return create(command, all.values());
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        List<Suggestion> list = new ArrayList<>(suggestions);
        // Sorts case-sensitively and keeps each suggestion's own span; Brigadier widens all to the
        // common span and sorts ignoring case.
        list.sort(null);
        return new Suggestions(StringRange.between(start, end), List.copyOf(list));
    }
}
