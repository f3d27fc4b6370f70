// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int dx, dy, dz, data2d;
    Direction(int dx, int dy, int dz, int data2d) { this.dx = dx; this.dy = dy; this.dz = dz; this.data2d = data2d; }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }
    public net.minecraft.world.phys.Vec3 getUnitVec3() { return new net.minecraft.world.phys.Vec3(dx, dy, dz); }
    public Vec3i getUnitVec3i() { return new Vec3i(dx, dy, dz); }
    public int get2DDataValue() { return data2d; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public Axis getAxis() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; }; }
    public float toYRot() { return (data2d & 3) * 90f; }
    /**
     * Negative values wrap by floorMod here, so -1 gives EAST, where Minecraft takes the absolute
     * remainder and gives WEST.
     */
    public static Direction from2DDataValue(int v) { return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; }; }
    public static Direction getApproximateNearest(double x, double y, double z) {
        // A zero vector gives DOWN here, where Minecraft starts from a tiny positive bound and
        // returns NORTH.
        Direction best = NORTH; double bd = -Double.MAX_VALUE;
        for (Direction d : values()) { double v = x * d.dx + y * d.dy + z * d.dz; if (v > bd) { bd = v; best = d; } }
        return best;
    }
    public static Direction fromYRot(double deg) { return from2DDataValue((int) Math.floor(deg / 90.0 + 0.5) & 3); }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)), VERTICAL(List.of(UP, DOWN));
        private final List<Direction> faces;
        Plane(List<Direction> f) { faces = f; }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
