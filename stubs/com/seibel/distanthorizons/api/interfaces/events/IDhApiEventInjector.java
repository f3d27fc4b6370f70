// Stand-in for Distant Horizons' event injector: bound handlers by event class.
package com.seibel.distanthorizons.api.interfaces.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IDhApiEventInjector {
    private final Map<Class<?>, List<Object>> handlers = new LinkedHashMap<>();
    public <T> void bind(Class<T> eventClass, T handler) { handlers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler); }
    public List<Object> bound(Class<?> eventClass) { return handlers.getOrDefault(eventClass, List.of()); }
}
