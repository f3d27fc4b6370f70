package dev.mian.ronova.ability;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.WallSide;

public final class RonovaAfterlife {

    private record Step(int x, int z, int y, int dx, int dz, int stair) {}
    private static Map<Long, int[]> guard, guardAll, guardForeign;
    private static boolean ORIENT_X; private static int ORIENT_D;

    private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD = ((Block) Blocks.CONCRETE.pick(DyeColor.YELLOW)).defaultBlockState();
    private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
    private static final BlockState HEAP = Blocks.RED_POPLAR_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState FIRE = RonovaAfterlife.FLAME;

    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA,
                         int c1, int c2, boolean corridor, boolean broken) {}
    /**
     * Builds a wall four blocks thick running w blocks from (x0, z0), with depth d stepping along
     * the normal (nx, nz). Windows repeat every 10 columns and 18 rows, and there is a pointed
     * arch at the middle.
     */
    private static void bigWall(ServerLevel level, int x0, int z0, boolean alongX, int w, int hgt, int yb, int salt) {
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, nx = dz, nz = dx;
        for (int t = 0; t < w; t++) {
            int x = x0 + dx * t, z = z0 + dz * t;
            // e is 0 at both ends and about 0.5 at the middle, so the base hangs deepest at the
            // centre. With w = 40, t = 19 and a hash of 0.5, the bottom sits round(0.475 * 40 *
            // 0.95) = 18 blocks below yb.
            float e = (float) Math.min(t, w - 1 - t) / w;
            int bottom = yb - Math.round(e * 40 * (0.5f + hash(x, z, salt) * 0.9f));
            // For hash values in [0,1), about 40% of columns lose 1 to 10 blocks off the top,
            // giving a ragged skyline.
            int top = yb + hgt - (hash(x, z, salt + 1) < 0.4f ? 1 + (int) (hash(x, z, salt + 2) * 10) : 0);
            int wx = Math.floorMod(t, 10);
            boolean winCol = wx >= 3 && wx <= 5, pilaster = wx == 0;
            int mid = Math.abs(t - w / 2);
            for (int y = bottom; y <= top; y++) {
                int rel = y - yb, row = Math.floorMod(rel, 18);
                // Windows sit in columns 3 to 5 of each 10 and rows 4 to 12 of each 18. Row 12 is
                // open only in column 4, which makes a pointed head. mid > 6 keeps them clear of
                // the central arch.
                boolean window = winCol && mid > 6 && row >= 4 && row <= 12 && (row != 12 || wx == 4);
                boolean frame = !window && mid > 6 && wx >= 2 && wx <= 6 && (row == 3 || row == 13
                        || ((wx == 2 || wx == 6) && row > 3 && row < 13));
                // The arch is 9 wide (mid <= 4). Above rel 19 it narrows by one per row, so it
                // closes to a single block at rel 22.
                boolean arch = mid <= 4 && rel >= 2 && rel <= 22 && (rel < 19 || mid <= 22 - rel);
                // One block around the arch opening, including the sill at rel 1.
                boolean archFrame = !arch && mid <= 5 && rel >= 1 && rel <= 23 && (mid == 5 || rel == 1 || rel >= 19);
                boolean belt = Math.floorMod(rel, 16) == 0;
                for (int d = 0; d < 4; d++) {
                    int bx = x + nx * d, bz = z + nz * d;
                    if (window || arch) { set(level, bx, y, bz, AIR); continue; }
                    // Gold trim shows only on the two outer faces (d == 0 and d == 3), never
                    // inside the thickness.
                    BlockState s = (d == 0 || d == 3) && (frame || archFrame || belt) ? GOLD
                            : (pilaster || frame || archFrame) ? WALL_SMOOTH
                            : (rel + t) % 7 == 0 ? WALL : WALL_LIT;
                    set(level, bx, y, bz, s);
                }
            }
            if (hash(x, z, salt + 3) < 0.2f) set(level, x, top + 1, z, HEAP);
            if (Math.floorMod(t, 10) == 5 && hash(x, z, salt + 4) < 0.5f) {
                // This stays above yb + 8. hgt - 20 is positive for every hgt that bigStructure
                // passes (50 to 89).
                int by = yb + 8 + (int) (hash(x, z, salt + 5) * (hgt - 20));
                int side = hash(x, z, salt + 6) < 0.5f ? 1 : -1;
                // The offset is 4 on the positive side and -1 on the negative side, so the balcony
                // starts just outside the four-block wall either way.
                balcony(level, x + nx * (side > 0 ? 4 : -1), by, z + nz * (side > 0 ? 4 : -1),
                        nx * side, nz * side, dx, dz, 4 + (int) (hash(x, z, salt + 7) * 4), salt + 8);
            }
        }
    }
    /**
     * Picks one of 13 structure kinds for this chunk and places it beside a step of the route. A
     * walkway joins the route to it.
     */
    private static void bigStructure(ServerLevel level, int chunkI, int chunkJ, int cx, int cz) {
        // Chunks whose hash is above 0.70 get nothing.
        if (hash(chunkI, chunkJ, 300) > 0.70f) return;
        int kind = (int) (hash(chunkI, chunkJ, 308) * 13), hgt = 50 + (int) (hash(chunkI, chunkJ, 306) * 40);
        Route r = route(chunkI, chunkJ, false); List<Step> st = r.steps; int T = st.size();
        Step anchor = null;
        for (int k = 0; k < 8 && anchor == null; k++) {
            int t = (int) (T * (0.3f + hash(chunkI + k, chunkJ, 309) * 0.4f));
            Step c = st.get(t);
            // An anchor must be a flat step, not a stair. It must sit at least 6 steps away from
            // the c1..c2 span when c1 >= 0. On a broken route it must lie in the first fifth.
            // After 8 failed tries the chunk is skipped.
            boolean ok = c.stair == 0 && (r.c1 < 0 || t < r.c1 - 6 || t > r.c2 + 6) && (!r.broken || t < T / 5);
            if (ok) anchor = c;
        }
        if (anchor == null) return;
        int side = hash(chunkI, chunkJ, 311) < 0.5f ? 1 : -1;
        // (nx, nz) is the route direction turned 90 degrees, with side choosing left or right.
        // (px, pz) stays along the route.
        int nx = -anchor.dz * side, nz = anchor.dx * side, px = anchor.dx, pz = anchor.dz;
        // The builders read ORIENT_X and ORIENT_D, so both must be assigned before any of them is
        // called.
        ORIENT_X = (nx == 0);
        ORIENT_D = nx > 0 ? 0 : nx < 0 ? 1 : nz > 0 ? 2 : 3;
        int R = 20 + (int) (hash(chunkI, chunkJ, 450) * 9);
        int Rd = 15 + (int) (hash(chunkI, chunkJ, 600) * 6), Rr = 14 + (int) (hash(chunkI, chunkJ, 521) * 5);
        int into, rad, floorOff;
        switch (kind) {
            case 0: into = 8; rad = 0; floorOff = 1; break;
            case 1: into = 4; rad = 6; floorOff = 2; break;
            case 2: into = 0; rad = 5; floorOff = 0; break;
            case 3: into = 0; rad = R - 2; floorOff = 5; break;
            case 4: into = 0; rad = 10; floorOff = 0; break;
            case 5: into = 0; rad = 2; floorOff = 5; break;
            case 6: into = 0; rad = 0; floorOff = 0; break;
            case 7: into = 0; rad = 7; floorOff = 0; break;
            case 8: into = 0; rad = 3; floorOff = 0; break;
            case 9: into = 0; rad = 12; floorOff = 1; break;
            case 10: into = 2; rad = 2; floorOff = 0; break;
            case 11: into = 0; rad = 6; floorOff = 0; break;
            default: into = 0; rad = Rd - 2; floorOff = 0; break;
        }
        int gapLen = 10 + (int) (hash(chunkI, chunkJ, 312) * 18);
        // D is the distance from the anchor to the structure's centre. The walkway runs to D - rad
        // + into, which is rad back to the near edge, then into blocks further in. Example: gapLen
        // 15 and kind 1 (rad 6, into 4) give D = 25. The tower spans 19 to 31, and the walkway
        // ends at 23.
        int D = 4 + gapLen + rad;
        // floorOff drops the structure's base below the walkway level.
        int x = anchor.x + nx * D, z = anchor.z + nz * D, yb = anchor.y - floorOff;
        int w;
        // The structure is placed while guard refers to guardAll. Each case switches guard to
        // guardForeign before laying the walkway.
        guard = guardAll;
        switch (kind) {
            case 0: {
                boolean alongX = ORIENT_X;
                w = 36 + (int) (hash(chunkI, chunkJ, 305) * 25);
                int x0 = x - (alongX ? w / 2 : 0), z0 = z - (alongX ? 0 : w / 2);
                bigWall(level, x0, z0, alongX, w, hgt, yb, 310);
                int alx = alongX ? w : 4, alz = alongX ? 4 : w;
                // damage runs on the structure's box before the walkway is laid, so walkway blocks
                // are written over any damage. Boxes are {minX, minY, minZ, maxX, maxY, maxZ}.
                int[] box0 = new int[]{x0, yb - 20, z0, x0 + alx, yb + hgt, z0 + alz}; damage(level, box0, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return;
            }
            case 1: {
                w = 13; hgt = 90 + (int) (hash(chunkI, chunkJ, 307) * 60);
                int t0 = x - 6, t1 = z - 6;
                tower(level, t0, t1, yb, w, hgt, true);
                int[] box1 = new int[]{x - 6, yb - 30, z - 6, x + 7, yb + hgt, z + 7}; damage(level, box1, chunkI, chunkJ);
                guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind);
                // An 11 x 11 landing at walkway height over the tower top, with a dark one-block
                // rim.
                for (int a = -5; a <= 5; a++) for (int b = -5; b <= 5; b++) set(level, x + a, anchor.y, z + b,
                        Math.max(Math.abs(a), Math.abs(b)) == 5 ? FLOOR_DARK : FLOOR);
                return;
            }
            case 2: { int[] box2 = spires(level, chunkI, chunkJ, x, yb, z); damage(level, box2, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 3: { int[] box3 = arena(level, chunkI, chunkJ, x, yb, z); damage(level, box3, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 4: { int[] box4 = nave(level, chunkI, chunkJ, x, yb, z); damage(level, box4, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 5: { int[] box5 = rosette(level, chunkI, chunkJ, x, yb, z); damage(level, box5, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 6: { int[] box6 = grandStair(level, chunkI, chunkJ, x, yb, z); damage(level, box6, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 7: { int[] box7 = belfry(level, chunkI, chunkJ, x, yb, z); damage(level, box7, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 8: { int[] box8 = aqueduct(level, chunkI, chunkJ, x, yb, z); damage(level, box8, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 9: { int[] box9 = throne(level, chunkI, chunkJ, x, yb, z); damage(level, box9, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 10: { int[] box10 = chainBridge(level, chunkI, chunkJ, x, yb, z); damage(level, box10, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            case 11: { int[] box11 = inverted(level, chunkI, chunkJ, x, yb, z); damage(level, box11, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
            default: { int[] box12 = dome(level, chunkI, chunkJ, x, yb, z); damage(level, box12, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return; }
        }
    }
    /**
     * Lays a walkway along (nx, nz) from distance t0 to t1. Its width runs along (px, pz).
     */
    private static void walkway(ServerLevel level, int x, int z, int y, int nx, int nz, int px, int pz,
                                int t0, int t1, int salt) {
        // At t0 only a 5-wide threshold is laid, with headroom above it.
        for (int w = -2; w <= 2; w++) {
            set(level, x + nx * t0 + px * w, y + 1, z + nz * t0 + pz * w, AIR);
            set(level, x + nx * t0 + px * w, y, z + nz * t0 + pz * w, FLOOR);
        }
        for (int d = t0 + 1; d <= t1; d++) {
            for (int w = -3; w <= 3; w++) {
                int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
                // The outer columns (|w| == 3) are railings. Every 6th step has a gold post with
                // fire above it.
                if (Math.abs(w) == 3) {
                    set(level, bx, y, bz, WALL_SMOOTH);
                    set(level, bx, y - 1, bz, GOLD);
                    set(level, bx, y + 1, bz, Math.floorMod(d, 6) == 0 ? GOLD : RAIL);
                    if (Math.floorMod(d, 6) == 0) set(level, bx, y + 2, bz, FIRE);
                } else {
                    set(level, bx, y, bz, Math.abs(w) == 2 ? FLOOR_DARK : FLOOR);
                    for (int o = 1; o <= 4; o++) set(level, bx, y + o, bz, AIR);
                    if (hash(bx, bz, salt) < 0.05f) litter(level, bx, y + 1, bz);
                }
                set(level, bx, y - 1, bz, WALL);
                // Each column gets 2 to 4 blocks of WALL underneath, varied per column.
                int depth = 2 + (int) (hash(bx, bz, salt + 1) * 3);
                for (int o = 2; o <= depth; o++) set(level, bx, y - o, bz, WALL);
            }
        }
    }

    /**
     * The wall post connects low on the two sides along the given axis. dx != 0 links east and
     * west, and dz != 0 links north and south.
     */
    private static BlockState rope(int dx, int dz) {
        WallSide low = WallSide.LOW, none = WallSide.NONE;
        return Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState()
                .setValue(WallBlock.UP, false)
                .setValue(WallBlock.EAST, dx != 0 ? low : none)
                .setValue(WallBlock.WEST, dx != 0 ? low : none)
                .setValue(WallBlock.NORTH, dz != 0 ? low : none)
                .setValue(WallBlock.SOUTH, dz != 0 ? low : none);
    }
    /**
     * Builds a 60 to 80 long nave centred on (x, z) along the ORIENT_X axis. It has column rows,
     * side galleries and a half-round apse at the far end.
     */
    private static int[] nave(ServerLevel level, int chunkI, int chunkJ, int x, int yb, int z) {
        boolean alongX = ORIENT_X; int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        int len = 60 + (int) (hash(chunkI, chunkJ, 501) * 21), hw = 12;
        int colH = 40 + (int) (hash(chunkI, chunkJ, 502) * 21);
        int x0 = x - dx * len / 2, z0 = z - dz * len / 2;
        for (int t = 0; t <= len; t++) {
            for (int w = -hw - 4; w <= hw + 4; w++) {
                int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                // Columns with |w| from 11 to 14 form the gallery at yb + 20. Anything further out
                // is skipped.
                boolean gallery = Math.abs(w) > hw - 2;
                if (gallery) {
                    if (Math.abs(w) > hw + 2 || hash(bx, bz, 507) < 0.2f) continue;
                    set(level, bx, yb + 20, bz, Math.abs(w) == hw + 2 ? WALL_SMOOTH : FLOOR);
                    set(level, bx, yb + 19, bz, Math.abs(w) == hw + 2 ? GOLD : WALL);
                    if (Math.abs(w) == hw + 2 && hash(bx, bz, 508) < 0.7f)
                        set(level, bx, yb + 21, bz, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
                    continue;
                }
                // The floor frays near its sides. At |w| = 8 a block is dropped with chance 0.09,
                // and at |w| = 10 with chance 0.8.
                float edge = Math.max(0, Math.abs(w) - (hw - 5)) / 3f;
                if (hash(bx, bz, 503) < edge * edge * 0.8f) continue;
                if (t < 3 && hash(bx, bz, 504) < 0.5f) continue;
                set(level, bx, yb, bz, (w == 0 || Math.floorMod(t, 8) == 0) ? FLOOR_DARK : FLOOR);
                for (int o = 1; o <= 3 + (int) (hash(bx, bz, 505) * 3); o++) set(level, bx, yb - o, bz, WALL);
                if (hash(bx, bz, 506) < 0.03f) litter(level, bx, yb + 1, bz);
            }
            // Column pairs stand at t = 4, 12, 20 and so on, hw - 2 to each side of the axis.
            if (Math.floorMod(t, 8) == 4 && t < len - 2) {
                for (int side = -1; side <= 1; side += 2) {
                    int cxx = x0 + dx * t + px * side * (hw - 2), czz = z0 + dz * t + pz * side * (hw - 2);
                    int top = yb + colH - (hash(cxx, czz, 509) < 0.3f ? (int) (hash(cxx, czz, 510) * 15) : 0);
                    for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) for (int y = yb - 6; y <= top; y++)
                        set(level, cxx + a, y, czz + b, (y == yb + 2 || y == top - 1) ? GOLD
                                : (a == 0 && b == 0 ? WALL : WALL_SMOOTH));
                    for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++)
                        set(level, cxx + a, top + 1, czz + b,
                                Math.max(Math.abs(a), Math.abs(b)) == 2 ? GOLD : WALL_SMOOTH);
                    if (t + 8 < len && hash(cxx, czz, 511) < 0.6f) {
                        for (int s = 0; s <= 8; s++) {
                            // The arch to the next column rises 2 per step to +8 at s = 4, then
                            // falls back. t + 8 < len keeps its far end inside the nave.
                            int ay = yb + 28 + (s <= 4 ? s * 2 : (8 - s) * 2), ax = cxx + dx * s, az = czz + dz * s;
                            for (int k = -1; k <= 1; k++) {
                                set(level, ax + px * k, ay, az + pz * k, k == 0 ? WALL_SMOOTH : GOLD);
                                set(level, ax + px * k, ay + 1, az + pz * k, WALL_SMOOTH);
                            }
                        }
                    }
                    // The transverse arch is built once per pair (side == 1), every 32 steps. It
                    // is colH - 14 high at the sides and colH - 4 at the centre.
                    if (side == 1 && Math.floorMod(t, 32) == 4 && hash(cxx, czz, 512) < 0.7f) {
                        for (int s = -hw + 2; s <= hw - 2; s++) {
                            int ay = yb + colH - 14 + Math.round(10f * (1f - (float) Math.abs(s) / (hw - 2))),
                                    ax = x0 + dx * t + px * s, az = z0 + dz * t + pz * s;
                            for (int k = 0; k < 2; k++) {
                                set(level, ax + dx * k, ay, az + dz * k, WALL_SMOOTH);
                                set(level, ax + dx * k, ay + 1, az + dz * k, k == 0 ? GOLD : WALL_SMOOTH);
                            }
                        }
                    }
                }
            }
        }
        int ex = x0 + dx * len, ez = z0 + dz * len;
        // The apse is a half circle of radius hw around the end point, sampled every 2 degrees.
        for (int a = 0; a <= 180; a += 2) {
            double r = Math.toRadians(a);
            int ox = ex + (int) Math.round(Math.cos(r) * hw * px + Math.sin(r) * hw * dx),
                oz = ez + (int) Math.round(Math.cos(r) * hw * pz + Math.sin(r) * hw * dz);
            int top = yb + colH / 2 - (hash(ox, oz, 513) < 0.4f ? (int) (hash(ox, oz, 514) * 10) : 0);
            // Windows fill the 10 to 20 degree part of every 30 degrees.
            boolean win = (a % 30) >= 10 && (a % 30) <= 20;
            for (int y = yb - 4; y <= top; y++) {
                boolean hole = win && y >= yb + 4 && y <= yb + 14;
                set(level, ox, y, oz, hole ? AIR : (y == yb + 3 || y == yb + 15 ? GOLD : WALL_LIT));
            }
        }
        return new int[]{Math.min(x0, ex) - hw - 4, yb - 8, Math.min(z0, ez) - hw - 4,
                Math.max(x0, ex) + hw + 4, yb + colH, Math.max(z0, ez) + hw + 4};
    }
    /**
     * A round window two blocks thick, standing vertically in the plane of (px, pz) and up. Its
     * centre is R + 6 above y, and it sits on a tapering base.
     */
    private static int[] rosette(ServerLevel level, int chunkI, int chunkJ, int x, int y, int z) {
        boolean alongX = hash(chunkI, chunkJ, 520) < 0.5f;
        int R = 14 + (int) (hash(chunkI, chunkJ, 521) * 5), px = alongX ? 1 : 0, pz = alongX ? 0 : 1;
        int nx = pz, nz = px, cy = y + R + 6;
        for (int a = -R - 8; a <= R + 8; a++) for (int b = -R - 6; b <= R + 8; b++) {
            float d = (float) Math.sqrt(a * a + b * b);
            double ang = Math.atan2(b, a);
            // sin(6 * angle) is near zero at 12 angles, giving 12 spokes. The petals use a
            // quarter-phase shift, which puts them halfway between the spokes.
            boolean spoke = d > R / 4f && d < R - 2 && Math.abs(Math.sin(ang * 6)) < 0.12;
            // The petals show only where the truncated distance is a multiple of 3.
            boolean petal = d > R / 4f + 2 && d < R - 3 && Math.abs(Math.sin(ang * 6 + Math.PI / 2)) < 0.10
                    && Math.floorMod((int) d, 3) == 0;
            BlockState s;
            // From the outside in: gold rim, smooth band, then a square frame that thins outward.
            if (d >= R - 1.5f && d <= R + 0.5f) s = GOLD;
            else if (d > R + 0.5f && d <= R + 3.5f) s = WALL_SMOOTH;
            else if (d > R + 3.5f) {
                float e = Math.max(Math.abs(a), Math.abs(b)) - (R + 3.5f);
                // The frame is left open below b = -R - 2 so the bottom meets the base.
                if (b < -R - 2 || hash(x + a, cy + b, 522) < e / 6f) continue;
                s = (a + b) % 7 == 0 ? WALL : WALL_LIT;
            } else if (d < 1.5f) s = GOLD;
            else if (Math.abs(d - R / 4f) < 1) s = GOLD;
            else if (spoke || petal) s = spoke ? GOLD : WALL_SMOOTH;
            else continue;
            for (int k = 0; k < 2; k++) set(level, x + px * a + nx * k, cy + b, z + pz * a + nz * k, s);
        }
        // 14 layers run downward from y + 5. Each widens by one every 3 layers (half-width 4 to 8)
        // and drops more blocks the lower it is. The top layer is gold.
        for (int o = 0; o < 14; o++) {
            int hw = 4 + o / 3;
            for (int a = -hw; a <= hw; a++) {
                if (hash(x + a, y - o, 523) < o / 18f) continue;
                for (int k = -1; k <= 2; k++)
                    set(level, x + px * a + nx * k, y + 5 - o, z + pz * a + nz * k, o == 0 ? GOLD : WALL);
            }
        }
        return new int[]{x - R - 8, y - 10, z - R - 8, x + R + 8, cy + R + 8, z + R + 8};
    }
}
