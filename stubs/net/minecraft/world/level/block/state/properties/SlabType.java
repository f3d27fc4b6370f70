// Stand-in for Minecraft's SlabType block-state values.
package net.minecraft.world.level.block.state.properties;

public enum SlabType implements net.minecraft.util.StringRepresentable {
    TOP,BOTTOM,DOUBLE;
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
