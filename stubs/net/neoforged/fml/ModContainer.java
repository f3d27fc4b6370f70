// Stand-in for NeoForge's ModContainer: one loaded mod and the extension points it registered.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public <T> void registerExtensionPoint(Class<T> type, T point) { extensions.put(type, point); }

    public <T> Optional<T> getCustomExtension(Class<T> type) { return Optional.ofNullable(type.cast(extensions.get(type))); }
}
