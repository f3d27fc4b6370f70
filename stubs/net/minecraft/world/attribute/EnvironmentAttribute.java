// Stand-in for Minecraft's EnvironmentAttribute: a named sky/light value with a default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<V> {
    private final String name;
    private final V defaultValue;

    public EnvironmentAttribute(String name, V defaultValue) { this.name = name; this.defaultValue = defaultValue; }
    public V defaultValue() { return defaultValue; }
    @Override public String toString() { return name; }
}
