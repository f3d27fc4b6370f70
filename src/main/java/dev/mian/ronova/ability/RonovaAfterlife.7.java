package dev.mian.ronova.ability;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class RonovaAfterlife {
    private static final BlockState FLOOR       = Blocks.STONE_BRICKS.defaultBlockState();

    private static final BlockState FLOOR_DARK  = Blocks.POLISHED_DEEPSLATE.defaultBlockState();

    private static final BlockState WALL        = Blocks.POLISHED_DEEPSLATE.defaultBlockState();

    private static final BlockState WALL_LIT    = Blocks.TUFF_BRICKS.defaultBlockState();

    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();

    private static final BlockState GOLD        = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();

    private static final BlockState RAIL        = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();

    private static final BlockState HEAP        = Blocks.RED_POPLAR_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);

    private static final BlockState AIR         = Blocks.AIR.defaultBlockState();

    private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();

    private static final BlockState SLAB_BOTTOM = Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState();

    private static final BlockState GLOW = FLAME;

    private static final BlockState FIRE = FLAME;

    /** One step of the route: position and direction along the centre-line. */
    private record Step(int x, int z, int y, int dx, int dz, int stair) {}

    /**
     * Builds the decoration of the given kind at one step of the route.
     */
    private static void eventAt(ServerLevel l, Step s, int kind, int ii, int j, int salt) {
        // A quarter turn of the direction: (1,0) gives (0,1).
        int px = -s.dz, pz = s.dx; // perpendicular to the centre-line
        int dx = s.dx, dz = s.dz;
        int x = s.x, y = s.y, z = s.z;
        switch (kind) {
            case 0 -> { // arch of two columns with gold bands and a lamp above the crown
                for (int side = -1; side <= 1; side += 2) {
                    for (int o = 1; o <= 8; o++) {
                        set(l, x + px * side * 4, y + o, z + pz * side * 4,
                                (o == 8 || o == 2) ? GOLD : WALL_SMOOTH);
                        set(l, x + px * side * 4 + dx, y + o, z + pz * side * 4 + dz, WALL_SMOOTH);
                    }
                }
                for (int w = -4; w <= 4; w++) {
                    // Three steps up to the crown: y+9 over the columns at |w|=4, y+10 for |w|
                    // 2..3, y+11 at the crown. The lamp at y+12 sits just above it.
                    int ay = y + 9 + (Math.abs(w) <= 1 ? 2 : (Math.abs(w) <= 3 ? 1 : 0));
                    for (int k = 0; k < 2; k++) {
                        set(l, x + px * w + dx * k, ay, z + pz * w + dz * k,
                                k == 0 && Math.abs(w) <= 1 ? GOLD : WALL_SMOOTH);
                    }
                }
                set(l, x, y + 12, z, GLOW);
                return;
            }
            case 1 -> { // open basin flanked by railed walks
                for (int t = -3; t <= 3; t++) for (int w = -7; w <= 7; w++) {
                    int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                    // The outer edge at |w|=7, plus the end rows (|t|=3) of the walks at |w| 5..6.
                    boolean rim = Math.abs(w) == 7 || (Math.abs(t) == 3 && Math.abs(w) > 4);
                    // The basin interior with |w|<4 is left untouched; only its inner edge is
                    // cleared and floored.
                    if (Math.abs(w) <= 4) {
                        if (Math.abs(w) == 4) { // inner edge
                            set(l, bx, y + 1, bz, AIR);
                            set(l, bx, y, bz, FLOOR_DARK);
                        }
                    } else { // outer walk
                        set(l, bx, y, bz, rim ? WALL_SMOOTH : FLOOR);
                        set(l, bx, y - 1, bz, rim ? GOLD : WALL);
                        set(l, bx, y - 2, bz, WALL);
                        if (rim && hash(bx, bz, salt) > 0.15f)
                            set(l, bx, y + 1, bz, Math.floorMod(t + w, 4) == 0 ? GOLD : RAIL);
                    }
                }
                for (int side = -1; side <= 1; side += 2) { // braziers at the rim corners
                    set(l, x + px * side * 7 + dx * 3, y + 1, z + pz * side * 7 + dz * 3, GOLD);
                    set(l, x + px * side * 7 + dx * 3, y + 2, z + pz * side * 7 + dz * 3, FIRE);
                    set(l, x + px * side * 7 - dx * 3, y + 1, z + pz * side * 7 - dz * 3, GOLD);
                    set(l, x + px * side * 7 - dx * 3, y + 2, z + pz * side * 7 - dz * 3, FIRE);
                    set(l, x + px * side * 6, y + 1, z + pz * side * 6, SLAB_BOTTOM);
                    set(l, x + px * side * 6 + dx, y + 1, z + pz * side * 6 + dz, SLAB_BOTTOM);
                }
                // leaf patch on one walk
                leafPatch(l, x + px * 5 - dx * 2, y + 1, z + pz * 5 - dz * 2, 2, salt + 1);
                return;
            }
            case 2 -> { // pillars on both sides, tops sometimes broken off
                for (int side = -1; side <= 1; side += 2) {
                    int sx = x + px * side * 5, sz = z + pz * side * 5;
                    set(l, sx, y, sz, WALL_SMOOTH); set(l, sx, y - 1, sz, WALL); set(l, sx, y + 1, sz, GOLD);
                    for (int o = 2; o <= 6; o++) set(l, sx, y + o, sz, WALL_SMOOTH);
                    set(l, sx + px * side, y + 5, sz + pz * side, WALL_SMOOTH); // crossbar
                    set(l, sx - px * side, y + 5, sz - pz * side, WALL_SMOOTH);
                    set(l, sx, y + 7, sz, GOLD);
                    if (hash(sx, sz, salt + 2) < 0.4f) { set(l, sx, y + 7, sz, AIR); set(l, sx, y + 6, sz, AIR); }
                }
                return;
            }
            case 3 -> { // rows of columns; tall ones carry fire or leaves
                for (int t = -8; t <= 8; t += 4) for (int side = -1; side <= 1; side += 2) {
                    int cx = x + dx * t + px * side * 5, cz = z + dz * t + pz * side * 5;
                    // For hash in [0,1), h runs from 5 to 9; only 8 and 9 carry a topper.
                    int h = 5 + (int) (hash(cx, cz, salt + 3) * 5); // broken shafts
                    set(l, cx, y, cz, WALL_SMOOTH); set(l, cx, y - 1, cz, WALL);
                    for (int o = 1; o <= h; o++) set(l, cx, y + o, cz, o == h ? GOLD : WALL_SMOOTH);
                    if (h >= 8) set(l, cx, y + h + 1, cz, hash(cx, cz, salt + 4) < 0.5f ? FIRE : HEAP);
                }
                return;
            }
            case 4 -> { // causeway to a tower on one side
                // Keyed on the cell indices, not on the position, so the side depends only on ii,
                // j and salt.
                int side = hash(ii, j, salt + 5) < 0.5f ? 1 : -1;
                int tx = x + px * side * 9, tz = z + pz * side * 9;
                for (int o = 0; o < 4; o++) { // causeway
                    int bx = x + px * side * (5 + o), bz = z + pz * side * (5 + o);
                    set(l, bx, y, bz, FLOOR); set(l, bx, y - 1, bz, WALL); set(l, bx, y + 1, bz, AIR);
                    set(l, bx + dx, y, bz + dz, WALL_SMOOTH); set(l, bx - dx, y, bz - dz, WALL_SMOOTH);
                }
                tower(l, tx - 2, tz - 2, y, 5, 14 + (int) (hash(ii, j, salt + 6) * 10), false);
                // Carved after tower() so the tower walls do not fill the doorway at offsets 7 and
                // 9 again.
                for (int o = 1; o <= 3; o++) { set(l, tx - px * side * 2, y + o, tz - pz * side * 2, AIR);
                    set(l, tx, y + o, tz, AIR); }
                set(l, tx, y, tz, FLOOR);
                return;
            }
            case 5 -> { // stair down to a sunken platform on one side
                int side = hash(ii, j, salt + 7) < 0.5f ? 1 : -1;
                BlockState stDown = STAIR_BLOCK.setValue(StairBlock.FACING, dir(-px * side, -pz * side))
                        .setValue(StairBlock.HALF, Half.BOTTOM);
                for (int w = -1; w <= 1; w++) set(l, x + px * side * 4 + dx * w,
                        y + 1, z + pz * side * 4 + dz * w, AIR);
                // straight stair from the lip down to the platform
                for (int o = 1; o <= 6; o++) {
                    for (int w = -1; w <= 1; w++) {
                        int bx = x + px * side * (4 + o) + dx * w;
                        int bz = z + pz * side * (4 + o) + dz * w;
                        set(l, bx, y - o, bz, stDown);
                        set(l, bx, y - o - 1, bz, WALL);
                        // Clears three blocks above each step so the stair stays walkable.
                        for (int k = 1; k <= 3; k++) set(l, bx, y - o + k, bz, AIR); // 3-air headroom
                    }
                }
                int fx = x + px * side * 13, fz = z + pz * side * 13;
                for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
                    int m = Math.max(Math.abs(a), Math.abs(b));
                    set(l, fx + a, y - 6, fz + b, m == 2 ? WALL_SMOOTH : FLOOR);
                    set(l, fx + a, y - 7, fz + b, m == 2 ? GOLD : WALL);
                    set(l, fx + a, y - 8, fz + b, WALL);
                    // The projection of (a,b) onto the outward direction is -2 only on the edge
                    // facing the stair, so that edge gets no rail and the stair's last step at
                    // offset 10 meets the platform edge at offset 11.
                    if (m == 2 && (a * px * side + b * pz * side) != -2 && hash(fx + a, fz + b, salt + 8) > 0.2f)
                        set(l, fx + a, y - 5, fz + b, RAIL);
                }
                set(l, fx, y - 5, fz, GOLD); set(l, fx, y - 4, fz, FIRE);
                leafPatch(l, fx + 1, y - 5, fz - 1, 1, salt + 9);
                return;
            }
            default -> { // stepped roof ribs across the hall, some missing
                for (int t = -6; t <= 6; t += 3) {
                    // About 30% of ribs skip, keyed on ii+t so each row's ribs differ.
                    if (hash(ii + t, j, salt + 10) < 0.3f) continue;
                    for (int w = -4; w <= 4; w++) {
                        // (4-|w|)*2/2 is just 4-|w|, plus a crown bonus. Heights above y: w=0
                        // gives 12, ±1 gives 11, ±2 gives 9, ±3 gives 7, ±4 gives 6.
                        int ay = y + 6 + ((4 - Math.abs(w)) * 2 / 2) + (Math.abs(w) <= 1 ? 2 : (Math.abs(w) <= 2 ? 1 : 0));
                        int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                        set(l, bx, ay, bz, Math.abs(w) == 4 ? GOLD : WALL_SMOOTH);
                        // The end posts fill y+1..ay-1 under the rib ends.
                        if (Math.abs(w) == 4) for (int o = 1; o < ay - y; o++) set(l, bx, y + o, bz, WALL_SMOOTH);
                    }
                }
            }
        }
    }

    /** Side walkway with railed edges whose far end breaks away. */
    private static void branch(ServerLevel l, int x, int z, int y, int nx, int nz, int px, int pz, int len, int salt) {
        // Opens the hall edge at offset 4; the walkway itself starts at offset 5.
        for (int w = -2; w <= 2; w++) { // access opening from the main hall
            set(l, x + nx * 4 + px * w, y + 1, z + nz * 4 + pz * w, AIR);
            set(l, x + nx * 4 + px * w, y, z + nz * 4 + pz * w, FLOOR);
        }
        for (int d = 5; d < 5 + len; d++) {
            // The number of rows still to come after d, so the final row has left 0. Holes start
            // in the last five rows: left 4 gives hole 0.2, left 0 gives hole 1.0, a skip
            // threshold of 1.3.
            int left = 5 + len - 1 - d;
            float hole = left < 5 ? (5 - left) / 5.0f : 0f;
            for (int w = -3; w <= 3; w++) {
                int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
                if (hash(bx, bz, salt) < hole * hole * 1.3f) continue;
                if (Math.abs(w) == 3) { // balustrade edge with gold posts
                    set(l, bx, y, bz, WALL_SMOOTH);
                    set(l, bx, y - 1, bz, GOLD);
                    // Rails stop in the last three rows, where left is 2 or less.
                    if (left > 2 && hash(bx, bz, salt + 1) > 0.1f)
                        set(l, bx, y + 1, bz, Math.floorMod(d, 5) == 0 ? GOLD : RAIL);
                } else {
                    set(l, bx, y, bz, Math.abs(w) == 2 ? FLOOR_DARK : FLOOR);
                    for (int o = 1; o <= 3; o++) set(l, bx, y + o, bz, AIR);
                    if (hash(bx, bz, salt + 2) < 0.08f) litter(l, bx, y + 1, bz);
                }
                set(l, bx, y - 1, bz, WALL);
                // The foundation is 2..5 deep on solid rows and shrinks to 2 as hole reaches 1.
                int depth = 2 + (int) (hash(bx, bz, salt + 3) * 4 * (1 - hole));
                for (int o = 2; o <= depth; o++) set(l, bx, y - o, bz, WALL);
            }
        }
    }

    /**
     * Debris: floating shards, hollow stumps, wall corners and stair fragments
     * scattered over the cell.
     */
    private static void fragments(ServerLevel l, int ii, int j, int cx, int cz) {
        final int SPREAD = 112, MARGIN = 8;
        int n = 5 + (int) (hash(ii, j, 400) * 5);
        for (int k = 0; k < n; k++) {
            // Offsets cx+8 up to cx+119 for hash in [0,1).
            int x = cx + MARGIN + (int) (hash(ii, j, 401 + k) * SPREAD);
            int z = cz + MARGIN + (int) (hash(ii, j, 411 + k) * SPREAD);
            // Heights y 36 to 265 for hash in [0,1).
            int y = 36 + (int) (hash(ii, j, 421 + k) * 230);
            // Split: shard 30%, stump 25%, wall corner 25%, stair 20%.
            float kind = hash(ii, j, 431 + k);
            // Each fragment gets its own block of ten salts; the builders below use at most
            // salt+6, so fragments never share a hash stream. With n at most 9, the position salts
            // 401..409, 411..419 and 421..429 never overlap either.
            int salt = 440 + k * 10;
            if (kind < 0.30f) shard(l, x, y, z, 6 + (int) (hash(ii, j, salt) * 9), salt);
            else if (kind < 0.55f) stump(l, x, y, z, 7 + 2 * (int) (hash(ii, j, salt) * 3), 14 + (int) (hash(ii, j, salt + 1) * 28), salt);
            else if (kind < 0.80f) wallCorner(l, x, y, z, 12 + (int) (hash(ii, j, salt) * 17), 12 + (int) (hash(ii, j, salt + 1) * 17),
                    16 + (int) (hash(ii, j, salt + 2) * 26), salt);
            else {
                // Picks one of the four axis directions: (±1,0) or (0,±1).
                int dx = hash(ii, j, salt) < 0.5f ? 1 : 0, dz = 1 - dx;
                if (hash(ii, j, salt + 1) < 0.5f) { dx = -dx; dz = -dz; }
                stairShard(l, x, y, z, dx, dz, 8 + (int) (hash(ii, j, salt + 2) * 14), salt);
            }
        }
    }

    /** Floating shard: roughly circular slab with a flat walkable top and a railed edge. */
    private static void shard(ServerLevel l, int x, int y, int z, int r, int salt) {
        for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
            // Normalised distance plus up to ±0.25 of noise gives a ragged outline. Depth grows
            // toward the centre, so the underside hangs like a cone.
            float d = (float) Math.sqrt(a * a + b * b) / r + (hash(x + a, z + b, salt) - 0.5f) * 0.5f;
            if (d > 1f) continue;
            int bx = x + a, bz = z + b;
            boolean edge = d > 0.78f;
            set(l, bx, y, bz, edge ? WALL_SMOOTH : (a != 0 && b != 0 ? FLOOR : FLOOR_DARK));
            int depth = 1 + Math.round((1 - d) * r * 0.8f) + (int) (hash(bx, bz, salt + 1) * 2);
            for (int o = 1; o <= depth; o++) set(l, bx, y - o, bz, o == 1 && edge ? GOLD : WALL);
            if (edge && hash(bx, bz, salt + 2) < 0.4f)
                set(l, bx, y + 1, bz, hash(bx, bz, salt + 3) < 0.25f ? GOLD : RAIL);
        }
        leafPatch(l, x + (int) (hash(x, z, salt + 4) * 3) - 1, y + 1, z, 2, salt + 5);
        if (hash(x, z, salt + 6) < 0.4f) {
            set(l, x, y + 1, z, WALL_SMOOTH); set(l, x, y + 2, z, GOLD); set(l, x, y + 3, z, FIRE);
        }
    }

    /** Stump: hollow square shaft with weathered ends, slit windows and tuff banding on the faces. */
    private static void stump(ServerLevel l, int x0, int y0, int z0, int w, int h, int salt) {
        final int W = w, H = h;
        // W is always odd (7, 9 or 11), so c is the exact middle and the shaft spans x0-c..x0+c.
        int c = W / 2;
        for (int a = 0; a < W; a++) for (int b = 0; b < W; b++) {
            boolean shell = a == 0 || b == 0 || a == W - 1 || b == W - 1;
            int bx = x0 + a - c, bz = z0 + b - c;
            // Bottom cuts of 0..4 and top cuts of 0..5 per column give ragged ends. The inner
            // floor follows the bottom cut.
            int cutB = (int) (hash(bx, bz, salt) * 5), cutT = (int) (hash(bx, bz, salt + 1) * 6); // weathered ends
            if (!shell) { set(l, bx, y0 + cutB, bz, FLOOR); continue; }
            boolean corner = (a == 0 || a == W - 1) && (b == 0 || b == W - 1);
            int along = a == 0 || a == W - 1 ? b : a;
            for (int y = y0 + cutB; y <= y0 + H - cutT; y++) {
                int rel = y - y0;
                // Slits sit at the middle of each face, rel 3..H-5. Every sixth rel stays solid as
                // a bar.
                boolean slit = !corner && along == c && rel >= 3 && rel <= H - 5 && Math.floorMod(rel, 6) != 0;
                set(l, bx, y, bz, slit ? AIR : corner ? WALL_SMOOTH
                        : (rel == 2 ? GOLD : ((rel + along) % 7 == 0 ? WALL_LIT : WALL)));
            }
        }
    }

    /**
     * Fallen corner: an L-shaped wall segment — two legs at right angles, two blocks
     * thick, with a framed window in each leg and a broken floor patch inside the corner.
     */
    private static void wallCorner(ServerLevel l, int x0, int y0, int z0, int la, int lb, int h, int salt) {
        final int A = la, B = lb, H = h;
        for (int leg = 0; leg < 2; leg++) {
            int len = leg == 0 ? A : B;
            int dx = leg == 0 ? 1 : 0, dz = 1 - dx;
            for (int t = 0; t < len; t++) {
                int x = x0 + dx * t, z = z0 + dz * t;
                float e = t / (float) len;
                // tapering top with a ragged break
                int top = y0 + H - Math.round(e * H * 0.5f * (0.5f + hash(x, z, salt)))
                        - (hash(x, z, salt + 1) < 0.4f ? 1 + (int) (hash(x, z, salt + 2) * 4) : 0);
                // The foundation sinks up to 6 extra blocks near the corner and none at the far
                // end.
                int bottom = y0 - 2 - (int) (hash(x, z, salt + 3) * 6 * (1 - e)); // sinking foundation
                boolean winCol = t >= 3 && t <= 5;
                for (int y = bottom; y <= top; y++) {
                    int rel = y - y0;
                    // The window is three wide (t 3..5) over rel 3..10; rel 10 is open only at
                    // t=4, giving a pointed head.
                    boolean win = winCol && rel >= 3 && rel <= 10 && (rel != 10 || t == 4);
                    boolean frame = !win && t >= 2 && t <= 6 && (rel == 2 || rel == 11 || ((t == 2 || t == 6) && rel > 2 && rel < 11));
                    for (int d = 0; d < 2; d++) { // two blocks thick
                        // The thickness runs along the other leg's axis, so both legs thicken
                        // toward the inside of the L, where the floor patch lies.
                        int bx = x + dz * d, bz = z + dx * d;
                        set(l, bx, y, bz, win ? AIR
                                : (d == 0 && frame ? GOLD
                                : (!frame && t != 0 ? ((rel + t) % 7 == 0 ? WALL : WALL_LIT)
                                : WALL_SMOOTH)));
                    }
                }
            }
        }
        // broken floor patch inside the corner
        for (int a = 2; a < 7; a++) for (int b = 2; b < 7; b++)
            if (hash(x0 + a, z0 + b, salt + 4) < (a + b - 4) / 10f) continue;
            else { set(l, x0 + a, y0, z0 + b, FLOOR); set(l, x0 + a, y0 - 1, z0 + b, WALL); }
        leafPatch(l, x0 + 4, y0 + 1, z0 + 4, 2, salt + 5);
    }

    /** Ruined stair shard: `rise` blocks facing (dx,dz); surface-flat front and back. */
    private static void stairShard(ServerLevel l, int x, int y, int z, int dx, int dz, int rise, int salt) {
        int px = -dz, pz = dx;
        BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, dir(dx, dz)).setValue(StairBlock.HALF, Half.BOTTOM);
        for (int t = -3; t < rise + 3; t++) {
            // Clamped so three flat rows sit at y before the stair and three at y+rise after it.
            int yy = y + Math.min(Math.max(t, 0), rise);
            boolean flat = t < 0 || t >= rise;
            // Flat rows hole out toward both ends. t=-3 gives hole 0.75 and a threshold of about
            // 0.79; t=-1 gives 0.25 and about 0.09.
            float hole = t < 0 ? (-t) / 4f : (t >= rise ? (t - rise + 1) / 4f : 0f);
            for (int w = -3; w <= 3; w++) {
                int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                if (hash(bx, bz, salt) < hole * hole * 1.4f) continue;
                if (Math.abs(w) == 3) { // ragged side shell
                    set(l, bx, yy, bz, WALL_SMOOTH);
                    set(l, bx, yy - 1, bz, GOLD);
                    if (hash(bx, bz, salt + 1) < 0.6f) set(l, bx, yy + 1, bz, RAIL);
                } else {
                    set(l, bx, yy, bz, flat ? FLOOR : st);
                    set(l, bx, yy - 1, bz, WALL);
                }
                int depth = 2 + (int) (hash(bx, bz, salt + 2) * 3);
                for (int o = 2; o <= depth; o++) set(l, bx, yy - o, bz, WALL);
            }
        }
    }

    /** Railed square landing, open towards the incoming and outgoing directions. */
    private static void cornerSquare(ServerLevel l, int cx, int cz, int y, int inDx, int inDz, int outDx, int outDz) {
        for (int a = -4; a <= 4; a++) for (int b = -4; b <= 4; b++) {
            int m = Math.max(Math.abs(a), Math.abs(b));
            int x = cx + a, z = cz + b;
            boolean corner = Math.abs(a) == 4 && Math.abs(b) == 4;
            // Opens the whole edge facing back along the incoming direction and the whole edge
            // toward the outgoing one; corners stay railed. Example: in (1,0), out (0,1) opens the
            // a=-4 and b=4 edges.
            boolean open = !corner && m == 4 && (
                    (a == -4 * inDx && b == -4 * inDz)
                    || (a == 4 * outDx && b == 4 * outDz)
                    || (inDx != 0 ? a == -4 * inDx : b == -4 * inDz)
                    || (outDx != 0 ? a == 4 * outDx : b == 4 * outDz));
            if (m == 4 && !open) {
                set(l, x, y, z, WALL_SMOOTH);
                set(l, x, y - 1, z, GOLD);
                set(l, x, y - 2, z, WALL);
                set(l, x, y + 1, z, Math.floorMod(a + b, 4) == 0 ? GOLD : RAIL);
            } else {
                set(l, x, y, z, (m == 3 || (a == 0 && b == 0)) ? FLOOR_DARK : FLOOR);
                set(l, x, y - 1, z, WALL);
                set(l, x, y - 2, z, WALL);
                set(l, x, y - 3, z, WALL);
                // Five blocks of headroom over the walkable part.
                for (int o = 1; o <= 5; o++) set(l, x, y + o, z, AIR);
            }
        }
        // a 3x3 pillar under the landing
        for (int d = 4; d <= 12; d++)
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                set(l, cx + a, y - d, cz + b, WALL);
        set(l, cx, y + 1, cz, FIRE);
    }

}
