package dev.mian.ronova.ability;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

public final class RonovaAfterlife {

    private record Step(int x, int z, int y, int dx, int dz, int stair) {}
    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA, int c1, int c2, boolean corridor, boolean broken) {}

    /** Altar candidates: plain, non-exit cells picked by hash. */
    public static boolean isAltar(int ii, int j) {
        int k = kind(ii, j);
        return !isExit(ii, j) && k == 0 && hash(ii, j, 777) < 0.11f;
    }

    /** Altar cells within r grid steps of (x, z), over all four offset grids. */
    public static List<int[]> altarsNear(double x, double z, int r) {
        List<int[]> out = new ArrayList<>();
        for (int k = 0; k < OX.length; k++) {
            // This is the nearest column on grid k. For example, x = 200 on grid 1 gives
            // round((200 - 64) / 128) = round(1.06) = 1. Each grid then scans (2r + 1)² cells.
            int g0 = (int) Math.round((x - OX[k]) / 128.0);
            int j0 = (int) Math.round((z - OZ[k]) / 128.0);
            for (int g = g0 - r; g <= g0 + r; g++)
                for (int j = j0 - r; j <= j0 + r; j++) {
                    // Cell ids carry the grid index as k · 1_048_576 (2^20) added to the column,
                    // so grid 1, column 3 becomes 1_048_579. Ids of different grids stay apart
                    // while |g| is below 524_288.
                    if (isAltar(g + k * 1_048_576, j)) out.add(new int[]{g + k * 1_048_576, j});
                }
        }
        return out;
    }

    /** Whether the altar's basin still holds its waterlogged quartz slab. */
    public static boolean altarAlive(BlockGetter l, int ii, int j) {
        // This probes the basin cell one east of the centre at h + 1. The centre itself holds
        // chiseled quartz, so only the ring cells of the 3x3 basin carry waterlogged slabs.
        // Removing or draining this one slab marks the altar dead.
        BlockState s = l.getBlockState(new BlockPos(cx(ii, j) + 1, height(ii, j) + 1, cz(ii, j)));
        return s.is(Blocks.SMOOTH_QUARTZ_SLAB) && s.getValue(SlabBlock.WATERLOGGED);
    }
    public static Vec3 altarTop(int ii, int j) {
        // 3.9 sits 0.4 above the bottom slab at h + 3 that caps the centre column, inside the air
        // cleared from h + 4 up.
        return new Vec3(cx(ii, j) + 0.5, height(ii, j) + 3.9, cz(ii, j) + 0.5);
    }

    // === THE STRUCTURE ===

    private static void altar(ServerLevel l, int cx, int cz, int h) {
        BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        BlockState pillar = Blocks.QUARTZ_PILLAR.defaultBlockState();
        BlockState qslab = Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
        BlockState qstair = Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState();
        BlockState moss = Blocks.MOSS_BLOCK.defaultBlockState();
        BlockState azalea = Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true);

        // Clear airspace
        for (int x = -7; x <= 7; x++)
            for (int z = -7; z <= 7; z++)
                if (x * x + z * z <= 56)
                    for (int y = h + 1; y <= h + 11; y++) set(l, cx + x, y, cz + z, AIR);

        // Mossed floor, carpet and flowers near the edge
        for (int x = -7; x <= 7; x++)
            for (int z = -7; z <= 7; z++) {
                double r = Math.sqrt(x * x + z * z);
                // The floor edge radius is 6.6 plus up to 0.8 by hash. The cleared disc (x² + z²
                // <= 56, radius about 7.48) stays wider while the hash is below 1.
                if (r > 6.6 + hash(cx + x, cz + z, 780) * 0.8) continue;
                set(l, cx + x, h, cz + z, moss);
                float f = hash(cx + x, cz + z, 781);
                if (r > 5.6 && f < 0.35f) set(l, cx + x, h + 1, cz + z, Blocks.MOSS_CARPET.defaultBlockState());
                else if (r > 5.6 && f < 0.5f) set(l, cx + x, h + 1, cz + z, f < 0.42f
                        ? Blocks.LILY_OF_THE_VALLEY.defaultBlockState()
                        : Blocks.ALLIUM.defaultBlockState());
            }
        // Stair rim
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > 5.3) continue;
                boolean rim = r > 4.4;
                boolean axis = (x == 0 && Math.abs(z) >= 4) || (z == 0 && Math.abs(x) >= 4);
                if (axis && rim) {
                    // Only (±5, 0) and (0, ±5) are both on an axis and on the rim. Their stairs
                    // face inward, so each climbs toward the centre.
                    Direction out = x > 0 ? Direction.EAST : x < 0 ? Direction.WEST
                            : z > 0 ? Direction.SOUTH : Direction.NORTH;
                    set(l, cx + x, h + 1, cz + z, qstair.setValue(StairBlock.FACING, out.getOpposite())
                            .setValue(StairBlock.HALF, Half.BOTTOM));
                } else set(l, cx + x, h + 1, cz + z, rim ? qslab : quartz);
                if (!rim && r > 2.3) {
                    float f = hash(cx + x, cz + z, 782);
                    BlockState deco = f < 0.4f ? Blocks.MOSS_CARPET.defaultBlockState() : null;
                    // Axis cells stay bare so the four stair approaches remain uncarpeted.
                    if (deco != null && x != 0 && z != 0) set(l, cx + x, h + 2, cz + z, deco);
                }
            }
        // Inner stepped dais
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > 2.5) continue;
                // Dais stairs at 1.6 < r <= 2.5 face outward and step down into the 3x3 basin
                // inside.
                if (r > 1.6) {
                    Direction in = Math.abs(x) >= Math.abs(z)
                            ? (x > 0 ? Direction.WEST : Direction.EAST)
                            : (z > 0 ? Direction.NORTH : Direction.SOUTH);
                    set(l, cx + x, h + 2, cz + z, qstair.setValue(StairBlock.FACING, in.getOpposite())
                            .setValue(StairBlock.HALF, Half.BOTTOM));
                } else {
                    set(l, cx + x, h + 1, cz + z, qslab.setValue(SlabBlock.WATERLOGGED, true));
                    set(l, cx + x, h, cz + z, quartz);
                    set(l, cx + x, h + 2, cz + z, (x == 0 && z == 0)
                            || hash(cx + x, cz + z, 791) >= 0.45f ? AIR : Blocks.LILY_PAD.defaultBlockState());
                }
            }
        set(l, cx, h + 1, cz, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        set(l, cx, h + 2, cz, pillar);
        set(l, cx, h + 3, cz, Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState());

        // Four blossom towers in the quadrants
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                int x = cx + sx * 3, z = cz + sz * 3;
                int top = h + 5 + (int) (hash(x, z, 783) * 2);
                for (int y = h + 2; y <= top; y++)
                    set(l, x, y, z, y == h + 2 ? Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState()
                            : pillar);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // Leaves cover the plus shape, always the outward corner, and the other
                        // corners by hash. The outward corner sits directly above the spore
                        // blossom at (x + sx, top, z + sz).
                        if (Math.abs(dx) + Math.abs(dz) < 2 || (dx == sx && dz == sz)
                                || hash(x + dx, z + dz, 786) < 0.5f)
                            set(l, x + dx, top + 1, z + dz, azalea);
                    }
                set(l, x, top + 2, z, azalea);
                set(l, x + sx, top, z + sz, Blocks.SPORE_BLOSSOM.defaultBlockState());
            }
        }
        // Head clearance
        for (int y = h + 4; y <= h + 8; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    set(l, cx + x, y, cz + z, AIR);
    }

    /**
     * Each full block maps to an array where entry 0 is its stair and entry 1 its slab, as
     * detailPass uses them. Blocks without an entry are never bevelled.
     */
    private static final Map<Block, Block[]> BEVEL = new HashMap<>();

    /**
     * These are the offsets of the four 128-block grids. Index k pairs with the k · 1_048_576 term
     * in cell ids.
     */
    static final int[] OX = {0, 64, 32, 96};
    static final int[] OZ = {0, 32, 96, 64};

    private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();

    /**
     * Persistent so these leaves, like the azalea above, do not decay without logs nearby.
     */
    private static final BlockState HEAP = Blocks.RED_POPLAR_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);
    private static final BlockState LITTER = Blocks.LEAF_LITTER.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    // Qualified: FLAME is declared further down the class
    private static final BlockState GLOW = RonovaAfterlife.FLAME;
    private static final BlockState FIRE = RonovaAfterlife.FLAME;

    private static void detailPass(ServerLevel l, LongArrayList list, int from, int to) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // The range [from, to) is clamped to the list size, so a slice running past the end is cut
        // short. Keys are packed BlockPos longs.
        for (int k = from; k < Math.min(to, list.size()); k++) {
            long key = list.getLong(k);
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            BlockState s = l.getBlockState(m.set(x, y, z));
            Block[] v = BEVEL.get(s.getBlock());
            if (v == null) continue;
            boolean up = open(l, q, x, y + 1, z);
            boolean down = open(l, q, x, y - 1, z);
            if (up == down) continue; // only blocks open exactly above or below
            Direction side = null; int n = 0;
            for (Direction d : Direction.Plane.HORIZONTAL)
                if (open(l, q, x + d.getStepX(), y, z + d.getStepZ())) { n++; side = d; }
            // Enclosed blocks (n == 0) and free-standing ones (n == 4) stay whole. The hash folds
            // y in so stacked blocks roll apart, and a roll below 0.15 spares the block too.
            if (n == 0 || n == 4 || hash(x + y * 7, z - y * 3, 900) < 0.15f) continue;
            // With one open side the stair's back faces away from it, so the step drops toward the
            // opening. Two or three open sides give a slab instead. Open above keeps the piece on
            // the lower half; open below flips it to the upper half.
            BlockState ns = n == 1
                    ? v[0].defaultBlockState().setValue(StairBlock.FACING, side.getOpposite())
                            .setValue(StairBlock.HALF, up ? Half.BOTTOM : Half.TOP)
                    : v[1].defaultBlockState().setValue(SlabBlock.TYPE, up ? SlabType.BOTTOM : SlabType.TOP);
            // Flag 2 updates clients without neighbour updates. Blocks are replaced as the loop
            // runs, so later entries read neighbours that are already bevelled.
            l.setBlock(m.set(x, y, z), ns, 2);
        }
    }

    /** Square platform with a patterned floor, rails left open on the open sides,
     *  lit corner posts and a few leaf patches. */
    private static void platform(ServerLevel l, int i, int j, int cx, int cz, int h,
            int p, boolean openW, boolean openE, boolean openN, boolean openS) {
        for (int x = -p; x <= p; x++)
            for (int z = -p; z <= p; z++) {
                int m = Math.max(Math.abs(x), Math.abs(z));
                boolean edge = m == p;
                boolean frame = m == p - 2 || (Math.abs(x) == Math.abs(z) && m < p - 2);
                boolean cross = (x == 0 || z == 0) && m > 2;
                boolean leaf = !edge && hash(cx + x, cz + z, 40) < 0.05f;
                BlockState top = edge ? WALL_SMOOTH : (frame || cross) ? FLOOR_DARK : FLOOR;
                set(l, cx + x, h, cz + z, top);
                if (leaf) litter(l, cx + x, h + 1, cz + z);
                set(l, cx + x, h - 1, cz + z, edge ? GOLD : WALL);
                // Fill below the floor tapers outward. For p = 10, the centre (m = 0) reaches 2 +
                // round(11 + hash · 3) blocks down, the edge (m = 10) only 2 + round(hash · 3).
                int depth = 2 + Math.round((p - m) * 1.1f + hash(cx + x, cz + z, 41) * 3);
                for (int y = 2; y <= depth; y++) set(l, cx + x, h - y, cz + z, WALL);
            }
        for (int k = -p; k <= p; k++) {
            // |k| <= 4 leaves a nine-wide opening, the same width as a wall doorway and as the
            // clear span between gate posts.
            boolean mid = Math.abs(k) <= 4; // opening on an open side
            if (!openN || !mid) rail(l, cx + k, h + 1, cz - p, k);
            if (!openS || !mid) rail(l, cx + k, h + 1, cz + p, k);
            // East and west runs skip |k| == p because the north and south runs already cover the
            // corners, which the corner posts then overwrite.
            if ((!openW || !mid) && Math.abs(k) < p) rail(l, cx - p, h + 1, cz + k, k);
            if ((!openE || !mid) && Math.abs(k) < p) rail(l, cx + p, h + 1, cz + k, k);
        }
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                set(l, cx + sx * p, h + 1, cz + sz * p, WALL_SMOOTH);
                set(l, cx + sx * p, h + 2, cz + sz * p, GOLD);
                set(l, cx + sx * p, h + 3, cz + sz * p, FIRE);
            }
        for (int n = 0; n < 3; n++) {
            int x = Math.round((hash(i, j, 44 + n) * 2 - 1) * (p - 4));
            int z = Math.round((hash(i, j, 50 + n) * 2 - 1) * (p - 4));
            // Patches landing inside the central 7x7 are dropped. Offsets stay within ±(p - 4) of
            // the centre.
            if (Math.abs(x) < 4 && Math.abs(z) < 4) continue;
            leafPatch(l, cx + x, h + 1, cz + z, 2 + (int) (hash(i, j, 56 + n) * 2), 57 + n);
        }
    }

    private static void rail(ServerLevel l, int x, int y, int z, int k) {
        set(l, x, y, z, Math.floorMod(k, 4) == 0 ? GOLD : RAIL);
    }

    private static void litter(ServerLevel l, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        // Litter goes only into air above a sturdy top face, so it never replaces a block or
        // floats.
        if (!bget(l, at).isAir() || !bget(l, at.below())
                .isFaceSturdy(l, at.below(), Direction.UP)) return;
        // The first horizontal direction is the fallback. The loop replaces it with the k-th
        // direction.
        Direction f = Direction.Plane.HORIZONTAL.iterator().next();
        int k = (int) (hash(x, z, 58) * 4);
        for (Direction d : Direction.Plane.HORIZONTAL) if (k-- == 0) f = d;
        bset(l, at, LITTER.setValue(LeafLitterBlock.FACING, f)
                .setValue(SegmentableBlock.AMOUNT, 1 + (int) (hash(x, z, 59) * 4)), 2);
    }

    /** A gate: two posts and a lintel spanning the approach corridor. */
    private static void gate(ServerLevel l, int x, int z, int dx, int dz, int h) {
        // (px, pz) is (dx, dz) turned 90°, the axis across the corridor.
        int px = -dz, pz = dx;
        for (int side = -1; side <= 1; side += 2)
            for (int a = 0; a < 2; a++) // fore and aft, kept OFF the centre line
                for (int b = 0; b < 2; b++) {
                    // Posts sit at lateral offsets ±5 and ±6 and two deep along the corridor,
                    // leaving the cells from -4 to 4 open.
                    int off = side * (5 + b);
                    int bx = x + dx * a + px * off, bz = z + dz * a + pz * off;
                    for (int y = h - 3; y <= h + 10; y++)
                        set(l, bx, y, bz, y == h + 1 || y == h + 8 ? GOLD : WALL_SMOOTH);
                }
        // The lintel is one row deep (a = 0 only) and overwrites the top two post layers on that
        // row.
        for (int w = -6; w <= 6; w++)
            for (int y = h + 9; y <= h + 11; y++)
                set(l, x + px * w, y, z + pz * w, y == h + 10 ? GOLD : WALL);
    }

    // === The Great Hall ===

    /** Four walls around the platform, doorways on the open axes, and two towers
     *  at opposite corners. */
    private static void hall(ServerLevel l, int i, int j, int cx, int cz, int h, int p, boolean openNS) {
        int w = p + 4;
        int top = h + 18 + Math.round(hash(i, j, 60) * 10);
        // North and south walls get a doorway only when openNS; east and west walls always open at
        // cz.
        wall(l, cx - w, cz - w, cx + w, cz - w, 0, -1, h, top, openNS ? cx : Integer.MIN_VALUE, 61);
        wall(l, cx - w, cz + w, cx + w, cz + w, 0, 1, h, top, openNS ? cx : Integer.MIN_VALUE, 62);
        wall(l, cx - w, cz - w, cx - w, cz + w, -1, 0, h, top, cz, 63);
        wall(l, cx + w, cz - w, cx + w, cz + w, 1, 0, h, top, cz, 64);
        int d = hash(i, j, 66) < 0.5f ? 1 : -1;
        // Each tower is 5 wide with x0 and z0 two short of a hall corner, so it is centred on that
        // corner. d picks which diagonal pair gets towers. They rise 8 + round(hash · 10) above
        // the wall top, and the swapped hash(j, i, …) gives the second one its own height.
        tower(l, cx + w - 2, cz + d * w - 2, h, 5, top - h + 8 + Math.round(hash(i, j, 65) * 10), false);
        tower(l, cx - w - 2, cz - d * w - 2, h, 5, top - h + 8 + Math.round(hash(j, i, 65) * 10), false);
    }

    /** A two-thick wall with windows, pilasters and belts; `gap` is the doorway
     *  centre, or Integer.MIN_VALUE for none. */
    private static void wall(ServerLevel l, int x0, int z0, int x1, int z1, int nx, int nz, int h, int top,
            int gap, int salt) {
        boolean alongX = z0 == z1;
        int len = alongX ? x1 - x0 : z1 - z0;
        for (int t = 0; t <= len; t++) {
            int x = alongX ? x0 + t : x0;
            int z = alongX ? z0 : z0 + t;
            int along = alongX ? x : z;
            // The sentinel is tested before the distance so Integer.MIN_VALUE never enters along -
            // gap, where the subtraction would overflow int.
            if (gap != Integer.MIN_VALUE && Math.abs(along - gap) <= 4) continue; // doorway
            int colTop = top - Math.round(hash(x, z, salt) * 7);
            // Bays are seven columns: pilaster at 0, window in columns 2 to 4, frame in 1 to 5.
            // Gilt alternates bay by bay.
            int wx = Math.floorMod(t, 7);
            boolean winCol = wx >= 2 && wx <= 4;
            boolean pilaster = wx == 0;
            boolean gilt = Math.floorMod(t / 7, 2) == 0;
            for (int y = h - 6; y <= colTop; y++) {
                int rel = y - h;
                // The window spans rel 4 to 12, with row 12 open only in the middle column. The
                // frame traces that stepped outline from rel 3 to 13.
                boolean window = winCol && rel >= 4 && rel <= 12 && (rel != 12 || wx == 3);
                boolean frame = !window && rel >= 3 && rel <= 13 && wx >= 1 && wx <= 5
                        && (wx == 1 || wx == 5 || rel == 3 || rel == 13 || (rel == 12 && winCol));
                boolean belt = rel == 2 || rel == 16;
                for (int d = 0; d < 2; d++) {
                    // d = 0 is the outer face, since (nx, nz) points outward, and d = 1 steps
                    // inward. Gold appears only on the outer face.
                    int bx = x - nx * d, bz = z - nz * d;
                    if (window) { set(l, bx, y, bz, AIR); continue; }
                    BlockState s = d == 0 && ((frame && gilt) || belt) ? GOLD
                            : frame || pilaster ? WALL_SMOOTH
                            : (rel + t) % 7 == 0 ? WALL : WALL_LIT;
                    set(l, bx, y, bz, s);
                }
            }
            if (hash(x, z, salt + 1) < 0.12f) set(l, x, colTop + 1, z, HEAP);
        }
    }

    /** A hollow square tower reaching 30 below the floor, with a window slit on
     *  each side, a lit spire and up to two balconies. */
    private static void tower(ServerLevel l, int x0, int z0, int h, int w, int height, boolean big) {
        int bottom = h - 30;
        int top = h + height;
        int c = w / 2;
        for (int x = 0; x < w; x++)
            for (int z = 0; z < w; z++) {
                boolean shell = x == 0 || z == 0 || x == w - 1 || z == w - 1;
                if (!shell) continue;
                int colTop = top
                        - (hash(x0 + x, z0 + z, 70) < 0.3f ? Math.round(hash(x0 + x, z0 + z, 71) * 9) : 0);
                int along = x != 0 && x != w - 1 ? x : z;
                boolean corner = (x == 0 || x == w - 1) && (z == 0 || z == w - 1);
                boolean mid = !corner && Math.abs(along - c) <= 1;
                int winTop = big ? height - 8 : 14;
                for (int y = bottom; y <= colTop; y++) {
                    int rel = y - h;
                    BlockState s;
                    if (corner) s = rel == 2 ? GOLD : WALL_SMOOTH;
                    else if (mid && rel >= 2 && rel <= winTop + 1) {
                        // The centre column of each face is an open slit from rel 2 to winTop,
                        // flanked and capped in gold. Big towers add gold bars every 6 rows.
                        s = along == c && rel <= winTop ? AIR : GOLD;
                        if (big && along == c && rel > 2 && rel < winTop && Math.floorMod(rel, 6) == 0) s = GOLD;
                    } else s = rel == 2 || rel == height - 4 ? GOLD
                            : Math.floorMod(rel + along, 9) == 0 ? WALL_LIT : WALL;
                    set(l, x0 + x, y, z0 + z, s);
                }
            }
        for (int y = top + 1; y <= top + 4; y++)
            set(l, x0 + c, y, z0 + c, y == top + 4 ? GLOW : WALL_SMOOTH);
        int nb = (int) (hash(x0, z0, 72) * 3);
        for (int b = 0; b < nb; b++) {
            // Balcony heights stay 8 clear of both ends. For h = 64 and height = 30, bottom is 34
            // and top 94, so by falls in 42..85.
            int by = bottom + 8 + (int) (hash(x0 + b, z0, 73) * (top - bottom - 16));
            Direction f = Direction.Plane.HORIZONTAL.iterator().next();
            int k = (int) (hash(x0, z0 + b, 74) * 4);
            for (Direction d : Direction.Plane.HORIZONTAL) if (k-- == 0) f = d;
            int nx = f.getStepX(), nz = f.getStepZ();
            // c + 1 from the centre is one block outside the face when w is odd. For w = 5 the
            // faces are at ±2 and the balcony starts at ±3.
            int sx = x0 + c + nx * (c + 1), sz = z0 + c + nz * (c + 1);
            balcony(l, sx, by, sz, nx, nz, -nz, nx, 3 + (int) (hash(x0 + b, z0 + b, 75) * 3), 76 + b);
        }
    }

    /** Hashed cell offset along x: -10, 0 or 10. */
    static int jx(int ii, int j) {
        float h = hash(ii, j, 201);
        return h < 0.33f ? -10 : h < 0.66f ? 0 : 10;
    }
    /** Hashed cell offset along z: -10, 0 or 10. */
    static int jz(int ii, int j) {
        float h = hash(ii, j, 202);
        return h < 0.33f ? -10 : h < 0.66f ? 0 : 10;
    }

}
