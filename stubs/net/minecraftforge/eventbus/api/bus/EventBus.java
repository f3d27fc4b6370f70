// Stand-in for Forge's event bus 7 EventBus: the listeners of one event class in one bus group, called in order.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventBus<T> {
    /** Each listener answers whether it cancels the event (plain listeners never do). */
    protected final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    EventBus() { }

    public static <T> EventBus<T> create(Class<T> type) { return create(BusGroup.DEFAULT, type); }

    public static <T> EventBus<T> create(BusGroup group, Class<T> type) { return group.bus(type, EventBus::new); }

    public void addListener(Consumer<T> listener) { listeners.add(e -> { listener.accept(e); return false; }); }

    /** Calls the listeners in order; true when one of them cancelled the event (the rest are then skipped). */
    public boolean post(T event) {
        for (Predicate<T> l : listeners) if (l.test(event)) return true;
        return false;
    }
}
