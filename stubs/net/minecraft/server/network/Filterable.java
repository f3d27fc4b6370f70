// Stand-in for Minecraft's Filterable: a text with an optional filtered (censored) variant.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }
    public T get(boolean filter) { return filter ? filtered.orElse(raw) : raw; }
}
