// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The combiner turns the live listener list into the invoker, e.g. a loop over every listener. */
    public Event(Function<List<T>, T> combiner) { this.invoker = combiner.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    /** Calls every listener registered so far (and later ones too). */
    public T invoker() { return invoker; }

    public int size() { return listeners.size(); }
}
