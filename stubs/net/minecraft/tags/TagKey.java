// Stand-in for Minecraft's TagKey: a named set of registry ids.
package net.minecraft.tags;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The key keeps its member ids itself, unlike Minecraft, where a TagKey holds only a registry and
 * a name; two keys made with equal names also stay unequal here.
 */
public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<Identifier> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) { this.registry = registry; this.location = location; }
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) { return new TagKey<>(registry, location); }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }
    public Identifier location() { return location; }
    /** Adds member ids (vanilla paths without namespace, or full ids). */
    public TagKey<T> add(String... ids) { for (String s : ids) members.add(Identifier.parse(s)); return this; }
    public boolean contains(Identifier id) { return id != null && members.contains(id); }
    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
