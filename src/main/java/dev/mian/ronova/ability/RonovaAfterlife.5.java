package dev.mian.ronova.ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class RonovaAfterlife {

    //column offsets of the four layers
    static final int[] OX = { 0, 64, 32, 96 };
    static final int[] OZ = { 0, 32, 96, 64 };

    private static boolean reliefGuards;

    /** the stepped passage between two neighboring clearings, seen from cell
     (ii,j): it walks toward the (ii+1,j) side, or toward (ii,j+1) when south is set. */
    private record Step(int x, int z, int y, int dx, int dz, int stair) {}

    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA,
                         int c1, int c2, boolean corridor, boolean broken) {}

    private static final Map<Long, Route> ROUTES;
    private static final Route NO_ROUTE;

    //cached per cell and direction; NO_ROUTE marks a cell pair without a passage
    static Route route(int ii, int j, boolean south) {
        // Packs ii into the high half and j into the low half, then doubles the result so the
        // lowest bit is free for the direction.
        long key = (((long) ii << 32) ^ (j & 0xFFFFFFFFL)) * 2 + (south ? 1 : 0);
        Route r = ROUTES.get(key);
        if (r == null) {
            r = routeCalc(ii, j, south);
            // A null from routeCalc is stored as NO_ROUTE, so a cell pair without a passage is not
            // computed again.
            ROUTES.put(key, r == null ? NO_ROUTE : r);
        }
        // Callers only ever see null for a missing passage, never the NO_ROUTE marker.
        return r == NO_ROUTE ? null : r;
    }

    //lays out the columns from A's edge to B's edge (with one side bend when the
    // clearings are offset) and spreads the height difference over ramps
    private static Route routeCalc(int ii, int j, boolean south) {
        // South passages exist only where southEdge(ii) holds and neither clearing is an exit.
        if (south && (!southEdge(ii) || isExit(ii, j) || isExit(ii, j + 1))) return null;
        int salt = south ? 12 : 11;
        int bi = south ? ii : ii + 1;
        int bj = south ? j + 1 : j;
        int ax = cx(ii, j), az = cz(ii, j), bx = cx(bi, bj), bz = cz(bi, bj);
        int hA = height(ii, j), hB = height(bi, bj);
        int pA = half(ii, j), pB = half(bi, bj);
        int dx = south ? 0 : 1, dz = south ? 1 : 0;
        int px = -dz, pz = dx;
        int sx = ax + dx * (pA + 1), sz = az + dz * (pA + 1); //just off A's edge
        int ex = bx - dx * (pB + 1), ez = bz - dz * (pB + 1);
        int span = (ex - sx) * dx + (ez - sz) * dz;
        int lateral = (bx - ax) * px + (bz - az) * pz;
        int sgn = Integer.signum(lateral), tiles = Math.abs(lateral);
        int sx0 = sx, sz0 = sz, hA0 = hA, climb = 0;
        int drop = hB - hA;
        //a drop too big for the span gets a climb of up to 36 blocks over the first 9 columns
        if (Math.abs(drop) >= 40 || Math.abs(drop) > span - 30) {
            // The climb is a multiple of 24 plus 12, capped at 36: a drop of 20 gives 12, a drop
            // of 50 gives 36, and a drop of -30 gives -36.
            climb = Integer.signum(drop) * Math.min(36, Math.abs(drop) / 24 * 24 + 12);
            // The route starts 9 columns later and that much higher; sx0, sz0 and hA0 keep the
            // original start for the Route.
            sx += dx * 9; sz += dz * 9; hA += climb; span -= 9;
        }
        //up to two extra ramps of 3..7 blocks, up or down
        int n = (int) (hash(ii, j, salt + 20) * 3);
        int[] craft = new int[n];
        int raised = 0;
        for (int i = 0; i < n; i++) {
            // Each extra ramp is 3..7 blocks, with a random sign.
            craft[i] = (3 + (int) (hash(ii, j, salt + 21 + i) * 5))
                    * (hash(ii, j, salt + 25 + i) < 0.5f ? 1 : -1);
            raised += craft[i];
        }
        // The main ramp covers whatever the climb and the extra ramps leave, so the heights still
        // end at hB.
        int straight = hB - hA - raised;
        int corner = lateral == 0 ? -1 : 20 + (int) (hash(ii, j, salt + 30) * (span - 40));
        int mouthFlat = lateral == 0 ? span + 1 : corner;
        int tailFlat = lateral == 0 ? 0 : span - corner;
        // The main ramp needs |straight| columns plus a margin of 10 inside one straight leg.
        if (lateral != 0 && Math.max(mouthFlat, tailFlat) < Math.abs(straight) + 10) {
            //neither straight leg can hold the main ramp: drop the bend
            lateral = 0; tiles = 0; corner = -1;
            mouthFlat = span + 1; tailFlat = 0;
        }
        List<int[]> cols = new ArrayList<>(); //{x, z, fdx, fdz}: y comes from the jumps
        int seamAt = -1, lastAt = -1;
        if (lateral == 0) {
            // This takes span + 1 columns, so both edge columns are included.
            for (int s = 0; s <= span; s++) cols.add(new int[] { sx + dx * s, sz + dz * s, dx, dz });
        } else {
            //three legs: straight out, sideways at the corner, straight in
            for (int s = 0; s < corner; s++) cols.add(new int[] { sx + dx * s, sz + dz * s, dx, dz });
            // seamAt is the first sideways column and lastAt is the last; the tail leg is shifted
            // by the whole lateral offset.
            seamAt = cols.size();
            for (int d = 0; d <= tiles; d++)
                cols.add(new int[] { sx + dx * corner + px * sgn * d, sz + dz * corner + pz * sgn * d,
                        px * sgn, pz * sgn });
            lastAt = cols.size() - 1;
            for (int s = corner + 1; s <= span; s++) cols.add(new int[] { sx + dx * s + px * lateral, sz + dz * s + pz * lateral, dx, dz });
        }
        int n2 = cols.size();

        List<int[]> jumps = new ArrayList<>(); //{start, delta}
        //the main ramp goes into the longer straight leg
        int jlo, jhi;
        if (lateral != 0 && mouthFlat < tailFlat) { jlo = lastAt + 1; jhi = n2; }
        else { jlo = 0; jhi = lateral == 0 ? n2 : seamAt; }
        // The main ramp is centered in its leg: for jlo 0, jhi 40 and straight 10 it starts at
        // column 15.
        if (straight != 0) jumps.add(new int[] { (jlo + (jhi - jlo - Math.abs(straight)) / 2), straight }); //centered in the flat end
        for (int i = 0; i < n; i++) {
            for (int tries = 0; tries < 4; tries++) {
                // Each retry feeds ii + tries into the hash, so every try draws a new start
                // column.
                int s = 6 + (int) (hash(ii + tries, j, salt + 40 + i) * (n2 - 20));
                //keep a 3-column margin around the bend and around every other ramp
                int blo = s - 3, bhi = s + Math.abs(craft[i]) + 3;
                // The ramp must end more than 6 columns before the route's end and stay 3 clear of
                // both sides of the bend.
                boolean ok = bhi < n2 - 6 && (seamAt < 0 || bhi < seamAt - 3 || blo > lastAt + 3);
                if (ok) for (int[] x : jumps) if (blo <= x[0] + Math.abs(x[1]) + 3 && bhi >= x[0] - 3) { ok = false; break; }
                if (ok) { jumps.add(new int[] { s, craft[i] }); break; }
                if (tries == 3) {
                    // After four failed tries the ramp is merged into the first jump, or placed at
                    // jlo + 4 if there is none yet.
                    if (jumps.isEmpty()) jumps.add(new int[] { jlo + 4, craft[i] });
                    else jumps.get(0)[1] += craft[i]; //merge onto the first
                }
            }
        }
        //re-center the main ramp after merges changed its length
        if (straight != 0) {
            int[] m = jumps.get(0);
            // The ramp is never placed closer than 2 columns to its leg's start.
            m[0] = jlo + Math.max(2, (jhi - jlo - Math.abs(m[1])) / 2);
        }
        List<Step> steps = new ArrayList<>(n2);
        for (int s = 0; s < n2; s++) {
            int ly = hA, stair = 0;
            for (int[] x : jumps) {
                int deg = Math.abs(x[1]);
                if (deg == 0) continue;
                // A rising ramp gains height from its own start column, a falling one only from
                // the next. For {10, +3}, columns 10..12 sit at +1, +2, +3. For {10, -3}, columns
                // 11..13 sit at -1, -2, -3.
                if (x[1] > 0) ly += Math.min(Math.max(s - x[0] + 1, 0), deg);
                else ly -= Math.min(Math.max(s - x[0], 0), deg);
                if (s >= x[0] && s < x[0] + deg) stair = Integer.signum(x[1]);
            }
            int[] c = cols.get(s);
            steps.add(new Step(c[0], c[1], ly, c[2], c[3], stair));
        }
        //some east passages on odd rows without a climb or exit are broken
        boolean broken = !south && Math.floorMod(j, 2) == 1 && climb == 0 && !isExit(ii, j) && !isExit(bi, bj)
                && hash(ii, j, salt + 50) < 0.3f;
        return new Route(steps, climb, sx0, sz0, dx, dz, hA0, seamAt, lastAt, hash(ii, j, salt + 7) < 0.3f, broken);
    }

    //mixed hash of a column, used as the guard map key
    private static long col(int x, int z) {
        long h = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
        // Multiply and xor-shift rounds spread neighboring columns across the map keys.
        h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33; h *= -4265267296055464877L; h ^= h >>> 33;
        return h;
    }

    //each column holds {lo,hi,lo,hi,...} ranges; columns outside the window are skipped
    private static void addRange(Map<Long, int[]> m, int x, int z, int lo, int hi) {
        // The window bounds come from the last buildGuards call.
        if (x >= wx0 && x <= wx1 && z >= wz0 && z <= wz1) {
            long k = col(x, z);
            int[] old = m.get(k);
            if (old == null) {
                m.put(k, new int[] { lo, hi });
                return;
            }
            // New ranges are appended without merging, so ranges within a column may overlap.
            int[] nw = Arrays.copyOf(old, old.length + 2);
            nw[old.length] = lo;
            nw[old.length + 1] = hi;
            m.put(k, nw);
        }
    }

    private static Map<Long, int[]> guard, guardAll, guardForeign;

    private static int wx0, wx1, wz0, wz1;

    private static final Map<Long, int[]> GUARD_ALL, GUARD_FOREIGN;

    private static boolean guarded(int x, int y, int z) {
        if (guard == null) return false;
        int[] r = guard.get(col(x, z));
        if (r == null) return false;
        // Both range bounds are inclusive.
        for (int k = 0; k < r.length; k += 2) if (y >= r[k] && y <= r[k + 1]) return true;
        return false;
    }

    //true if any guarded range of the column overlaps lo..hi
    private static boolean guardedNear(int x, int z, int lo, int hi) {
        if (guard == null) return false;
        int[] r = guard.get(col(x, z));
        if (r == null) return false;
        for (int k = 0; k < r.length; k += 2) if (hi >= r[k] && lo <= r[k + 1]) return true;
        return false;
    }

    /**
     * Layer 0 runs first, so it clears the shared maps before the other layers add to them.
     */
    private static void buildGuards(int ii, int j) {
        for (int k = 0; k < 4; k++) buildGuards(ii, j, k);
    }

    //{layer, column index} pairs whose nodes can reach the guard window of (ii,j)
    private static int[][] guardUnits(int ii, int j) {
        int cx = cx(ii, j);
        List<int[]> units = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            // Each layer's grid is offset by OX[k]. This covers 60 blocks beyond the 128-block
            // cell, plus one extra column on each side.
            int i0 = Math.floorDiv(cx - 60 - OX[k], 128) - 1, i1 = Math.floorDiv(cx + 128 + 60 - OX[k], 128) + 1;
            for (int a = i0; a <= i1; a++) units.add(new int[] { k, a });
        }
        return units.toArray(new int[0][]);
    }

    //guards one column of one layer; the first unit clears the shared maps
    private static void buildGuardsUnit(int ii, int j, int[][] units, int u) {
        // Units must run in order from 0, or ranges left from an earlier cell remain.
        if (u == 0) { GUARD_ALL.clear(); GUARD_FOREIGN.clear(); }
        guardAll = GUARD_ALL; guardForeign = GUARD_FOREIGN;
        int cx = cx(ii, j), cz = cz(ii, j);
        // The window reaches 80 blocks around the cell, and an extra 54 toward lower z for an exit
        // cell.
        wx0 = cx - 80; wx1 = cx + 128 + 80; wz0 = cz - 80 - (isExit(ii, j) ? 54 : 0); wz1 = cz + 128 + 80;

        int k = units[u][0], a = units[u][1];
        int j0 = Math.floorDiv(cz - 60 - OZ[k], 128) - 1, j1 = Math.floorDiv(cz + 128 + 60 - OZ[k], 128) + 1;
        for (int b = j0; b <= j1; b++) {
            // The layer is carried in the cell index as k * 2^20.
            int ni = a + k * (1 << 20);
            guardNode(ni, b, ni == ii && b == j);
        }
    }

    //guards all nodes of one layer; layer 0 clears the shared maps
    private static void buildGuards(int ii, int j, int only) {
        if (only == 0) { GUARD_ALL.clear(); GUARD_FOREIGN.clear(); }
        guardAll = GUARD_ALL; guardForeign = GUARD_FOREIGN;
        int cx = cx(ii, j), cz = cz(ii, j);
        wx0 = cx - 80; wx1 = cx + 128 + 80; wz0 = cz - 80 - (isExit(ii, j) ? 54 : 0); wz1 = cz + 128 + 80;

        // The loop runs exactly once, for layer only.
        for (int k = only; k == only; k++) {
            int i0 = Math.floorDiv(cx - 60 - OX[k], 128) - 1, i1 = Math.floorDiv(cx + 128 + 60 - OX[k], 128) + 1;
            int j0 = Math.floorDiv(cz - 60 - OZ[k], 128) - 1, j1 = Math.floorDiv(cz + 128 + 60 - OZ[k], 128) + 1;
            for (int a = i0; a <= i1; a++) for (int b = j0; b <= j1; b++) {
                int ni = a + k * (1 << 20);
                boolean own = ni == ii && b == j;
                guardNode(ni, b, own);
            }
        }
    }

    //adds the exit gate, the clearing and both passages of a node to the guard maps;
    // foreign nodes also go into guardForeign
    private static void guardNode(int ni, int nj, boolean own) {
        int x = cx(ni, nj), z = cz(ni, nj);
        int h = height(ni, nj);
        int p = half(ni, nj) + 2;
        // reliefGuards selects one of two gate shapes: a small block above the gate top, or a wide
        // full-height block.
        if (isExit(ni, nj) && reliefGuards) {
            int zf = gateFront(z);
            int top = h + 32;
            for (int a = -4; a <= 4; a++) for (int b = zf - 8; b <= zf + 2; b++) addRange(guardAll, x + a, b, top + 1, top + 23);
            for (int a = -6; a <= 6; a++) for (int b = zf + 1; b <= zf + 2; b++) addRange(guardAll, x + a, b, top + 1, top + 25);
        }
        if (isExit(ni, nj) && !reliefGuards) {
            int zf = gateFront(z);
            int top = h + 32;
            for (int a = -18; a <= 18; a++) for (int b = zf - 8 - 1; b <= z - 11; b++) {
                addRange(guardAll, x + a, b, h - 20, top + 48);
                if (!own) addRange(guardForeign, x + a, b, h - 20, top + 48);
            }
        }
        for (int a = -p; a <= p; a++) for (int b = -p; b <= p; b++) {
            addRange(guardAll, x + a, z + b, h - 2, h + 8);
            if (!own) addRange(guardForeign, x + a, z + b, h - 2, h + 8);
        }
        for (int s = 0; s < 2; s++) {
            Route r = route(ni, nj, s == 1);
            if (r == null) continue;
            if (r.climb != 0) {
                // An 11x11 area is centered 4 columns past the route start.
                int tx = r.sx + r.dx * 4, tz = r.sz + r.dz * 4;
                for (int a = -5; a <= 5; a++) for (int b = -5; b <= 5; b++) {
                    // Only an upward climb raises the upper bound.
                    addRange(guardAll, tx + a, tz + b, r.hA - 12, r.hA + Math.max(0, r.climb) + 16);
                    if (!own) addRange(guardForeign, tx + a, tz + b, r.hA - 12, r.hA + Math.max(0, r.climb) + 16);
                }
            }
            //13 wide across each step; the first four steps get extra headroom
            int t = 0;
            for (Step st : r.steps) {
                // (px, pz) is perpendicular to the step's direction, so the 13 columns run across
                // the passage.
                int px = -st.dz, pz = st.dx;
                int lo = st.y - 3;
                int hi = t < 4 ? st.y + 14 : st.y + 7;
                for (int w = -6; w <= 6; w++) {
                    addRange(guardAll, st.x + px * w, st.z + pz * w, lo, hi);
                    if (!own) addRange(guardForeign, st.x + px * w, st.z + pz * w, lo, hi);
                }
                t++;
            }
        }
    }

    //builds the whole route
    private static void buildRoute(ServerLevel l, Route r, int ii, int j, int salt) {
        buildRoute(l, r, ii, j, salt, true, 0, Integer.MAX_VALUE, true);
    }
}
