// Stand-in for Minecraft's WallSide block-state values.
package net.minecraft.world.level.block.state.properties;

public enum WallSide implements net.minecraft.util.StringRepresentable {
    NONE,LOW,TALL;
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
