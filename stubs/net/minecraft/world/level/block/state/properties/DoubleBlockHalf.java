// Stand-in for Minecraft's DoubleBlockHalf block-state values.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    UPPER,LOWER;
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
