// Stand-in for Minecraft's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WorldBorder {
    /**
     * Fixed in this stub; Minecraft's WorldBorder changes them through setCenter and setSize.
     */
    private double centerX, centerZ, size = 5.9999968E7;

    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos p) { return isWithinBounds(p.getX(), p.getZ()); }
    public boolean isWithinBounds(Vec3 v) { return isWithinBounds(v.x, v.z); }
}
