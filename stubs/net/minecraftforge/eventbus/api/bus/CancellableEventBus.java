// Stand-in for Forge's event bus 7 CancellableEventBus: a bus whose listeners may cancel the event by returning true.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public final class CancellableEventBus<T> extends EventBus<T> {
    private CancellableEventBus() { }

    public static <T> CancellableEventBus<T> create(Class<T> type) { return create(BusGroup.DEFAULT, type); }

    public static <T> CancellableEventBus<T> create(BusGroup group, Class<T> type) {
        return group.bus(type, CancellableEventBus::new);
    }

    /** The listener returns true to cancel the event. */
    public void addListener(Predicate<T> listener) { listeners.add(listener); }
}
