// Stand-in for Minecraft's Attribute: a named numeric trait with a default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String id;
    private final double defaultValue;

    public Attribute(String id, double defaultValue) { this.id = id; this.defaultValue = defaultValue; }
    public String getDescriptionId() { return id; }
    public double getDefaultValue() { return defaultValue; }
}
