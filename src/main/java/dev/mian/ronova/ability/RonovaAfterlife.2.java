package dev.mian.ronova.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class RonovaAfterlife {
    // Offsets of the four anchor grids.
    static final int[] OX = {0, 64, 32, 96};
    static final int[] OZ = {0, 32, 96, 64};

    // Removes flames with nothing under them, in the sections near the player.
    private static void douseFlames(ServerLevel level, ServerPlayer player) {
        int pcx = player.chunkPosition().x();
        int pcz = player.chunkPosition().z();
        int py = (int) player.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (!ready(level, pcx + dx, pcz + dz)) continue;
            LevelChunk chunk = level.getChunk(pcx + dx, pcz + dz);
            LevelChunkSection[] sections = chunk.getSections();
            for (int si = 0; si < sections.length; si++) {
                // This is the world y of the section's lowest block.
                int sectionY = chunk.getSectionYFromSectionIndex(si) << 4;
                LevelChunkSection section = sections[si];
                // Sections lying wholly more than 40 blocks above or below the player are skipped.
                if (sectionY + 16 < py - 40 || sectionY > py + 40) continue;
                // The palette check avoids scanning all 4096 blocks of sections that cannot hold a
                // flame.
                if (section.hasOnlyAir() || !section.getStates().maybeHas(RonovaAfterlife::isFlame)) continue;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    if (!isFlame(section.getBlockState(x, y, z))) continue;
                    int wx = ((pcx + dx) << 4) + x, wy = sectionY + y, wz = ((pcz + dz) << 4) + z;
                    // Only a flame with air directly below it is removed.
                    if (level.getBlockState(pos.set(wx, wy - 1, wz)).isAir()) {
                        // Flag 3 sends the change to clients and updates neighbours.
                        level.setBlock(pos.set(wx, wy, wz), AIR, 3);
                    }
                }
            }
        }
    }

    // Work in progress for one anchor.
    private static final class Job {
        final int i, j;
        int phase, sub;
        final it.unimi.dsi.fastutil.longs.LongArrayList detail = new it.unimi.dsi.fastutil.longs.LongArrayList();
        final List<Object[]> flames = new ArrayList<>();

        final List<long[]> relief = new ArrayList<>();

        final List<BlockPos> bowls = new ArrayList<>();
        int reliefN = -1;
        Job(int i, int j) { this.i = i; this.j = j; }
    }

    private static Job job;

    private static final long BUDGET_NS = 8_000_000L; // 8 ms
    private static final int ROUTE_CHUNK = 12;
    private static final int RELIEF_CHUNK = 800;

    private static final int APPLY_CHUNK = 400;
    private static final int DETAIL_CHUNK = 800;
    private static final int FLAME_CHUNK = 6;

    /** Starts a job on the nearest unbuilt anchor around the player whose chunks are loaded, if none is running. */
    private static void buildAround(ServerLevel level, ServerPlayer player) {
        // Every anchor within four cells in each of the four grids, nearest first.
        List<int[]> todo = new ArrayList<>();
        for (int region = 0; region < 4; region++) {
            // This gives the 128-block cell holding the player in this grid. For example, x = 200
            // in grid 1 gives floor(136 / 128) = 1.
            int ci = (int) Math.floor((player.getX() - OX[region]) / 128.0);
            int cj = (int) Math.floor((player.getZ() - OZ[region]) / 128.0);
            for (int di = -4; di <= 4; di++) for (int dj = -4; dj <= 4; dj++) {
                // The grid number is folded into i as a multiple of 1048576. This keeps the four
                // grids' anchor indices apart.
                todo.add(new int[]{ci + di + region * 1048576, cj + dj, di * di + dj * dj});
            }
        }
        // Anchors are ordered by squared cell distance, nearest first. The sort is stable, so ties
        // keep grid order.
        todo.sort((a, b) -> Integer.compare(a[2], b[2]));
        // At most one job runs at a time.
        if (job != null) return;
        for (int[] towns : todo) {
            int cx = cx(towns[0], towns[1]), cz = cz(towns[0], towns[1]);
            if (!ready(level, cx >> 4, cz >> 4)) continue;
            // Reinforced deepslate three below the anchor height marks an anchor already built.
            if (level.getBlockState(new BlockPos(cx, height(towns[0], towns[1]) - 3, cz)).is(Blocks.REINFORCED_DEEPSLATE)) continue;
            if (!chunksReady(level, towns[0], towns[1])) continue;
            job = new Job(towns[0], towns[1]);
            return;
        }
    }

    // The space just behind the gate front, above the hall floor.
    static net.minecraft.world.phys.AABB exitBox(int i, int j) {
        int cx = cx(i, j), cz = cz(i, j); int top = height(i, j) + 32;
        int zf = gateFront(cz);
        // The x span covers the seven full-width columns of the main opening (half width 3). The y
        // span covers its full-width rows 1 to 16, and the z span covers the recess at d 1 to 4.
        return new net.minecraft.world.phys.AABB(cx - 3, top + 1, zf - 4, cx + 4, top + 16, zf - 1);
    }

    // z of the gate's front wall.
    static int gateFront(int cz) { return cz - 12 - 48 - 7; }

    /** Exit anchors within r cells of a point, across all four grids. */
    public static java.util.List<int[]> exitsNear(double x, double z, int r) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        for (int region = 0; region < 4; region++) {
            // round rather than floor, so the window is centred on the nearest grid line.
            int g0 = (int) Math.round((x - OX[region]) / 128.0);
            int j0 = (int) Math.round((z - OZ[region]) / 128.0);
            for (int g = g0 - r; g <= g0 + r; g++) for (int j = j0 - r; j <= j0 + r; j++) {
                if (isExit(g + region * 1048576, j)) out.add(new int[]{g + region * 1048576, j});
            }
        }
        return out;
    }

    /**
     * Mirror position at an exit gate (x, y, z), followed by the hall floor height and
     * a z just past the gate front.
     */
    public static double[] exitMirror(int ii, int j) {
        int cx = cx(ii, j), cz = cz(ii, j); int top = height(ii, j) + 32;
        int zf = gateFront(cz);
        // This is the block centre in x, one above the hall floor. The z sits 0.06 into the last
        // cut layer of the main opening (d = 4).
        return new double[]{cx + 0.5, top + 1, zf - 4 + 0.06, top, zf + 1};
    }

    // Half width of the main opening at a given height above the hall floor, -1 where closed.
    static int mainHalf(int rel) {
        if (rel < 1 || rel > 21) return -1;

        // Each opening row's half width gives a stepped arch. Rows 1 to 16 are 7 wide, 17 to 18
        // are 5, 19 to 20 are 3, and row 21 is 1.
        return rel <= 16 ? 3 : rel <= 18 ? 2 : rel <= 20 ? 1 : 0;
    }

    // Half width of the side openings, centred 11 out.
    private static int sideHalf(int rel) {
        if (rel < 1 || rel > 12) return -1;
        return rel <= 9 ? 2 : rel <= 11 ? 1 : 0;
    }

    // Whether the column aw out from the centre is open at this height.
    private static boolean mainOpen(int aw, int rel) { return aw >= 0 && aw <= mainHalf(rel); }
    /**
     * A closed row has half width -1, which no absolute value can meet.
     */
    private static boolean sideOpen(int aw, int rel) { return Math.abs(aw - 11) <= sideHalf(rel); }

    private static void exitGate(ServerLevel level, int i, int j, int cx, int cz, int h) {
        int z0 = cz - 12;                   // threshold plane
        int top = h + 32;                   // hall floor
        int zf = gateFront(cz);             // gate front wall

        // Stairs: four flights of eight steps and a four-block landing.
        BlockState stair = STAIR_BLOCK.setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
        for (int t = 0; t < 48; t++) {
            // q 0 to 7 are steps and q 8 to 11 are the four-row landing. z decreases as the stairs
            // climb north.
            int q = t % 12, flight = t / 12;
            int z = z0 - t;
            boolean step = q < 8;
            // Steps rise one block per row and landings stay at the flight's top. For example, t =
            // 0 gives h + 1, t = 7 to 11 give h + 8, and t = 12 gives h + 9. The last landing
            // lands at h + 32, which is the hall floor.
            int y = h + flight * 8 + (step ? q + 1 : 8);
            for (int w = -6; w <= 6; w++) {
                int x = cx + w;
                if (Math.abs(w) >= 5) {
                    // Side walls with a gold-capped post every four rows.
                    boolean post = Math.floorMod(t, 4) == 0;
                    set(level, x, y, z, WALL_SMOOTH);
                    set(level, x, y + 1, z, (post || Math.abs(w) == 6) ? WALL_SMOOTH : RAIL);
                    if (post) set(level, x, y + 2, z, GOLD);
                } else {
                    set(level, x, y, z, step ? stair : (Math.abs(w) == 4 ? FLOOR_DARK : FLOOR));
                    for (int o = 1; o <= 5; o++) set(level, x, y + o, z, AIR);
                    if (!step && hash(x, z, 501) < 0.06f) litter(level, x, y + 1, z);
                }
                // Fill underneath, deeper near the middle.
                int depth = 3 + (int) (hash(x, z, 502) * 4) + (Math.abs(w) <= 2 ? 4 : 0);
                for (int o = 1; o <= depth; o++) set(level, x, y - o, z, o == 1 && (Math.abs(w) >= 5) ? GOLD : WALL);
            }
            // Braziers on ledges either side of each landing.
            if (q == 10) for (int side = -1; side <= 1; side += 2) {
                for (int o = 7; o <= 9; o++) {
                    set(level, cx + side * o, y, z, WALL_SMOOTH);
                    set(level, cx + side * o, y - 1, z, o == 9 ? GOLD : WALL);
                }
                brazier(level, cx + side * 8, y + 1, z);
            }
            // A support column under the stairs every sixteen rows.
            if (Math.floorMod(t, 16) == 6) for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                for (int o = 9; o <= 26 - (int) (hash(cx + a, z + b, 503) * 6); o++)
                    set(level, cx + a, y - o, z + b, (a == 0 && b == 0) ? WALL_SMOOTH : WALL);
            }
        }

        // Hall floor between the top of the stairs and the gate front.
        int topZ = z0 - 48, zs = topZ;

        for (int z = zs; z > zf; z--) for (int w = -17; w <= 17; w++) {
            int x = cx + w, aw = Math.abs(w);
            // The stair-side row stays open over the 13-block stair width (aw <= 6). It is edged
            // only beyond that.
            boolean edge = aw == 17 || (z == topZ && aw > 6);
            set(level, x, top, z, edge ? WALL_SMOOTH : ((w == 0 || aw == 11) ? FLOOR_DARK : FLOOR));
            if (edge) set(level, x, top + 1, z, Math.floorMod(x + z, 4) == 0 ? GOLD : RAIL);
            else for (int o = 1; o <= 5; o++) set(level, x, top + o, z, AIR);
            if (!edge && hash(x, z, 504) < 0.04f) litter(level, x, top + 1, z);
            int depth = 3 + (int) (hash(x, z, 505) * 6) + (17 - aw) / 2;
            for (int o = 1; o <= depth; o++) set(level, x, top - o, z, o == 1 && edge ? GOLD : WALL);
        }
        for (int side = -1; side <= 1; side += 2) {
            brazier(level, cx + side * 6, top + 1, zf + 3);
            brazier(level, cx + side * 15, top + 1, topZ - 2);
        }

        // Gate wall, eight deep, with the main opening and two side openings cut through.
        for (int w = -16; w <= 16; w++) {
            int aw = Math.abs(w), x = cx + w;
            boolean central = aw <= 6;
            // The central seven columns rise to top + 36 and the wings to top + 22. The outermost
            // two columns on each side stop at top + 20.
            int roof = central ? top + 36 : top + 22 - (aw >= 15 ? 2 : 0);
            for (int d = 0; d < 8; d++) {
                int z = zf - d;
                // The wall reaches deeper toward the centre, by up to 16 blocks more than at the
                // outer columns.
                int bottom = top - 12 - (int) (hash(x, z, 506) * 8) - (16 - aw);
                // About a fifth of the columns are lowered 1 to 3 blocks, giving a worn top.
                int colTop = roof - (hash(x, z, 507) < 0.2f ? 1 + (int) (hash(x, z, 508) * 3) : 0);
                for (int y = bottom; y <= colTop; y++) {
                    int rel = y - top;
                    // The main opening cuts only the front five layers (d 0 to 4), leaving a
                    // closed back. The side openings pass through all eight layers.
                    boolean main = d <= 4 && mainOpen(aw, rel);
                    boolean side = sideOpen(aw, rel);
                    if (main || side) {
                        set(level, x, y, z, AIR);
                        continue;
                    }
                    boolean face = d == 0 || d == 7;
                    // The main frame goes only on the front face. A wall block next to or directly
                    // above an opening cell turns gold.
                    boolean frameMain = d == 0 && (mainOpen(aw - 1, rel) || mainOpen(aw + 1, rel) || mainOpen(aw, rel - 1));
                    boolean frameSide = face && (sideOpen(aw - 1, rel) || sideOpen(aw + 1, rel) || sideOpen(aw, rel - 1));
                    // Gold belts run on both faces at floor level, at row 24 in the centre, at row
                    // 15 on the wings, and along each column's top.
                    boolean belt = face && (rel == 0 || (central && rel == 24) || (!central && rel == 15) || y == colTop);
                    boolean slit = central && aw == 3 && rel >= 26 && rel <= 31 && d <= 1;
                    boolean pil = aw == 7 || aw == 16;
                    BlockState s = slit ? AIR
                        : (frameMain || frameSide || belt) ? GOLD
                        : pil ? WALL_SMOOTH
                        : (Math.floorMod(rel + w * 3, 9) == 0 ? WALL_LIT : WALL);
                    set(level, x, y, z, s);
                }
                // Caps on every other column of the lower wings, front and back.
                if (!central && Math.floorMod(w, 2) == 0 && (d == 0 || d == 7))
                    set(level, x, colTop + 1, z, WALL_SMOOTH);
            }
        }
        // Pilasters on the hall side of the gate, banded in gold every eight blocks.
        for (int w : new int[]{-16, -7, 7, 16}) {
            for (int y = top + 1; y <= top + (Math.abs(w) == 7 ? 33 : 19); y++)
                set(level, cx + w, y, zf + 1, Math.floorMod(y - top, 8) == 0 ? GOLD : WALL_SMOOTH);
        }

        // Stepped finial on the roof, topped by a flame.
        int sz = zf - 4;
        for (int y = top + 37; y <= top + 45; y++) {
            // Size steps down every three rows: 5 by 5 for rows 37 to 39, 3 by 3 for rows 40 to
            // 42, and a single block for rows 43 to 45.
            int rr = (top + 45 - y) / 3;
            for (int a = -rr; a <= rr; a++) for (int b = -rr; b <= rr; b++)
                set(level, cx + a, y, sz + b, Math.abs(a) == rr && Math.abs(b) == rr ? GOLD : WALL_SMOOTH);
        }
        set(level, cx, top + 46, sz, FLAME);

        // Flame posts on the wing roofs.
        for (int side = -1; side <= 1; side += 2) {
            // The posts stand over the side opening centres, just above the wing roof at top + 22.
            for (int y = top + 23; y <= top + 26; y++) set(level, cx + side * 11, y, sz, y == top + 26 ? GOLD : WALL_SMOOTH);
            set(level, cx + side * 11, top + 27, sz, FLAME);
        }
        // Light blocks inside the main opening.
        for (int y = top + 2; y <= top + 14; y += 4) set(level, cx, y, zf - 1, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 13));
    }

    /** A flame on a rail over a housing block, with headroom cleared above. */
    private static void brazier(ServerLevel level, int x, int y, int z) {
        set(level, x, y, z, WALL_SMOOTH);
        set(level, x, y + 1, z, RAIL);
        set(level, x, y + 2, z, FLAME);
        for (int o = 4; o <= 5; o++) set(level, x, y + o, z, AIR);
    }

    private static void flamePass(ServerLevel level, List<Object[]> list) {
        flamePass(level, list, 0, Integer.MAX_VALUE, new ArrayList<>());
    }

    // Places a bowl for each listed flame (position, guard map) in [from, to), skipping
    // any that come too close to a bowl already placed.
    @SuppressWarnings("unchecked")
    private static void flamePass(ServerLevel level, List<Object[]> list, int from, int to, List<BlockPos> placed) {
        // The static guard is swapped per flame, so the caller's map is put back in finally, even
        // if a placement throws.
        Map<Long, int[]> keep = guard;
        try {
            for (int fi = from; fi < Math.min(to, list.size()); fi++) {
                Object[] f = list.get(fi);
                BlockPos at = (BlockPos) f[0];
                boolean crowded = false;
                for (BlockPos o : placed) {
                    // Too close means within 2 blocks in x and z and 3 in y of any bowl placed
                    // earlier in this pass. Earlier flames in list order win.
                    if (Math.abs(o.getX() - at.getX()) <= 2 && Math.abs(o.getZ() - at.getZ()) <= 2
                            && Math.abs(o.getY() - at.getY()) <= 3) {
                        crowded = true;
                        break;
                    }
                }
                if (crowded) continue;
                Map<Long, int[]> g = (Map<Long, int[]>) f[1];
                guard = g;
                int x = at.getX(), y = at.getY(), z = at.getZ();
                if (!level.getBlockState(at.below()).isSolid()) continue;
                // Raise the bowl on rails, up to two blocks, while the block below stays free.
                for (int lift = 0; lift <= 2 && (lift <= 0 || level.getBlockState(new BlockPos(x, y + lift - 1, z)).isAir()
                        && !guarded(x, y + lift - 1, z)); lift++) {
                    if (bowlFits(level, x, y + lift, z, g)) {
                        for (int k = 0; k < lift; k++) level.setBlock(new BlockPos(x, y + k, z), RAIL, 2);
                        // At lift 0, a gold block under the flame spot becomes a rail. The bowl
                        // then sits on rail, as raised bowls do.
                        if (lift == 0 && level.getBlockState(at.below()).is(GOLD.getBlock())) {
                            level.setBlock(at.below(), RAIL, 2);
                        }
                        bowl(level, x, y + lift, z);
                        placed.add(new BlockPos(x, y + lift, z));
                        break;
                    }
                }
            }
        } finally {
            guard = keep;
        }
    }

    // Whether the block at this spot belongs to a bowl.
    private static boolean bowlPart(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        BlockState st = bget(level, q.set(x, y, z));
        // BlockState instances are shared, so identity compares any state equal to FLAME,
        // including GLOW and FIRE.
        if (st == FLAME) return true;
        // A gold block counts only with a flame directly on it.
        if (st.is(GOLD.getBlock())) return bget(level, q.set(x, y + 1, z)) == FLAME;
        // A slab sits one above its stair, so the check moves down to the stair.
        if (st.is(GOLD_SLAB.getBlock())) {
            y--;
            st = bget(level, q.set(x, y, z));
        }
        if (st.is(BOWL_STAIR.getBlock()) && st.getValue(StairBlock.HALF) == Half.TOP) {
            Direction f = st.getValue(StairBlock.FACING);
            // Bowl stairs face back toward the centre, so one step along FACING lands on the gold
            // block.
            int cx = x + f.getStepX(), cz = z + f.getStepZ();
            return bget(level, q.set(cx, y, cz)).is(GOLD.getBlock()) && bget(level, q.set(cx, y + 1, cz)) == FLAME;
        }
        return false;
    }

    // A bowl needs three free blocks in its column and two free at each side, none of them guarded.
    private static boolean bowlFits(ServerLevel level, int x, int y, int z, Map<Long, int[]> g) {
        if (y < -60 || y > 955) return false;
        Map<Long, int[]> keep = guard;
        guard = g;
        try {
            BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
            for (int dy = 0; dy <= 2; dy++) {
                // The column needs the bowl's block, its flame and one more above.
                if (!level.getBlockState(q.set(x, y + dy, z)).isAir() || guarded(x, y + dy, z)) return false;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int bx = x + d.getStepX(), bz = z + d.getStepZ();
                // Each side needs room for the stair and the slab above it.
                for (int dy = 0; dy <= 1; dy++) {
                    if (!level.getBlockState(q.set(bx, y + dy, bz)).isAir() || guarded(bx, y + dy, bz)) return false;
                }
            }
            return true;
        } finally {
            guard = keep;
        }
    }

    // Gold block with a flame on it, ringed by upside-down stairs capped with gold slabs.
    private static void bowl(ServerLevel level, int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), GOLD, 2);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int bx = x + d.getStepX(), bz = z + d.getStepZ();
            level.setBlock(new BlockPos(bx, y, bz),
                BOWL_STAIR.setValue(StairBlock.FACING, d.getOpposite()).setValue(StairBlock.HALF, Half.TOP), 2);
            level.setBlock(new BlockPos(bx, y + 1, bz), GOLD_SLAB, 2);
        }
        level.setBlock(new BlockPos(x, y + 1, z), FLAME, 2);
    }

    private static final BlockState BOWL_STAIR = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState();

    private static final BlockState GOLD_SLAB = Blocks.CONCRETE_SLAB.pick(DyeColor.YELLOW).defaultBlockState();

    private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    private static final BlockState GOLD_STAIR = Blocks.CONCRETE_STAIRS.pick(DyeColor.YELLOW).defaultBlockState();
    public static final BlockState FLAME = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);

    private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
    private static final BlockState HEAP = Blocks.RED_POPLAR_LEAVES.defaultBlockState()
        .setValue(LeavesBlock.PERSISTENT, true);
    private static final BlockState TRUNK = Blocks.CHERRY_WOOD.defaultBlockState();
    private static final BlockState LITTER = Blocks.LEAF_LITTER.defaultBlockState();
    /**
     * This is the built marker tested under the anchor centre.
     */
    private static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
    private static final BlockState SLAB_BOTTOM = Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState();

    /**
     * These are the same state as FLAME.
     */
    private static final BlockState GLOW = RonovaAfterlife.FLAME;
    private static final BlockState FIRE = RonovaAfterlife.FLAME;

    private static boolean queueing;
    private static List<Object[]> capture;

    // Guard map in effect for the current flame or bowl check.
    private static Map<Long, int[]> guard;

    // Builds an anchor at once, unless it is already built or (without force) its chunks are not loaded.
    static boolean ensureBuilt(ServerLevel level, int i, int j, boolean force) {
        int cx = cx(i, j), cz = cz(i, j);
        int h = height(i, j);
        int x0 = cx - 44, x1 = cx + 128 + 44;
        // Exit anchors extend 50 blocks further to -z to cover the gate and hall, which reach cz -
        // 74.
        int z0 = cz - 44 - (isExit(i, j) ? 50 : 0), z1 = cz + 128 + 44;
        for (int ccx = x0 >> 4; ccx <= x1 >> 4; ccx++) for (int ccz = z0 >> 4; ccz <= z1 >> 4; ccz++) {
            // With force, every chunk in the area is loaded first.
            if (force) level.getChunk(ccx, ccz);
            else if (!ready(level, ccx, ccz)) return false;
        }
        // Reinforced deepslate under the centre marks an anchor that is already built.
        if (level.getBlockState(new BlockPos(cx, h - 3, cz)).is(Blocks.REINFORCED_DEEPSLATE)) return false;
        // Any running job is dropped and the queue cleared before building.
        job = null;
        clearQueue();
        Job jb = new Job(i, j);
        // Run every phase now instead of spreading them over ticks.
        while (!step(level, jb)) { }
        return true;
    }

    static boolean ready(ServerLevel level, int cx, int cz) {
        // getChunkNow never loads a chunk and returns null when the chunk is not loaded.
        return level.getChunkSource().getChunkNow(cx, cz) != null;
    }
}
