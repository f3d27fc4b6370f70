// Stand-in for Minecraft's EnvironmentAttributeSystem: answers attribute values (overrides, else defaults).
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public <V> void set(EnvironmentAttribute<V> a, V v) { values.put(a, v); }
    @SuppressWarnings("unchecked")
    public <V> V getDimensionValue(EnvironmentAttribute<V> a) { return values.containsKey(a) ? (V) values.get(a) : a.defaultValue(); }
    /**
     * Ignores position and interpolator; Minecraft's version varies values by position.
     */
    public <V> V getValue(EnvironmentAttribute<V> a, Vec3 pos, SpatialAttributeInterpolator interp) { return getDimensionValue(a); }
}
