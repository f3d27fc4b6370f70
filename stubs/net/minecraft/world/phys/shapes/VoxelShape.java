// Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0); for (AABB a : boxes) b = b.minmax(a); return b;
    }
    /**
     * An empty shape throws here through bounds; Minecraft's min gives positive infinity and max
     * negative infinity.
     */
    public double min(net.minecraft.core.Direction.Axis a) { AABB b = bounds(); return a == net.minecraft.core.Direction.Axis.X ? b.minX : a == net.minecraft.core.Direction.Axis.Y ? b.minY : b.minZ; }
    public double max(net.minecraft.core.Direction.Axis a) { AABB b = bounds(); return a == net.minecraft.core.Direction.Axis.X ? b.maxX : a == net.minecraft.core.Direction.Axis.Y ? b.maxY : b.maxZ; }
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
    public VoxelShape move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    /** True when this shape fills the whole unit cube. */
    public boolean isFullBlock() { return boxes.stream().anyMatch(b -> b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1); }
}
