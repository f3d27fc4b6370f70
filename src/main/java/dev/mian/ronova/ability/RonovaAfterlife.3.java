package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class RonovaAfterlife {
    private static final Map<Long, Long> RESEND = new HashMap<>();
    private static List<Object[]> flames;
    private static final BlockState GOLD_STAIR = Blocks.CONCRETE_STAIRS.pick(DyeColor.YELLOW).defaultBlockState();
    public static final BlockState FLAME = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
    // marks a finished tile
    private static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static Job job;
    private static boolean queueing;
    private static List<Object[]> capture;

    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA, int c1, int c2,
            boolean corridor, boolean broken) {}

    /**
     * True once every chunk a tile touches, with margin, is ready.
     */
    private static boolean chunksReady(ServerLevel l, int i, int j) {
        int cx = cx(i, j), cz = cz(i, j);
        int x0 = cx - 44, x1 = cx + 128 + 44;
        // Exit tiles reach 50 blocks further toward negative z. For example cx = 0 spans x -44 to
        // 172, which is chunks -3 to 10.
        int z0 = cz - 44 - (isExit(i, j) ? 50 : 0), z1 = cz + 128 + 44;
        // The shift floors negative coordinates correctly, so -44 >> 4 is -3.
        for (int ccx = x0 >> 4; ccx <= x1 >> 4; ccx++) {
            for (int ccz = z0 >> 4; ccz <= z1 >> 4; ccz++) {
                if (!ready(l, ccx, ccz)) return false;
            }
        }
        return true;
    }

    /**
     * A tile build in progress, split into phases that run across server ticks.
     */
    private static final class Job {
        final int i, j;
        int phase, sub;
        final LongArrayList detail = new LongArrayList();
        final List<Object[]> flames = new ArrayList<>();
        final List<long[]> relief = new ArrayList<>();
        final List<BlockPos> bowls = new ArrayList<>();
        int reliefN = -1;

        Job(int i, int j) {
            this.i = i;
            this.j = j;
        }
    }

    private static void jobTick(ServerLevel l) {
        if (job == null) return;
        // The budget is 8 ms per tick; do-while runs at least one step even when the drain used
        // most of it.
        long t0 = System.nanoTime(), budget = 8_000_000L;
        do {
            // abort if the surrounding chunks are no longer ready
            if (!chunksReady(l, job.i, job.j)) {
                // Dropping the job also discards its pending writes, so a later job starts with an
                // empty queue.
                job = null;
                clearQueue();
                return;
            }
            // pending writes are finished before the next step builds
            if (!drainQueue(l, t0 + budget)) return;
            int ph = job.phase, sb = job.sub;
            long ts = System.nanoTime();
            // block writes are queued only during phases 1 to 8
            queueing = ph >= 1 && ph <= 8;
            boolean done;
            try {
                // The finally block turns queueing off even if the step throws, so later direct
                // writes are not trapped in the queue.
                done = step(l, job);
            } finally {
                queueing = false;
            }
            long sms = (System.nanoTime() - ts) / 1_000_000L;
            if (sms >= 20L) Ronova.LOGGER.warn("afterlife build step {}.{} took {} ms", ph, sb, sms);
            if (done) {
                job = null;
                return;
            }
        } while (System.nanoTime() - t0 < budget);
    }

    /**
     * One bounded chunk of a route part; returns true once the part is complete.
     */
    private static boolean routeStep(ServerLevel l, Job jb, Route r, int salt) {
        // Subs run as setup, then ceil(T/12) chunks, then a finishing call. For example T = 30
        // gives 3 chunks: sub 0 sets up, subs 1 to 3 pass 0-12, 12-24 and 24-36, and sub 4
        // finishes. T = 0 goes straight from setup to the finishing call.
        int T = r.steps.size(), chunks = (T + 12 - 1) / 12;
        int sb = jb.sub++;
        if (sb == 0) buildRoute(l, r, jb.i, jb.j, salt, true, 0, 0, false);
        else if (sb <= chunks) buildRoute(l, r, jb.i, jb.j, salt, false, (sb - 1) * 12, sb * 12, false);
        else {
            buildRoute(l, r, jb.i, jb.j, salt, false, 0, 0, true);
            return true;
        }
        return false;
    }

    /**
     * One bounded build step. Returns true when the tile is complete.
     */
    private static boolean step(ServerLevel l, Job jb) {
        int i = jb.i, j = jb.j, cx = cx(i, j), cz = cz(i, j), h = height(i, j);
        int p = half(i, j), k = kind(i, j);
        boolean openNS = southEdge(i), exit = isExit(i, j);
        // These statics point at the job's lists so that set and setRaw record flames and bevel
        // candidates into them. They are reset in the finally block below.
        detail = jb.detail;
        flames = jb.flames;
        boolean next = true;
        try {
            switch (jb.phase) {
                case 0 -> {
                    // the sentinel block means the tile is already built
                    if (jb.sub == 0 && l.getBlockState(new BlockPos(cx, h - 3, cz)).is(Blocks.REINFORCED_DEEPSLATE)) {
                        return true;
                    }
                    int[][] units = guardUnits(i, j);
                    buildGuardsUnit(i, j, units, jb.sub++);
                    next = jb.sub >= units.length;
                }
                case 1 -> {
                    int sb = jb.sub++;
                    if (sb == 0) {
                        guard = null;
                        platform(l, i, j, cx, cz, h, p, true, true, openNS || exit, openNS && !exit);
                    } else if (sb == 1 && k != 3) {
                        guard = guardForeign;
                        if (k == 1) hall(l, i, j, cx, cz, h, p, openNS);
                        else if (k == 2) {
                            // Short towers are 44 to 60 high. Tall ones are 120 to 240 high,
                            // capped so that h plus the height never exceeds 940.
                            int ht = hash(i, j, 6) < .5f ? 44 + Math.round(hash(i, j, 5) * 16f) : Math.min(940 - h, 120 + Math.round(hash(i, j, 5) * 120f));
                            tower(l, cx - 3, cz - 3, h, 7, ht, true);
                        } else if (hash(i, j, 7) < .35f) {
                            // A sunken tower of depth 80 to 200 starts below h and rises 4 above
                            // it.
                            int down = 80 + Math.round(hash(i, j, 8) * 120f);
                            tower(l, cx - 3, cz - 3, h - down, 7, down + 4, false);
                        }
                    } else if (sb == 2 && k != 3) {
                        guard = guardForeign;
                        gate(l, cx + p + 1, cz, 1, 0, h);
                        if (route(i, j, true) != null) gate(l, cx, cz + p + 1, 0, 1, h);
                    }
                    // Phase 1 always takes three subs; for k == 3 the last two do nothing.
                    next = jb.sub >= 3;
                }
                case 2 -> {
                    guard = guardForeign;
                    next = routeStep(l, jb, route(i, j, false), 11);
                }
                case 3 -> {
                    guard = guardForeign;
                    Route south = route(i, j, true);
                    // A missing south route skips this phase.
                    next = south == null || routeStep(l, jb, south, 12);
                }
                case 4 -> {
                    guard = guardForeign;
                    if (exit) exitGate(l, i, j, cx, cz, h);
                    if (k != 3 && !exit) {
                        if (!openNS && hash(i, j, 23) < .6f) stub(l, i, j, cx, cz + p + 1, h, 1);
                        if (!openNS && hash(i, j, 24) < .5f) overlook(l, i, j, cx, cz, h, p);
                        else if (hash(i, j, 24) < .75f) stub(l, i, j, cx, cz - p - 1, h, -1);
                    }
                }
                case 5 -> {
                    if (layer(i) == 0 && (k != 3 || hash(i, j, 29) < .5f)) {
                        guard = guardAll;
                        ruins(l, i, j, cx + 40, cz + 72, 150);
                    }
                }
                case 6 -> {
                    if (layer(i) == 0) {
                        guard = guardAll;
                        bigStructure(l, i, j, cx, cz);
                    }
                }
                case 7 -> {
                    if (layer(i) == 0) {
                        guard = guardAll;
                        fragments(l, i, j, cx, cz);
                    }
                }
                case 8 -> {
                    if (isAltar(i, j)) {
                        guard = guardForeign;
                        altar(l, cx, cz, h);
                    }
                }
                case 9 -> {
                    // For example 20 flames take subs 0 to 3 and stop at 24 >= 20. An empty list
                    // still makes one call.
                    final int om = 6; // flames per step
                    int from = jb.sub * om;
                    flamePass(l, jb.flames, from, from + om, jb.bowls);
                    jb.sub++;
                    next = jb.sub * om >= jb.flames.size();
                }
                case 10 -> {
                    reliefGuards = true;
                    int[][] units = guardUnits(i, j);
                    buildGuardsUnit(i, j, units, jb.sub++);
                    reliefGuards = false;
                    next = jb.sub >= units.length;
                }
                case 11 -> {
                    // The count is fixed on the first call and -1 means not yet taken; the loop
                    // bound stays put even if detail grows during this phase.
                    if (jb.reliefN < 0) jb.reliefN = jb.detail.size();
                    int from = jb.sub * 800, to = Math.min(jb.reliefN, from + 800);
                    reliefCollect(l, jb.detail, from, to, jb.relief);
                    jb.sub++;
                    next = jb.sub * 800 >= jb.reliefN;
                }
                case 12 -> {
                    guard = guardAll;
                    int from = jb.sub * 400, to = from + 400;
                    reliefApply(l, jb.relief, from, to);
                    jb.sub++;
                    // An empty relief list still takes one call.
                    next = jb.sub * 400 >= jb.relief.size();
                }
                case 13 -> {
                    int from = jb.sub * 800;
                    detailPass(l, jb.detail, from, from + 800);
                    jb.sub++;
                    next = jb.sub * 800 >= jb.detail.size();
                }
                default -> {
                    // The sentinel is written last, so an aborted job leaves none and the tile is
                    // rebuilt from phase 0 when it is next started.
                    l.setBlock(new BlockPos(cx, h - 3, cz), SENTINEL, 2);
                    int x0 = cx - 44, x1 = cx + 128 + 44;
                    int z0 = cz - 44 - (exit ? 50 : 0), z1 = cz + 128 + 44;
                    // Marks the same chunk box that chunksReady checks, due 60 ticks from now.
                    long due = l.getGameTime() + 60L;
                    for (int ccx = x0 >> 4; ccx <= x1 >> 4; ccx++) {
                        for (int ccz = z0 >> 4; ccz <= z1 >> 4; ccz++) {
                            RESEND.put(ChunkPos.pack(ccx, ccz), due);
                        }
                    }
                    guardAll = guardForeign = null;
                    return true;  // tile complete
                }
            }
            if (next) {
                jb.phase++;
                jb.sub = 0;
            }
            return false;
        } finally {
            // Also runs on the early sentinel return and on exceptions, so no guard or list leaks
            // into writes made outside a build step.
            guard = null;
            detail = null;
            flames = null;
            reliefGuards = false;
        }
    }

    /**
     * Guarded world write: flames are collected or turned into bowls, air never
     * replaces a bowl part.
     */
    private static void set(ServerLevel l, int x, int y, int z, BlockState s) {
        if (y < -60 || y > 957 || guarded(x, y, z)) return;
        // Identity comparison: only the default AIR state is stopped here, other air states are
        // not.
        if (s == AIR && bowlPart(l, x, y, z)) return;
        if (s == FLAME) {
            // During a job, flames are deferred to phase 9; outside one, a bowl is placed at once,
            // but only where it fits.
            if (flames != null) flames.add(new Object[]{new BlockPos(x, y, z), guard});
            else if (bowlFits(l, x, y, z, guard)) bowl(l, x, y, z);
            return;
        }
        setRaw(l, x, y, z, s);
    }

    /**
     * The altar's block writes as {packed position, state}, captured instead of placed.
     */
    static List<Object[]> altarPlan(ServerLevel l, int ii, int j) {
        List<Object[]> out = new ArrayList<>();
        // The previous capture list is restored afterwards, so nested plans each get their own
        // writes.
        List<Object[]> keep = capture;
        capture = out;
        try {
            altar(l, cx(ii, j), cz(ii, j), height(ii, j));
        } finally {
            capture = keep;
        }
        return out;
    }

    private static final LongArrayList QPOS = new LongArrayList();
    private static final List<BlockState> QSTATE = new ArrayList<>();
    private static final Long2ObjectOpenHashMap<BlockState> QLAST = new Long2ObjectOpenHashMap<>();
    private static int qNext;
    private static LongArrayList detail;

    /**
     * Block read that sees queued writes first.
     */
    private static BlockState bget(ServerLevel l, BlockPos pos) {
        // Skips the hash lookup while the queue is empty.
        if (!QLAST.isEmpty()) {
            BlockState s = QLAST.get(pos.asLong());
            if (s != null) return s;
        }
        return l.getBlockState(pos);
    }

    /**
     * Block write that is captured, queued or placed directly.
     */
    private static void bset(ServerLevel l, BlockPos pos, BlockState s, int flags) {
        // Captured writes are only recorded; nothing is queued or placed.
        if (capture != null) {
            capture.add(new Object[]{pos.asLong(), s});
            return;
        }
        // QPOS and QSTATE keep every write in order, duplicates included, so replay ends on the
        // last state per position; QLAST holds that same last state for reads.
        if (queueing) {
            long k = pos.asLong();
            QPOS.add(k);
            QSTATE.add(s);
            QLAST.put(k, s);
            return;
        }
        l.setBlock(pos, s, flags);
    }

    /**
     * Places queued writes until the deadline; returns true once the queue is empty.
     */
    private static boolean drainQueue(ServerLevel l, long deadline) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (qNext < QPOS.size()) {
            // Queued writes always use flag 2, whatever flags were passed to bset.
            l.setBlock(m.set(QPOS.getLong(qNext)), QSTATE.get(qNext), 2);
            qNext++;
            // check the clock every 64 writes
            if ((qNext & 0x3f) == 0 && System.nanoTime() > deadline) return false;
        }
        clearQueue();
        return true;
    }

    private static void clearQueue() {
        QPOS.clear();
        QSTATE.clear();
        QLAST.clear();
        qNext = 0;
    }

    private static void setRaw(ServerLevel l, int x, int y, int z, BlockState s) {
        bset(l, new BlockPos(x, y, z), s, 2);
        // Only full blocks with a bevel entry are recorded; they are the candidates for the relief
        // and detail passes.
        if (detail != null && BEVEL.containsKey(s.getBlock())) detail.add(BlockPos.asLong(x, y, z));
    }

    // full block -> {stairs, slab}
    private static final Map<Block, Block[]> BEVEL = new HashMap<>();

    static {
        BEVEL.put(Blocks.POLISHED_DEEPSLATE, new Block[]{Blocks.POLISHED_DEEPSLATE_STAIRS, Blocks.POLISHED_DEEPSLATE_SLAB});
        BEVEL.put(Blocks.TUFF_BRICKS, new Block[]{Blocks.TUFF_BRICK_STAIRS, Blocks.TUFF_BRICK_SLAB});
        BEVEL.put(Blocks.POLISHED_BLACKSTONE_BRICKS, new Block[]{Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB});
        BEVEL.put(Blocks.STONE_BRICKS, new Block[]{Blocks.STONE_BRICK_STAIRS, Blocks.STONE_BRICK_SLAB});
        DyeColor y = DyeColor.YELLOW;
        BEVEL.put(Blocks.CONCRETE.pick(y), new Block[]{Blocks.CONCRETE_STAIRS.pick(y), Blocks.CONCRETE_SLAB.pick(y)});
    }

    private static boolean reliefGuards;
    /**
     * Access ordering plus the size check evicts the least recently used route once there are more
     * than 8192.
     */
    private static final Map<Long, Route> ROUTES = Collections.synchronizedMap(new LinkedHashMap<Long, Route>(4096, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Route> e) {
            return size() > 8192;
        }
    });
    private static final Route NO_ROUTE = new Route(List.of(), 0, 0, 0, 0, 0, 0, -1, -1, false, false);
    private static Map<Long, int[]> guard;
    private static Map<Long, int[]> guardAll;
    private static Map<Long, int[]> guardForeign;
    private static int wx0, wx1, wz0, wz1;
    /**
     * Preallocated at 2^19 = 524288 slots.
     */
    private static final Map<Long, int[]> GUARD_ALL = new HashMap<>(1 << 19);
    private static final Map<Long, int[]> GUARD_FOREIGN = new HashMap<>(1 << 19);
    private static boolean ORIENT_X;
    private static int ORIENT_D;

    private static final BlockState BRONZE = Blocks.COPPER_BLOCK.waxed().weathered().defaultBlockState();
    private static final BlockState CHAIN_Y = Blocks.IRON_CHAIN.defaultBlockState();
    private static final BlockState ALTAR = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
    public static final String GUIDE_TAG = "ronova_al_guide";
    public static final Identifier FX_GUIDE = Ronova.id("afterlife_guide");
    private static final int GUIDE_DELAY = 30;
    private static final Map<UUID, Long> GUIDE_AT = new HashMap<>();
    private static final Set<UUID> GUIDE_SENT = new HashSet<>();
    private static final Map<UUID, Long> GUIDE_SINCE = new HashMap<>();
    private static final Map<UUID, Long> RETURNS = new HashMap<>();

    private static boolean open(ServerLevel l, BlockPos.MutableBlockPos m, int x, int y, int z) {
        return l.getBlockState(m.set(x, y, z)).isAir();
    }

    private static boolean wallish(BlockState s) {
        return s.is(Blocks.POLISHED_DEEPSLATE) || s.is(Blocks.TUFF_BRICKS) || s.is(Blocks.POLISHED_BLACKSTONE_BRICKS);
    }

    /**
     * A face qualifies when five stacked cells are wall or yellow concrete blocks and the
     * cells in front of them are air.
     */
    private static boolean faceCell(ServerLevel l, BlockPos.MutableBlockPos q, int x, int y, int z, Direction d) {
        // Checks five cells centred on y, from y-2 to y+2.
        for (int o = -2; o <= 2; o++) {
            // The concrete test reads q, which still points at the wall cell.
            if (!wallish(l.getBlockState(q.set(x, y + o, z))) && !l.getBlockState(q).is(Blocks.CONCRETE.pick(DyeColor.YELLOW))) return false;
            if (!l.getBlockState(q.set(x + d.getStepX(), y + o, z + d.getStepZ())).isAir()) return false;
        }
        return true;
    }

    /**
     * Collects and applies the wall relief for all candidates in one go.
     */
    private static void reliefPass(ServerLevel l, LongArrayList cand) {
        java.util.List<long[]> out = new java.util.ArrayList<>();
        reliefCollect(l, cand, 0, cand.size(), out);
        reliefApply(l, out, 0, out.size());
    }

    /**
     * Collect phase: stores the relief placements as {position, kind, direction index}.
     */
    private static void reliefCollect(ServerLevel l, LongArrayList cand, int from, int to, java.util.List<long[]> out) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int k = from; k < Math.min(to, cand.size()); k++) {
            long key = cand.getLong(k);
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            BlockState s = l.getBlockState(q.set(x, y, z));
            if (!wallish(s)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!faceCell(l, q, x, y, z, d)) continue;
                // coordinate along the face: panels repeat every 6 across and every 8 up
                int u = d.getStepX() != 0 ? z : x;
                // floorMod and floorDiv keep the pattern continuous across negative coordinates;
                // for example u = -1 gives pu 5 in cell -1.
                int pu = Math.floorMod(u, 6), py = Math.floorMod(y, 8);
                // panel indices
                int cellU = Math.floorDiv(u, 6), cellY = Math.floorDiv(y, 8);
                long front = BlockPos.asLong(x + d.getStepX(), y, z + d.getStepZ());
                int di = d.get2DDataValue();
                // Code 0 goes into the air cell in front of the face, not onto the wall.
                if (pu == 0 && py != 0) out.add(new long[]{front, 0, di}); // seam column
                else {
                    // bottom row: corner block, gold stair on every other panel's middle, else tuff stair
                    if (py == 0) out.add(new long[]{front, pu == 0 ? 2 : (Math.floorMod(cellU + cellY, 2) == 0 && pu >= 2 && pu <= 4) ? 3 : 1, di});
                    else {
                        // panel surface: frame, medal in the middle, plain or cracked fill
                        boolean frame = (pu == 1 || pu == 5 || py == 1 || py == 7);
                        boolean medal = (pu == 3 && py == 4);
                        // One hash per panel and face, so every block of a panel picks the same
                        // variant.
                        float h = hash(cellU, cellY * 31 + d.ordinal(), 910);
                        // Codes 4 to 8 replace the wall block itself. Medals split evenly between
                        // 6 and 7, and a quarter of plain fills are cracked.
                        int tex = medal ? (h < 0.5f ? 6 : 7) : frame ? 4 : (h < 0.25f ? 8 : 5);
                        out.add(new long[]{key, tex, di});
                    }
                }
                // cornice stair where the wall ends above
                if (l.getBlockState(q.set(x, y + 3, z)).isAir() && l.getBlockState(q.set(x, y + 4, z)).isAir()) {
                    out.add(new long[]{BlockPos.asLong(x + d.getStepX(), y + 2, z + d.getStepZ()), 9, di});
                }
                // Only the first qualifying face of each candidate is decorated.
                break;
            }
        }
    }

    /**
     * Apply phase: places the collected relief blocks.
     */
    private static void reliefApply(ServerLevel l, java.util.List<long[]> out, int from, int to) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int oi = from; oi < Math.min(to, out.size()); oi++) {
                long[] o = out.get(oi);
                int x = BlockPos.getX(o[0]), y = BlockPos.getY(o[0]), z = BlockPos.getZ(o[0]);
                Direction d = Direction.from2DDataValue((int) o[2]);
                // Stairs face back into the wall, upper half.
                Direction toWall = d.getOpposite();
                BlockState ns = switch ((int) o[1]) {
                    case 0 -> Blocks.TUFF_BRICK_WALL.defaultBlockState();
                    case 1 -> Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, toWall).setValue(StairBlock.HALF, Half.TOP);
                    case 2 -> Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
                    case 3 -> GOLD_STAIR.setValue(StairBlock.FACING, toWall).setValue(StairBlock.HALF, Half.TOP);
                    case 4 -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
                    case 5 -> Blocks.DEEPSLATE_TILES.defaultBlockState();
                    case 6 -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
                    case 7 -> Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
                    case 8 -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
                    // Code 9, the cornice, lands here.
                    default -> Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, toWall).setValue(StairBlock.HALF, Half.TOP);
                };
                // pieces in front of the wall (codes 0-3 and 9) only go into air
                boolean protrude = o[1] <= 3 || o[1] == 9;
                // Reads the live world, not the queue.
                if (protrude && !l.getBlockState(q.set(x, y, z)).isAir()) continue;
                set(l, x, y, z, ns);
        }
    }

    /**
     * Runs the detail pass over the whole list.
     */
    private static void detailPass(ServerLevel l, LongArrayList cand) {
        detailPass(l, cand, 0, Integer.MAX_VALUE);
    }

}
