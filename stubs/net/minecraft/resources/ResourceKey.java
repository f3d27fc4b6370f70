// Stand-in for Minecraft's ResourceKey: a registry name plus an entry name; equal keys are the same object.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Has no codec, isFor or cast helpers, which Minecraft's ResourceKey offers.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) {
        return create(registry.identifier, id);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(Identifier registry, Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> createRegistryKey(Identifier name) {
        return create(Identifier.withDefaultNamespace("root"), name);
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
