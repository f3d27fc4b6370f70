// Stand-in for Minecraft's DimensionType: the traits of a dimension the mod reads (coordinate scale).
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale, boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType DEFAULT = new DimensionType(1.0, true, false), NETHER = new DimensionType(8.0, false, true);
}
