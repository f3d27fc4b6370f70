// Stand-in for Minecraft's BedPart block-state values.
package net.minecraft.world.level.block.state.properties;

public enum BedPart implements net.minecraft.util.StringRepresentable {
    HEAD,FOOT;
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
