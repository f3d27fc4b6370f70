package dev.mian.ronova.ability;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Picks the group of blocks a collapse brings down: a connected piece of
 * solid blocks grown from the hit point, plus what rests on top of it.
 * The noise is seeded per block coordinate, so the same spot gives the same
 * shape for the same seed.
 */
public final class CollapseShape {

    /** Warning ticks before the collapse. */
    public static final int WARN_TICKS = 26;

    private CollapseShape() {
    }

    /**
     * Breakable, drawn as a model and a full collision cube.
     */
    public static boolean solid(BlockGetter level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        return StrikeShape.breakable(state)
                && state.getRenderShape() == RenderShape.MODEL
                && state.isCollisionShapeFullBlock(level, p);
    }

    /** Number of air faces around the block; more exposed blocks come off first. */
    public static int exposure(BlockGetter level, BlockPos p) {
        int n = 0;
        for (Direction d : Direction.values()) {
            if (level.getBlockState(p.relative(d)).isAir()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Grow a piece from the hit point: always an unattached neighbour, best
     * score first - well-exposed blocks close to the start, with noise so the
     * edge is not a line.
     */
    public static List<BlockPos> piece(BlockGetter level, BlockPos start, int seed, int n) {
        List<BlockPos> out = new ArrayList<>();
        if (!solid(level, start)) {
            return out;
        }
        LongOpenHashSet in = new LongOpenHashSet();
        out.add(start.immutable());
        in.add(start.asLong());
        // Stops at n blocks or when no solid neighbour is left; n of 1 or less returns just the
        // start.
        while (out.size() < n) {
            BlockPos best = null;
            // Far below any real weight, so the first candidate is always taken.
            float bestWeight = -1e9f;
            // Every block in the piece is rescanned each step, so the cost grows with the square
            // of n.
            for (int i = 0; i < out.size(); i++) {
                for (Direction d : Direction.values()) {
                    BlockPos q = out.get(i).relative(d);
                    if (in.contains(q.asLong()) || !solid(level, q)) {
                        continue;
                    }
                    // exposure plus noise, minus distance from the start
                    float weight = exposure(level, q)
                            + 1.5f * StrikeShape.rnd(q.getX(), q.getY(), q.getZ(), seed)
                            - 0.35f * (float) q.distSqr(start);
                    if (weight > bestWeight) {
                        bestWeight = weight;
                        best = q;
                    }
                }
            }
            if (best == null) {
                break;
            }
            out.add(best);
            in.add(best.asLong());
        }
        // non-solid breakable blocks resting on top (up to two high) come
        // down with what they stand on
        int base = out.size();
        // Only the solid core is checked, so cover added here never gathers more cover above it.
        for (int i = 0; i < base; i++) {
            BlockPos q = out.get(i);
            for (int k = 1; k <= 2; k++) {
                BlockPos up = q.above(k);
                BlockState state = level.getBlockState(up);
                // The cover must be unbroken: the first air, solid, unbreakable or already
                // included block stops the climb.
                if (in.contains(up.asLong()) || state.isAir() || solid(level, up)
                        || !StrikeShape.breakable(state)) {
                    break;
                }
                out.add(up);
                in.add(up.asLong());
            }
        }
        return out;
    }
}
