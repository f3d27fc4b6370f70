// Stand-in for Minecraft's BlockGetter: reads block states; ray clipping against block shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * No block entities by default here; in Minecraft each implementation must supply this.
     */
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }
    default int getMinY() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    /** Walks the blocks along the ray (voxel traversal) and returns the first shape hit. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 a = ctx.getFrom(), b = ctx.getTo();
        if (a.equals(b)) return BlockHitResult.miss(b, Direction.UP, BlockPos.containing(b));
        Vec3 d = b.subtract(a);
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (a.x - x) : a.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (a.y - y) : a.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (a.z - z) : a.z - z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 100000; guard++) {
            p.set(x, y, z);
            BlockHitResult hit = clipBlock(ctx, p.immutable(), a, b);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        Vec3 n = d.normalize();
        return BlockHitResult.miss(b, Direction.getApproximateNearest(-n.x, -n.y, -n.z), BlockPos.containing(b));
    }
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 a, Vec3 b) {
        BlockState s = getBlockState(pos);
        VoxelShape shape = ctx.getBlockShape(s, this, pos);
        if (ctx.fluidHits(getFluidState(pos))) shape = net.minecraft.world.phys.shapes.Shapes.or(shape, net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, getFluidState(pos).getOwnHeight(), 1));
        double best = 2; AABB hitBox = null;
        for (AABB box : shape.toAabbs()) { AABB w = box.move(pos); double t = w.clipT(a, b); if (t >= 0 && t < best) { best = t; hitBox = w; } }
        if (hitBox == null) return null;
        Vec3 at = a.lerp(b, best);
        // The inside flag is always false here; Minecraft sets it when the ray starts within the
        // shape.
        return new BlockHitResult(at, faceOf(hitBox, at), pos, false);
    }
    private static Direction faceOf(AABB w, Vec3 at) {
        double e = 1e-7;
        if (Math.abs(at.x - w.minX) < e) return Direction.WEST;
        if (Math.abs(at.x - w.maxX) < e) return Direction.EAST;
        if (Math.abs(at.y - w.minY) < e) return Direction.DOWN;
        if (Math.abs(at.y - w.maxY) < e) return Direction.UP;
        if (Math.abs(at.z - w.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
