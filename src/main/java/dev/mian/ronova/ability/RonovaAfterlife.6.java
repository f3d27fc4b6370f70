package dev.mian.ronova.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class RonovaAfterlife {

    private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();

    private static Map<Long, int[]> guard;

    private static Map<Long, int[]> guardForeign;

    private record Step(int x, int z, int y, int dx, int dz, int stair) {
    }

    private record Route(List<Step> steps, int climb, int sx, int sz, int dx,
                         int dz, int hA, int c1, int c2, boolean corridor,
                         boolean broken) {
    }

    /**
     * Builds the steps in [from, to) of a route. {@code head} also builds the
     * entry spiral, {@code tail} adds the events, branches, corners and walls
     * that need the whole route.
     */
    private static void buildRoute(ServerLevel level, Route route, int gx,
                                   int gz, int salt, boolean head, int from, int to, boolean tail) {
        // The spiral is built with guard set to guardForeign. Everything from here until the tail
        // is built with guard cleared.
        if (head && route.climb != 0) {
            guard = guardForeign;

            spiral(level, route.sx, route.sz, route.dx, route.dz, route.hA, route.climb, gx, gz);
        }

        guard = null;

        List<Step> steps = route.steps;

        int N = steps.size();

        // A broken route leaves out the steps in [carveA, carveB).
        int carveA = N;

        int carveB = N;

        if (route.broken) {
            // The gap starts 25–40% of the way in and ends 15–30% before the end. With N = 100 and
            // both hashes at 0.5, carveA = 32 and carveB = 100 - 22 = 78.
            carveA = (int) (N * (0.25F + hash(gx, gz, salt + 51) * 0.15F));
            carveB = N - (int) (N * (0.15F + hash(gx, gz, salt + 52) * 0.15F));
        }

        // Stretch of the route that may carry the corridor ring.
        int ringFrom = 10 + (int) (hash(gx, gz, salt + 53) * Math.max(1, N - 44));

        int ringTo = ringFrom + 14 + (int) (hash(gx, gz, salt + 54) * 20.0F);

        // Holes in the deck: {step, lateral offset, size, shape, side}.
        List<int[]> holes = new ArrayList<>();

        int holeCount = (int) (hash(gx, gz, salt + 80) * 4.0F);

        for (int hi = 0; hi < holeCount; hi++) {
            // For hash values below 1 and N ≥ 17, ht lies in 8..N-9.
            int ht = 8 + (int) (hash(gx + hi, gz, salt + 81) * Math.max(1, N - 16));

            // Holes are never placed on stairs, within 5 steps of the corner span, or within 8
            // steps of the gap.
            if (steps.get(ht).stair != 0 || route.c1 >= 0 && ht >= route.c1 - 5 && ht <= route.c2 + 5 || route.broken && ht >= carveA - 8 && ht < carveB + 8) {
                continue;
            }

            int kind = (int) (hash(gx, gz + hi, salt + 82) * 3.0F);

            // The lateral offset truncates to -2..2, the size is 1..3, and the side is +1 or -1.
            holes.add(new int[]{ht, (int) ((hash(gx, gz, salt + 83 + hi) * 2.0F - 1.0F) * 2.5F), 1 + (int) (hash(gx, gz, salt + 87 + hi) * 3.0F), kind, hash(gx, gz, salt + 91 + hi) < 0.5F ? 1 : -1});
        }

        // One event per run of at least 20 steps without stairs, corners or gap: {step, kind}.
        List<int[]> evs = new ArrayList<>();

        int segStart = 0;

        for (int t = 1; t <= N; t++) {
            // A run ends at a stair, just before the corner span, just after it, or 6 steps from
            // either side of the gap. The break step itself belongs to no run.
            boolean brk = t == N || steps.get(t).stair != 0 || route.c1 >= 0 && (t == route.c1 - 3 || t == route.c2 + 4) || route.broken && (t == carveA - 6 || t == carveB + 6);

            if (!brk) {
                continue;
            }

            int len = t - segStart;

            // A run that spans the gap gets no event.
            if (len >= 20 && (!route.broken || segStart >= carveB || t <= carveA)) {
                // The event lands at least 6 steps inside each end. With len = 20 and segStart =
                // 0, tE is 6..13.
                int tE = segStart + 6 + (int) (hash(gx, gz, salt + 100 + segStart) * (len - 12));

                evs.add(new int[]{tE, (int) (hash(gx, gz, salt + 101 + segStart) * 7.0F)});
            }

            segStart = t + 1;
        }

        for (int t = Math.max(0, from); t < Math.min(N, to); t++) {
            if (route.broken && t >= carveA && t < carveB) {
                continue;
            }

            // Distance to the gap of a broken route; 99 when there is none.
            int toBreak = route.broken ? Math.max(carveA - 1 - t, t - carveB) : 99;

            int edge = toBreak < 0 ? 99 : toBreak;

            Step st = steps.get(t);

            int nx = -st.dz;

            int nz = st.dx;

            BlockState stair = st.stair == 0 ? null : STAIR_BLOCK.setValue(StairBlock.FACING, st.stair > 0 ? dir(st.dx, st.dz) : dir(-st.dx, -st.dz)).setValue(StairBlock.HALF, Half.BOTTOM);

            for (int w = -4; w <= 4; w++) {
                int cx = st.x + nx * w;

                int cz = st.z + nz * w;

                // Jagged, crumbling edge towards the gap.
                int dJag = (int) (hash(w * 13 + 7, route.broken ? carveA : 0, salt + 58) * 7.0F);

                int d = edge - dJag;

                // At d = 0 the threshold is 1.1, so the cell is dropped. At d = 2 it is 0.275.
                float cull = d < 4 ? (4 - d) / 4.0F : 0.0F;

                if (d < 0 || hash(cx, cz, salt + 55) < cull * cull * 1.1F) {
                    continue;
                }

                if (holed(holes, t, w, cx, cz, salt)) {
                    continue;
                }

                if (Math.abs(w) == 4) {
                    // Outer edge: wall column with a gold band, topped by a rail.
                    boolean gone = hash(cx, cz, salt + 56) < 0.06F || d < 6;

                    set(level, cx, st.y, cz, WALL_SMOOTH);

                    set(level, cx, st.y - 1, cz, GOLD);

                    set(level, cx, st.y - 2, cz, WALL);

                    set(level, cx, st.y - 3, cz, WALL);

                    if (!gone) {
                        set(level, cx, st.y + 1, cz, Math.floorMod(t, 6) == 0 ? GOLD : RAIL);
                    }

                    continue;
                }

                // About 4% of the flat |w| = 3 cells are left unbuilt.
                if (Math.abs(w) == 3 && stair == null && hash(cx, cz, salt + 57) < 0.04F) {
                    continue;
                }

                set(level, cx, st.y, cz, stair != null ? stair : Math.abs(w) == 3 ? FLOOR_DARK : FLOOR);

                // This clears four blocks of headroom above every deck cell.
                for (int y = 1; y <= 4; y++) {
                    set(level, cx, st.y + y, cz, AIR);
                }

                if (stair == null && hash(cx, cz, salt) < 0.06F) {
                    litter(level, cx, st.y + 1, cz);
                }

                // Fill below the deck, deeper under the middle.
                set(level, cx, st.y - 1, cz, WALL);

                set(level, cx, st.y - 2, cz, WALL);

                // The middle five columns reach 3..8 blocks down. For the outer ones depth is 2,
                // so the loop below does not run.
                int depth = Math.abs(w) <= 2 ? 3 + (int) (hash(cx, cz, salt + 3) * 6.0F) : 2;

                for (int y = 3; y <= depth; y++) {
                    set(level, cx, st.y - y, cz, y == depth && hash(cx, cz, salt + 4) < 0.5F ? WALL_SMOOTH : WALL);
                }
            }

            // 3x3 pier under the deck every 14 steps.
            if (Math.floorMod(t, 14) == 7 && Math.abs(st.x) % 3 != 0) {
                // The pier hangs from 4 blocks below the deck to 10..21 blocks down, minus 0..3
                // per cell.
                int colH = 10 + (int) (hash(st.x, st.z, salt + 5) * 12.0F);

                for (int w = -1; w <= 1; w++) {
                    for (int z = -1; z <= 1; z++) {
                        int d = (int) (hash(st.x + w, st.z + z, salt + 6) * 4.0F);

                        for (int y = 4; y <= colH - d; y++) {
                            set(level, st.x + nx * w, st.y - y, st.z + nz * z, w == 0 && z == 0 ? WALL_SMOOTH : WALL);
                        }
                    }
                }
            }

            boolean nearCorner = route.c1 >= 0 && t >= route.c1 - 4 && t <= route.c2 + 4;

            // The ring is kept off stairs, corners, the last two steps and anything within 6 steps
            // of the gap.
            if (route.corridor && t >= ringFrom && t <= ringTo && t < N - 2 && st.stair == 0 && !nearCorner && edge > 6) {
                corridorRing(level, st.x, st.z, nx, nz, st.y, t, hash(gx, gz, salt + 8) < 0.5F);
            }

            if (hash(st.x, st.z, salt + 120) < 0.025F && st.stair == 0 && edge > 3) {
                leafPatch(level, st.x + nx * (int) ((hash(st.x, st.z, salt + 121) * 2.0F - 1.0F) * 2.0F), st.y + 1, st.z + nz * (int) ((hash(st.x, st.z, salt + 121) * 2.0F - 1.0F) * 2.0F), 2, salt + 122);
            }
        }

        if (!tail) {
            return;
        }
        // Events, branches and corner squares are built with guard cleared.
        guard = null;

        for (int[] ev : evs) {
            Step st = steps.get(ev[0]);

            eventAt(level, st, ev[1], gx, gz, salt + 130 + ev[0]);
        }

        int nb = (int) (hash(gx, gz, salt + 60) * 3.0F);

        for (int b = 0; b < nb; b++) {
            // For hash values below 1, t lies in 12..N-13.
            int t = 12 + (int) (hash(gx + b, gz, salt + 61) * Math.max(1, N - 24));

            // On an unbroken route carveA and carveB are both N, so this also rejects the last 6
            // steps.
            if (t >= carveA - 6 && t < carveB + 6 || route.c1 >= 0 && t >= route.c1 - 6 && t <= route.c2 + 6) {
                continue;
            }

            Step st = steps.get(t);

            if (st.stair != 0) {
                continue;
            }

            int side = hash(gx, gz + b, salt + 62) < 0.5F ? 1 : -1;

            int nx = -st.dz;

            int nz = st.dx;

            // Each branch leaves sideways from the deck and is 8..18 long.
            branch(level, st.x, st.z, st.y, nx * side, nz * side, st.dx, st.dz, 8 + (int) (hash(gx, gz, salt + 63 + b) * 11.0F), salt + 70 + b);
        }

        if (route.c1 >= 0) {
            Step e1 = steps.get(route.c1);

            Step e2 = steps.get(route.c2);

            // The steps just before c1 and just after c2 must exist, so c1 ≥ 1 and c2 ≤ N-2.
            Step in1 = steps.get(route.c1 - 1);

            Step in2 = steps.get(route.c2 + 1);

            cornerSquare(level, e1.x, e1.z, e1.y, in1.dx, in1.dz, e1.dx, e1.dz);

            cornerSquare(level, e2.x, e2.z, e2.y, e2.dx, e2.dz, in2.dx, in2.dz);
        }

        // The walls below are built with guard set to guardForeign, and it is still set on return.
        guard = guardForeign;

        // Longest flat run without stairs, searched on each side of the corner.
        int[] bestSeg = null;

        // The corner span [c1, c2] is never part of a run.
        int[][] runs = route.c1 < 0 ? new int[][]{{0, N}} : new int[][]{{0, route.c1}, {route.c2 + 1, N}};

        for (int[] run : runs) {
            int a = run[0] + 4;
            // Four steps are trimmed from each end of a run. At t == e, flat is false, which
            // closes the last run.
            int e = run[1] - 4;
            segStart = a;

            for (int t = a; t <= e; t++) {
                // Steps count as flat only at the height of the run's first step.
                boolean flat = t < e && steps.get(t).stair == 0 && steps.get(t).y == steps.get(segStart).y;

                if (!flat) {
                    if (bestSeg == null || t - segStart > bestSeg[1] - bestSeg[0]) {
                        bestSeg = new int[]{segStart, t};
                    }

                    segStart = t + 1;
                }
            }
        }

        if (bestSeg != null && bestSeg[1] - bestSeg[0] >= 30 && !route.broken) {
            Step st = steps.get(bestSeg[0]);

            int nx = -st.dz;

            int nz = st.dx;

            int len = bestSeg[1] - bestSeg[0];

            float f = hash(gx, gz, salt + 9);

            int side = hash(gx, gz, salt + 10) < 0.5F ? 1 : -1;

            if (f < 0.4F) {
                // t0 lies in 0..len-29 and t1 in t0+24..len. With len = 30, t0 is 0 or 1.
                int t0 = (int) (hash(gx, gz, salt + 11) * (len - 28));

                int t1 = t0 + 24 + (int) (hash(gx, gz, salt + 12) * Math.min(40, len - t0 - 24));

                hangWall(level, st.x, st.z, st.dx, st.dz, nx, nz, side, t0, t1, st.y, salt + 13);
            } else if (f < 0.75F) {
                // The gates stand 12..19 steps apart, and the hanging wall runs from 2 before the
                // first gate to 3 past the second.
                int t0 = 2 + (int) (hash(gx, gz, salt + 11) * (len - 24));

                int t1 = t0 + 12 + (int) (hash(gx, gz, salt + 12) * 8.0F);

                gateWall(level, st.x + st.dx * t0, st.z + st.dz * t0, st.dx, st.dz, nx, nz, st.y, salt + 14);

                gateWall(level, st.x + st.dx * t1, st.z + st.dz * t1, st.dx, st.dz, nx, nz, st.y, salt + 15);

                hangWall(level, st.x, st.z, st.dx, st.dz, nx, nz, side, t0 - 2, t1 + 3, st.y, salt + 16);
            }
        }

        guard = guardForeign;
    }

    /**
     * Whether the deck cell at lateral offset w of step t lies in one of the
     * holes: shape 0 is a round hole, 1 a one-sided rectangle, others a crack.
     */
    private static boolean holed(List<int[]> holes, int t, int w,
                                 int cx, int cz, int salt) {
        for (int[] h : holes) {
            int dt = t - h[0];

            int dw = w - h[1];

            int s = h[2];

            switch (h[3]) {
                case 0:
                    // The radius is s + 0.5, with ±0.25 of noise. For s = 2 the hole reaches about
                    // 2.5 cells from its centre.
                    float d = (float) Math.sqrt(dt * dt + dw * dw) / (s + 0.5F) + (hash(cx, cz, salt + 95) - 0.5F) * 0.5F;

                    if (d <= 1.0F) {
                        return true;
                    }

                    break;
                case 1:
                    int len = 2 * s + 2;

                    int j0 = (int) (hash(w, h[0], salt + 98) * 3.0F);

                    int j1 = (int) (hash(w, h[0] + 1, salt + 99) * 3.0F);

                    int d1 = (int) (hash(dt, h[0], salt + 96) * 3.0F);

                    // This shape uses w, not dw, so h[1] is ignored. It covers 2s+2 steps with
                    // ends trimmed by 0..2, on side h[4] from the centre or one cell out.
                    if (dt >= j0 && dt < len - j1 && w * h[4] >= d1 - 1 && w * h[4] >= 0) {
                        return true;
                    }

                    break;
                default:
                    int off = (int) ((hash(w * 7 + 3, h[0], salt + 97) - 0.5F) * 3.0F);

                    // The crack ignores w's distance from h[1], so it crosses the whole deck. It
                    // wanders by -1..1 steps per column and is two steps thick when s > 1.
                    if (dt == off || s > 1 && dt == off + 1) {
                        return true;
                    }
            }
        }

        return false;
    }
}
