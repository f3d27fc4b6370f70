// Stand-in for Minecraft's Registry: a named map of game objects (ids both ways).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderGetter<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    <V extends T> V register(Identifier id, V value);
    T getValue(Identifier id);
    Identifier getKey(T value);
    boolean containsKey(Identifier id);
    Set<Identifier> keySet();
    Stream<T> stream();
    int size();
    default Optional<ResourceKey<T>> getResourceKey(T value) { Identifier id = getKey(value); return Optional.ofNullable(id == null ? null : ResourceKey.create(key(), id)); }
    default T getValue(ResourceKey<T> k) { return getValue(k.identifier()); }
    default boolean containsKey(ResourceKey<T> k) { return containsKey(k.identifier()); }
    /**
     * Always gives a direct holder carrying the key, where Minecraft gives a registered value's
     * reference holder.
     */
    default Holder<T> wrapAsHolder(T value) { return Holder.direct(value, getResourceKey(value).orElse(null)); }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> r, Identifier id, T value) { return r.register(id, value); }
    static <V, T extends V> T register(Registry<V> r, ResourceKey<V> k, T value) { return r.register(k.identifier(), value); }
    static <V, T extends V> T register(Registry<V> r, String id, T value) { return r.register(Identifier.parse(id), value); }
}
