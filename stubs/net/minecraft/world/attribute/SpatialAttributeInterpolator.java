// Stand-in for Minecraft's SpatialAttributeInterpolator: blends attribute values by position (none here).
package net.minecraft.world.attribute;

public class SpatialAttributeInterpolator {}
