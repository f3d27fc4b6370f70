// Stand-in for Minecraft's StringRepresentable: values with a serialized name (block-state properties).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
