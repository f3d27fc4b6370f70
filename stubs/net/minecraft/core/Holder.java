// Stand-in for Minecraft's Holder: a reference to a registry value (optionally with its key).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();
    ResourceKey<T> key();
    default boolean is(ResourceKey<T> k) { return k != null && k.equals(key()); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value, null); }
    static <T> Holder<T> direct(T value, ResourceKey<T> key) { return new Direct<>(value, key); }

    record Direct<T>(T value, ResourceKey<T> key) implements Holder<T> {}
}
