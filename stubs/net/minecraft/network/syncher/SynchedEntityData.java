// Stand-in for Minecraft's SynchedEntityData: an entity's synced values, a map from accessor id to value.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids come from one global counter across all classes, unlike Minecraft, which numbers them per
 * entity class; set never notifies the owning entity of changes, which Minecraft does.
 */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object owner;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<Integer, Object> values) { this.owner = owner; this.values = values; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + owner);
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        get(key);
        if (!java.util.Objects.equals(values.put(key.id(), value), value)) dirty = true;
    }

    /** Takes the values another copy of the entity holds (the client applying what the server sent). */
    public void assignValues(SynchedEntityData from) { values.putAll(from.values); }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id " + key.id());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(owner, values); }
    }
}
