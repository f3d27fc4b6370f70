// Stand-in for Minecraft's MappedRegistry: a registry backed by linked maps, with an optional default value.
package net.minecraft.core;

import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Supplier<T> fallback;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Supplier<T> fallback) { this.key = key; this.fallback = fallback; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Only ids are checked for duplicates and the registry never freezes, where Minecraft also
     * rejects a value registered twice and refuses entries once frozen.
     */
    @Override public synchronized <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        byId.put(id, value); byValue.put(value, id); return value;
    }
    @Override public T getValue(Identifier id) { T v = id == null ? null : byId.get(id); return v != null || fallback == null ? v : fallback.get(); }
    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Identifier getKey(T value) { return byValue.get(value); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Stream<T> stream() { return new ArrayList<>(byId.values()).stream(); }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }
}
