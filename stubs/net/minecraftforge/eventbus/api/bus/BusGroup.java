// Stand-in for Forge's event bus 7 BusGroup: a named group of event buses, one bus per event class.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class BusGroup {
    /** The game's buses (Forge's default group); a mod's bus group is created per mod. */
    public static final BusGroup DEFAULT = create("default");
    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    private BusGroup(String name) { this.name = name; }

    public static BusGroup create(String name) { return new BusGroup(name); }

    public String name() { return name; }

    @SuppressWarnings("unchecked")
    <B extends EventBus<?>> B bus(Class<?> type, Supplier<B> factory) {
        return (B) buses.computeIfAbsent(type, t -> factory.get());
    }
}
