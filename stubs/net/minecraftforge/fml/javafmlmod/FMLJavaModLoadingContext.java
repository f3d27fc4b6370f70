// Stand-in for Forge's FMLJavaModLoadingContext: what Forge hands a @Mod constructor: its mod bus group and extension points.
package net.minecraftforge.fml.javafmlmod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class FMLJavaModLoadingContext {
    private final String modId;
    private final BusGroup modBusGroup;
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public FMLJavaModLoadingContext(String modId, BusGroup modBusGroup) {
        this.modId = modId;
        this.modBusGroup = modBusGroup;
    }

    public String modId() { return modId; }

    public BusGroup getModBusGroup() { return modBusGroup; }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) { extensions.put(point, extension); }

    /** Host side: the registered extension of a kind, or null. */
    public <T> T getExtensionPoint(Class<T> point) {
        Supplier<?> s = extensions.get(point);
        return s == null ? null : point.cast(s.get());
    }
}
