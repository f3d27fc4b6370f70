/*
 * Restores broken blocks after a configured delay. Block changes reported through changed, record
 * and addGroup are queued as time-stamped batches of packed positions, and STATE holds the old
 * state id for each one. Each tick moves due batches into READY lists, grouped by 16-block section
 * or by strike group, turns the lists nearest to players into Jobs, sends each job to nearby
 * viewers and places its blocks once their per-block delays pass. All state is static and shared
 * by these methods. The saved file is read lazily on the first tick, rewritten periodically, and
 * written synchronously by clear before everything is reset.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.block.CrowBlock;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AfterlifeRestorePayload;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AfterlifeRestore {

    /**
     * Flag 2 sends the change to clients; flag 1 is not set, so restored blocks do not notify
     * their neighbours. Flag 16 is added per block in place.
     */
    private static final int FLAGS_PLACE = 2 | 512;
    /**
     * Radius in blocks around a job's centre within which players receive its restore payload.
     */
    private static final double VIEW = 96.0;

    /**
     * Cap on not-yet-placed entries across all jobs. It is only checked before a job starts, so
     * one large job can push flight above it.
     */
    private static final int MAX_FLIGHT = 15000;

    /**
     * Job creation stops once half of this (2.5 ms) has passed in a tick, and block placement
     * stops at the full 5 ms; draining batches has its own 2 ms check.
     */
    private static final long TICK_BUDGET_NS = 5_000_000L;

    /**
     * Shared source for job seeds and for the scheduled-tick delay of restored crow blocks.
     */
    private static final RandomSource RND = RandomSource.create();

    /**
     * Positions broken at the same game time with the same group id. Group 0 means ungrouped;
     * those entries are later bucketed by section.
     */
    private static final class Batch {
        final long at;
        final long group;
        final LongArrayList pos = new LongArrayList();

        Batch(long at, long group) {
            this.at = at;
            this.group = group;
        }
    }

    /**
     * Parallel arrays indexed alike. left counts entries not yet done, solids counts non-water
     * entries not yet done, and delays are measured in ticks from start.
     */
    private static final class Job {
        final long[] pos;
        final BlockState[] st;
        final int[] delay;
        final boolean[] done;
        final Vec3 centre;
        final int cx, cz, minY, maxY, seed;
        int left;
        int solids;
        long start;

        /**
         * Takes ownership of both arrays; callers pass at least one entry.
         */
        Job(long[] pos, BlockState[] st, long start) {
            this.pos = pos;
            this.st = st;
            for (BlockState s : st) {
                solids += s.is(Blocks.WATER) ? 0 : 1;
            }

            // Water only counts towards the bounds when the job has no solid blocks
            int lowY = Integer.MAX_VALUE;
            int topY = Integer.MIN_VALUE;
            int n = 0;
            double sx = 0;
            double sz = 0;
            // n ends up at least 1: if there are solids, one of them is counted, and otherwise
            // every entry is counted. Example: solid blocks at x 3 and 4 give sx/n = 3.5, so cx is
            // 3.
            for (int i = 0; i < pos.length; i++) {
                if (solids > 0 && st[i].is(Blocks.WATER)) {
                    continue;
                }
                long p = pos[i];
                int y = BlockPos.getY(p);
                lowY = Math.min(lowY, y);
                topY = Math.max(topY, y);
                sx += BlockPos.getX(p);
                sz += BlockPos.getZ(p);
                n++;
            }
            minY = lowY;
            maxY = topY;
            cx = (int) Math.floor(sx / n);
            cz = (int) Math.floor(sz / n);
            // Centre is one block above the highest counted block, in the middle of the average
            // column.
            centre = new Vec3(cx + 0.5, topY + 1, cz + 0.5);
            // The seed, minY and maxY also go into the payload sent by send, alongside the
            // per-block delays computed from them.
            seed = RND.nextInt(1 << 20);
            delay = new int[pos.length];
            done = new boolean[pos.length];
            left = pos.length;
            for (int i = 0; i < pos.length; i++) {
                // Delay for each block in ticks after start; place skips the block until that much
                // time has passed.
                delay[i] = StrikeShape.restoreDelay(BlockPos.of(pos[i]), cx, cz, minY, maxY, seed);
            }
            this.start = start;
        }
    }

    /**
     * Packed position to the state id to restore, with -1 for no record. An entry is removed when
     * its position joins a job, when a block is placed there, or by clear.
     */
    private static final Long2IntOpenHashMap STATE = new Long2IntOpenHashMap();

    /**
     * Batches are drained from the front in order, so a batch that is not yet due holds back every
     * batch behind it.
     */
    private static final ArrayDeque<Batch> BATCHES = new ArrayDeque<>();

    /**
     * Keys are cell(k), which is never negative, for ungrouped entries and -group for grouped
     * ones. Group ids start at 1, so the two kinds of key never collide.
     */
    private static final Long2ObjectOpenHashMap<LongArrayList> READY = new Long2ObjectOpenHashMap<>();

    /**
     * Positions where a non-Ronova actor put a block into air or a replaceable block; breaking
     * such a block later queues no restore.
     */
    private static final LongOpenHashSet PLACED = new LongOpenHashSet();

    /**
     * Positions taken into a job and not yet done, with their state ids, so openNear still sees
     * them after they leave STATE.
     */
    private static final Long2IntOpenHashMap INFLIGHT = new Long2IntOpenHashMap();

    /**
     * Positions filled while byRonova was true; these also queue no restore when Ronova removes
     * them again.
     */
    private static final LongOpenHashSet OWNED = new LongOpenHashSet();

    /**
     * Set by actor(), and only honoured during the same server tick as the call.
     */
    private static UUID actor;
    private static int actorTick;

    private static final List<Job> JOBS = new ArrayList<>();

    /**
     * Nesting depth of quiet sections; changed ignores all events while it is above zero.
     */
    private static int quiet;
    /**
     * Sum of not-done entries over JOBS: raised by the size of each new job and lowered once per
     * finished entry.
     */
    private static int flight;

    /**
     * Number of entries of the head batch already moved into READY; drain resumes there after a
     * budget break, and save skips them.
     */
    private static int headDone;

    /**
     * Next group id. It starts at 1 because 0 marks ungrouped batches.
     */
    private static long groups = 1L;

    /**
     * Batches with at up to this value are due whatever the wait; restoreNow raises it to the
     * current game time on the next tick.
     */
    private static long dueAll = Long.MIN_VALUE;

    private static long lastSave;
    private static boolean dueNow;
    private static boolean loaded;
    private static boolean dirty;

    /**
     * Read by clear while the I/O pool may be writing. It is true from just before a write starts
     * until that write's finally block.
     */
    private static volatile boolean saving;

    private static MinecraftServer server;

    /**
     * Cached READY keys, nearest first. Keys added after the sort wait for the next re-sort, and
     * keys already taken are skipped.
     */
    private static long[] order = new long[0];
    private static int orderAt;

    /**
     * Turns on timing counters and a summary log every 100 game ticks.
     */
    public static boolean PERF;
    private static long perfTickNs;
    private static long perfTickMax;
    private static long perfChangedNs;
    private static long perfSaveNs;
    private static int perfChanged;
    private static int perfPlaced;
    private static int perfTicks;

    private AfterlifeRestore() {
    }

    /**
     * Runs r with changed muted. The counter nests, and the finally block restores it even if r
     * throws.
     */
    public static void quiet(Runnable r) {
        quiet++;
        try {
            r.run();
        } finally {
            quiet--;
        }
    }

    /**
     * Package-level form of quiet; every enter needs a matching exit, or changed stays muted.
     */
    static void enter() {
        quiet++;
    }

    static void exit() {
        quiet--;
    }

    static {
        STATE.defaultReturnValue(-1);
        INFLIGHT.defaultReturnValue(-1);
    }

    /**
     * Configured delay in seconds converted to ticks; negatives become 0. Example: 30.0 gives 600,
     * while 0.04 gives 0.8, which truncates to 0 and disables queueing.
     */
    private static long ticks() {
        return (long) (20.0 * Math.max(0.0, RonovaConfig.RESTORE_AFTER.get()));
    }

    static boolean enabled() {
        return ticks() > 0;
    }

    public static boolean isQuiet() {
        return quiet > 0;
    }

    /**
     * Marks player as the source of block changes for the current server tick; null clears it.
     */
    public static void actor(ServerPlayer player) {
        actor = player == null ? null : player.getUUID();
        actorTick = player == null ? 0 : player.level().getServer().getTickCount();
    }

    /**
     * True only while the marked actor's tick equals the server's current tick and RonovaStatus
     * accepts the actor.
     */
    private static boolean byRonova() {
        return actor != null && server != null
                && actorTick == server.getTickCount()
                && RonovaStatus.is(actor);
    }

    /**
     * Hook for block changes. A removal queues a restore unless the block was player-placed, or
     * Ronova-placed and removed by Ronova. A placement into air or a replaceable block cancels any
     * pending restore and records who placed it.
     */
    public static void changed(ServerLevel level, BlockPos pos, BlockState old, BlockState now) {
        if (quiet > 0) {
            return;
        }
        long t0 = PERF ? System.nanoTime() : 0;

        server = level.getServer();
        long k = pos.asLong();
        // Liquid flowing in counts as a removal, so water filling a hole does not stop the lost
        // block from being restored.
        boolean gone = now.isAir() || now.getBlock() instanceof BaseFireBlock || now.getBlock() instanceof LiquidBlock;
        boolean ronova = byRonova();
        if (gone) {
            if (PLACED.remove(k)) {
                dirty = true;
            } else if (ronova && OWNED.remove(k)) {
                dirty = true;
            } else if (!(old.getBlock() instanceof BaseFireBlock)
                    && !STATE.containsKey(k)
                    && StrikeShape.breakable(old)
                    && ticks() > 0) {

                // Queued ungrouped at the current game time, so it joins the last batch if that
                // batch has the same time and group 0.
                add(k, Block.getId(old), level.getGameTime(), 0);
            }
        } else if ((old.isAir() || old.canBeReplaced())
                && !(now.getBlock() instanceof BaseFireBlock)
                && !now.is(Blocks.LIGHT)) {
            // Cancels a pending restore. The position stays in its batch, but the drain skips it
            // because it is no longer in STATE.
            STATE.remove(k);
            if (ronova) {
                PLACED.remove(k);
                OWNED.add(k);
            } else {
                OWNED.remove(k);
                PLACED.add(k);
            }
            dirty = true;
        }

        if (PERF) {
            perfChangedNs += System.nanoTime() - t0;
            perfChanged++;
        }
    }

    /**
     * Appends to the tail batch when its time and group match, and otherwise starts a new batch.
     * Callers check STATE first, so an existing record is rarely overwritten.
     */
    private static void add(long k, int state, long at, long group) {
        Batch b = BATCHES.peekLast();
        if (b == null || b.at != at || b.group != group) {
            b = new Batch(at, group);
            BATCHES.addLast(b);
        }
        b.pos.add(k);
        STATE.put(k, state);
        dirty = true;
    }

    /**
     * Queues old without the breakable or fire checks that changed applies.
     */
    static void record(ServerLevel level, BlockPos pos, BlockState old) {
        long k = pos.asLong();
        if (!STATE.containsKey(k) && ticks() > 0) {
            add(k, Block.getId(old), level.getGameTime(), 0);
        }
    }

    /**
     * Gives the whole list one fresh group id, so all of its still-recorded entries share one
     * READY list and become one job. Player-placed positions are removed from PLACED and skipped,
     * and already recorded positions keep their earlier batch.
     */
    static void addGroup(ServerLevel level, List<BlockPos> pos, List<BlockState> st, long now) {
        server = level.getServer();
        if (ticks() <= 0) {
            return;
        }
        long g = groups++;
        for (int i = 0; i < pos.size(); i++) {
            long k = pos.get(i).asLong();
            if (PLACED.remove(k) || STATE.containsKey(k)) {
                continue;
            }
            add(k, Block.getId(st.get(i)), now, g);
        }
    }

    static boolean placed(long k) {
        return PLACED.contains(k);
    }

    // Key of the 16x16x16 section containing the position
    private static long cell(long k) {
        // x, y and z are shifted right by 4 and packed into bits 32 to 53, 22 to 31 and 0 to 21,
        // so the key is never negative. Example: (35, 70, -20) gives sections 2, 4 and -2, so the
        // key is 2<<32 | 4<<22 | 0x3FFFFE.
        return ((long) (BlockPos.getX(k) >> 4) & 0x3FFFFFL) << 32
                ^ ((long) (BlockPos.getY(k) >> 4) & 0x3FF) << 22
                ^ ((long) (BlockPos.getZ(k) >> 4) & 0x3FFFFFL);
    }

    /**
     * Wraps tick0 so the timing is taken even if it throws. Counters are logged and reset when the
     * game time is a multiple of 100.
     */
    static void tick(ServerLevel level, long now) {
        long t0 = System.nanoTime();
        try {
            tick0(level, now, t0);
        } finally {
            if (PERF) {
                long dt = System.nanoTime() - t0;
                perfTickNs += dt;
                perfTickMax = Math.max(perfTickMax, dt);
                perfTicks++;
                if (now % 100 == 0) {
                    int ready = 0;
                    for (var list : READY.values()) {
                        ready += list.size();
                    }
                    Ronova.LOGGER.info("[restore-perf] recs {} placed-set {} ready {} jobs {} in-flight {} | placed/5s {} | tick avg {} max {} ms | changed/5s {} ({} ms) | save {} ms | server mspt {} | heap {} MB",
                            STATE.size(), PLACED.size(), ready, JOBS.size(), flight, perfPlaced,
                            String.format("%.2f", perfTickNs / 1e6 / Math.max(1, perfTicks)),
                            String.format("%.1f", perfTickMax / 1e6),
                            perfChanged, perfChangedNs / 1_000_000, perfSaveNs / 1_000_000,
                            String.format("%.1f", level.getServer().getAverageTickTimeNanos() / 1e6),
                            (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20);
                    perfSaveNs = perfChangedNs = perfTickMax = perfTickNs = 0;
                    perfTicks = perfPlaced = perfChanged = 0;
                }
            }
        }
    }

    /**
     * Step order per tick: lazy load, restoreNow handling, draining due batches, starting jobs,
     * placing blocks, then a periodic save.
     */
    private static void tick0(ServerLevel level, long now, long t0) {
        server = level.getServer();
        // load runs on the first tick after start or after clear, because clear resets loaded.
        if (!loaded) {
            loaded = true;
            load(level);
        }
        long wait = ticks();

        if (dueNow) {
            dueNow = false;
            dueAll = now;
        }

        while (!BATCHES.isEmpty()) {
            Batch b = BATCHES.peekFirst();
            // A batch is due when at is not above dueAll, when restoring is disabled, or once wait
            // ticks have passed. Example: with wait 600, a batch at 1000 becomes due at 1600.
            if (b.at > dueAll && (wait <= 0 || now - b.at < wait)) {
                break;
            }
            int i;
            for (i = headDone; i < b.pos.size(); i++) {

                // Check the time budget every 4096 entries; resume from headDone next tick
                if ((i & 0xFFF) == 0 && i > headDone
                        && System.nanoTime() - t0 > 2_000_000L) {
                    break;
                }
                long k = b.pos.getLong(i);

                if (!STATE.containsKey(k)) {
                    continue;
                }
                // Grouped entries share one list per group; ungrouped ones share a list per
                // 16-block section.
                long key = b.group != 0 ? -b.group : cell(k);
                var list = READY.get(key);
                if (list == null) {
                    READY.put(key, list = new LongArrayList());
                }
                list.add(k);
            }
            if (i < b.pos.size()) {
                headDone = i;
                break;
            }
            BATCHES.pollFirst();
            headDone = 0;
        }

        if (!READY.isEmpty() && flight < MAX_FLIGHT) {
            // Re-sorts when the order is empty or the counter runs out. After a sort the counter
            // reads 20, so the next sort comes on the 21st pass through this block.
            if (orderAt-- <= 0 || order.length == 0) {
                order = sortByDistance(level);
                orderAt = 20;
            }
            for (long key : order) {
                if (flight >= MAX_FLIGHT || System.nanoTime() - t0 > TICK_BUDGET_NS / 2) {
                    break;
                }

                var list = READY.get(key);
                // Lists whose first position's chunk is not loaded stay in READY and are tried on
                // later ticks.
                if (list == null || !level.hasChunkAt(BlockPos.of(list.getLong(0)))) {
                    continue;
                }
                READY.remove(key);
                long[] p = new long[list.size()];
                BlockState[] s = new BlockState[list.size()];
                int n = 0;
                for (int i = 0; i < list.size(); i++) {
                    long k = list.getLong(i);

                    // Returns -1 for positions cancelled since queueing or already taken by an
                    // earlier list, so each position joins at most one job.
                    int id = STATE.remove(k);
                    if (id < 0) {
                        continue;
                    }
                    p[n] = k;
                    s[n++] = Block.stateById(id);

                    INFLIGHT.put(k, id);
                }
                if (n == 0) {
                    continue;
                }
                // Trims the arrays when some entries were skipped, because Job counts and iterates
                // every slot.
                if (n < p.length) {
                    p = Arrays.copyOf(p, n);
                    s = Arrays.copyOf(s, n);
                }
                Job job = new Job(p, s, now);
                JOBS.add(job);
                flight += n;
                // Payloads go out when the job starts, before any block is placed.
                send(level, job);
                dirty = true;
            }
        }

        // Jobs not reached within the budget keep their place in the list and continue next tick.
        var jobIt = JOBS.iterator();
        while (jobIt.hasNext() && System.nanoTime() - t0 <= TICK_BUDGET_NS) {
            Job job = jobIt.next();
            if (place(level, job, now)) {
                jobIt.remove();
            }
        }

        // Saves every 1200 ticks while dirty, or every 6000 once more than 300,000 records are
        // held, and never while a previous write is still running.
        if (dirty && now - lastSave >= (STATE.size() > 300_000 ? 6000 : 1200) && !saving) {
            lastSave = now;
            save(false);
        }
    }

    /**
     * Ranks READY keys by the squared distance from each list's first position to the nearest
     * player in this level, counting vertical distance at half weight. Example: a player at (0,
     * 64, 0) and a list at (10, 72, 0) give 100 + 64 × 0.25 = 116.
     */
    private static long[] sortByDistance(ServerLevel level) {
        long[] keys = READY.keySet().toLongArray();
        double[] d = new double[keys.length];
        List<ServerPlayer> ps = level.players();
        for (int i = 0; i < keys.length; i++) {
            var list = READY.get(keys[i]);
            long k = list.getLong(0);
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : ps) {
                double dx = BlockPos.getX(k) - p.getX();
                double dy = BlockPos.getY(k) - p.getY();
                double dz = BlockPos.getZ(k) - p.getZ();
                best = Math.min(best, dx * dx + dy * dy * 0.25 + dz * dz);
            }
            d[i] = best;
        }

        // Boxed indices allow a comparator over d. Object sorting is stable, so keys keep their
        // set order when no players are present and every distance is MAX_VALUE.
        Integer[] idx = new Integer[keys.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> Double.compare(d[a], d[b]));
        long[] out = new long[keys.length];
        for (int i = 0; i < idx.length; i++) {
            out[i] = keys[idx[i]];
        }
        return out;
    }

    /**
     * Sends the job's entries to players within VIEW of its centre. With no viewers nothing is
     * sent, but the job is still placed on the server.
     */
    private static void send(ServerLevel level, Job job) {

        List<ServerPlayer> viewers = new ArrayList<>(Viewers.around(level, job.centre, VIEW));
        if (viewers.isEmpty()) {
            return;
        }

        // Split into payloads of at most 2048 entries
        List<AfterlifeRestorePayload.Entry> part = new ArrayList<>();
        // Running to pos.length inclusive makes the last pass flush the remainder. Example: 5000
        // entries go out as 2048, 2048 and 904.
        for (int i = 0; i <= job.pos.length; i++) {

            if (i == job.pos.length || part.size() >= 2048) {
                if (!part.isEmpty()) {
                    AfterlifeRestorePayload pl = new AfterlifeRestorePayload(
                            job.centre, job.seed, job.minY, job.maxY, List.copyOf(part));
                    for (ServerPlayer p : viewers) {
                        Services.NETWORK.sendToPlayer(p, pl);
                    }
                    part.clear();
                }
                if (i == job.pos.length) {
                    break;
                }
            }
            part.add(new AfterlifeRestorePayload.Entry(BlockPos.of(job.pos[i]), Block.getId(job.st[i])));
        }
    }

    /**
     * True if any of the six neighbours holds a fluid.
     */
    private static boolean nearFluid(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (!level.getFluidState(pos.relative(d)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a side or lower neighbour is still waiting to be restored to a non-water block and
     * is currently air or replaceable, so water placed now could flow through that gap.
     */
    private static boolean openNear(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (d == Direction.UP) {
                continue;
            }
            BlockPos n = pos.relative(d);
            int id = STATE.get(n.asLong());
            if (id < 0) {
                id = INFLIGHT.get(n.asLong());
            }
            if (id < 0) {
                continue;
            }
            if (Block.stateById(id).is(Blocks.WATER)) {
                continue;
            }
            BlockState cur = level.getBlockState(n);
            if (cur.isAir() || cur.canBeReplaced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places each entry whose delay has passed and returns true once every entry is done. Entries
     * held back by water rules or by a player standing in the spot are retried on later ticks.
     */
    private static boolean place(ServerLevel level, Job job, long now) {
        long t = now - job.start;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < job.pos.length; i++) {
            if (job.done[i] || t < job.delay[i]) {
                continue;
            }
            cursor.set(job.pos[i]);
            boolean water = job.st[i].is(Blocks.WATER);

            // Water waits until the solids are back and no restorable neighbour is still open
            if (water && (job.solids > 0 || openNear(level, cursor))) {
                continue;
            }

            BlockState cur = level.getBlockState(cursor);
            // Something solid already fills the spot, so the entry is finished without overwriting
            // it. Light blocks count as empty and get replaced.
            if (!cur.isAir() && !cur.canBeReplaced() && !cur.is(Blocks.LIGHT)) {
                job.done[i] = true;
                job.left--;
                flight--;
                INFLIGHT.remove(job.pos[i]);
                if (!water) {
                    job.solids--;
                }
                continue;
            }

            {
                // Skips a block whose cell overlaps any non-spectator player, so nobody is placed
                // inside a block.
                AABB box = new AABB(cursor);
                boolean inside = false;
                for (ServerPlayer p : level.players()) {
                    if (!p.isSpectator() && p.getBoundingBox().intersects(box)) {
                        inside = true;
                    }
                }
                if (inside) {
                    continue;
                }
            }

            // Water, and any block next to a fluid, is placed with flag 16 as well.
            int flags = FLAGS_PLACE;
            if (water) {
                flags |= 16;
            } else if (nearFluid(level, cursor)) {
                flags |= 16;
            }
            level.setBlock(cursor, job.st[i], flags);

            // Restored crow blocks get a scheduled tick 20 to 39 ticks later.
            if (job.st[i].getBlock() instanceof CrowBlock) {
                level.scheduleTick(cursor.immutable(), job.st[i].getBlock(), 20 + RND.nextInt(20));
            }
            job.done[i] = true;
            job.left--;
            flight--;
            INFLIGHT.remove(job.pos[i]);
            if (!water) {
                job.solids--;
            }
            perfPlaced++;
        }
        return job.left <= 0;
    }

    /**
     * Takes effect on the next tick, making every batch recorded up to that tick's game time due
     * at once.
     */
    public static void restoreNow() {
        dueNow = true;
    }

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("ronova_restore.bin");
    }

    /**
     * Builds its snapshot on the calling thread: a cloned STATE map and arrays of batches, placed
     * and owned positions. The encoding and file write then run either inline (sync) or on the I/O
     * pool.
     */
    private static void save(boolean sync) {
        if (server == null || !loaded) {
            return;
        }

        long t0 = System.nanoTime();

        // Cleared before the snapshot, so changes made during an async write mark the state dirty
        // again.
        dirty = false;
        Long2IntOpenHashMap state = STATE.clone();
        int batchCount = BATCHES.size();
        long[][] batchInfo = new long[batchCount + 1][];
        long[][] batchPos = new long[batchCount + 1][];
        int batchIndex = 0;
        for (Batch b : BATCHES) {
            batchInfo[batchIndex] = new long[]{b.at, b.group};
            long[] all = b.pos.toLongArray();
            // The head batch's first headDone entries are already in READY and are saved there
            // instead.
            batchPos[batchIndex] = batchIndex == 0 && headDone > 0
                    ? Arrays.copyOfRange(all, headDone, all.length) : all;
            batchIndex++;
        }

        // Ready entries and unplaced job entries are saved together. Job entries were removed from
        // STATE, so their ids are put back into the cloned map.
        LongArrayList restorePos = new LongArrayList();
        for (var list : READY.values()) {
            restorePos.addAll(list);
        }
        for (Job j : JOBS) {
            for (int i = 0; i < j.pos.length; i++) {
                if (!j.done[i]) {
                    restorePos.add(j.pos[i]);
                    state.put(j.pos[i], Block.getId(j.st[i]));
                }
            }
        }
        // Ready and in-flight positions are saved as one batch that is already due
        batchInfo[batchCount] = new long[]{Long.MIN_VALUE / 2, 0};
        // The halved minimum keeps now - at from overflowing when the batch is reloaded and
        // checked for being due.
        batchPos[batchCount] = restorePos.toLongArray();
        long[] placed = PLACED.toLongArray();
        long[] owned = OWNED.toLongArray();
        Path path = file(server);

        perfSaveNs += System.nanoTime() - t0;

        Runnable write = () -> {
            try {

                // Maps state ids to palette slots, so each distinct state is written once as SNBT
                // text and read back through the block registry on load.
                Int2IntOpenHashMap palette = new Int2IntOpenHashMap();
                palette.defaultReturnValue(-1);
                List<String> snbt = new ArrayList<>();
                int[][] batchSlots = new int[batchPos.length][];
                int n = 0;
                for (int bi = 0; bi < batchPos.length; bi++) {
                    long[] positions = batchPos[bi];
                    int[] slots = new int[positions.length];
                    for (int i = 0; i < positions.length; i++) {
                        // Positions with no state, such as cancelled ones, get slot -1 and are
                        // left out of the file.
                        int id = state.get(positions[i]);
                        if (id < 0) {
                            slots[i] = -1;
                            continue;
                        }
                        int slot = palette.get(id);
                        if (slot < 0) {
                            slot = snbt.size();
                            palette.put(id, slot);
                            snbt.add(NbtUtils.writeBlockState(Block.stateById(id)).toString());
                        }
                        slots[i] = slot;
                        n++;
                    }
                    batchSlots[bi] = slots;
                }
                // With nothing to keep, the file is removed instead of written empty.
                if (n == 0 && placed.length == 0 && owned.length == 0) {
                    Files.deleteIfExists(path);
                    return;
                }
                // Writes to a sibling temporary file and moves it into place atomically, so an
                // interrupted write leaves the previous file intact.
                Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp), 1 << 16)))) {
                    // Version 3 layout: palette strings, batches of (at, group, count, then
                    // position and slot pairs), placed positions, and owned positions. load also
                    // accepts version 2, which has no owned section.
                    out.writeInt(3);
                    out.writeInt(snbt.size());
                    for (String s : snbt) {
                        byte[] b = s.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(b.length);
                        out.write(b);
                    }
                    out.writeInt(batchPos.length);
                    for (int bi = 0; bi < batchPos.length; bi++) {
                        out.writeLong(batchInfo[bi][0]);
                        out.writeLong(batchInfo[bi][1]);
                        // The count excludes -1 slots to match the pairs written below.
                        int c = 0;
                        for (int slot : batchSlots[bi]) {
                            c += slot >= 0 ? 1 : 0;
                        }
                        out.writeInt(c);
                        for (int i = 0; i < batchPos[bi].length; i++) {
                            if (batchSlots[bi][i] < 0) {
                                continue;
                            }
                            out.writeLong(batchPos[bi][i]);
                            out.writeInt(batchSlots[bi][i]);
                        }
                    }
                    out.writeInt(placed.length);
                    for (long k : placed) {
                        out.writeLong(k);
                    }
                    out.writeInt(owned.length);
                    for (long k : owned) {
                        out.writeLong(k);
                    }
                }
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Ronova.LOGGER.warn("afterlife restore: cannot write {}", path, e);
            } finally {
                // Resets the flag even when the write fails, so clear does not spin forever.
                saving = false;
            }
        };
        // Set before the write is started, so a tick or clear that runs right after sees the write
        // as running.
        saving = true;
        if (sync) {
            write.run();
        } else {
            Util.ioPool().execute(write);
        }
    }

    /**
     * Reads the two text formats first, deleting each file once it has been read, and then the
     * binary file. Positions already recorded are skipped, so a text entry wins over a binary one
     * at the same position.
     */
    private static void load(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        int n = 0;
        n += loadText(level, root.resolve("ronova_strikes.txt"), true);
        n += loadText(level, root.resolve("ronova_restore.txt"), false);

        Path path = file(level.getServer());
        if (Files.exists(path)) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path), 1 << 16)))) {
                int ver = in.readInt();
                // Files with any other version are ignored without a warning.
                if (ver == 2 || ver == 3) {
                    int np = in.readInt();
                    BlockState[] palette = new BlockState[np];
                    for (int i = 0; i < np; i++) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        try {
                            palette[i] = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK),
                                    TagParser.parseCompoundFully(new String(b, StandardCharsets.UTF_8)));
                        } catch (Exception e) {
                            // States that no longer parse become null, and their entries are
                            // dropped below.
                            palette[i] = null;
                        }
                    }
                    int batchCount = in.readInt();
                    for (int i = 0; i < batchCount; i++) {
                        long at = in.readLong();
                        long group = in.readLong();
                        int count = in.readInt();
                        for (int k = 0; k < count; k++) {
                            long pos = in.readLong();
                            int slot = in.readInt();
                            if (slot < 0 || slot >= np || palette[slot] == null || STATE.containsKey(pos)) {
                                continue;
                            }
                            add(pos, Block.getId(palette[slot]), at, group);
                            // Moves the group counter past loaded ids, so new groups do not share
                            // a READY key with loaded ones.
                            groups = Math.max(groups, group + 1);
                            n++;
                        }
                    }
                    int npl = in.readInt();
                    for (int i = 0; i < npl; i++) {
                        PLACED.add(in.readLong());
                    }
                    if (ver >= 3) {
                        int nr = in.readInt();
                        for (int i = 0; i < nr; i++) {
                            OWNED.add(in.readLong());
                        }
                    }
                }
            } catch (IOException e) {
                Ronova.LOGGER.warn("afterlife restore: cannot read {}", path, e);
            }
        }
        if (n + PLACED.size() + OWNED.size() > 0) {
            Ronova.LOGGER.info("afterlife restore: {} broken blocks to restore, {} placed by players, {} placed by Ronova", n, PLACED.size(), OWNED.size());
        }
        // Reading the file sets dirty through add; clearing it avoids rewriting what was just
        // loaded.
        dirty = false;
    }

    /**
     * Legacy lines are "x y z snbt"; the current format uses "P x y z" for placed blocks and "R x
     * y z at group snbt" for restores. The split limit keeps spaces inside the SNBT. Returns the
     * number of restore lines accepted, and deletes the file only if it was read without an I/O
     * error.
     */
    private static int loadText(ServerLevel level, Path path, boolean legacy) {
        if (!Files.exists(path)) {
            return 0;
        }
        int n = 0;
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String[] f = line.split(" ", legacy ? 4 : 7);
                try {
                    if (legacy && f.length == 4) {
                        n += put(level, f[0], f[1], f[2], Long.MIN_VALUE / 2, 0, f[3]) ? 1 : 0;
                    } else if (!legacy && f[0].equals("P") && f.length >= 4) {
                        PLACED.add(BlockPos.asLong(
                                Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                    } else if (!legacy && f[0].equals("R") && f.length == 7) {
                        n += put(level, f[1], f[2], f[3],
                                Long.parseLong(f[4]), Long.parseLong(f[5]), f[6]) ? 1 : 0;
                    }
                } catch (NumberFormatException e) {
                    Ronova.LOGGER.warn("afterlife restore: bad line {}", line);
                }
            }
            Files.deleteIfExists(path);
        } catch (IOException e) {
            Ronova.LOGGER.warn("afterlife restore: cannot read {}", path, e);
        }
        return n;
    }

    /**
     * Returns true whenever the line parses, even if the position was already recorded and nothing
     * was added, so load's count can include such lines.
     */
    private static boolean put(ServerLevel level, String x, String y, String z, long at, long group, String snbt) {
        try {
            BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK),
                    TagParser.parseCompoundFully(snbt));
            long k = BlockPos.asLong(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(z));
            if (!STATE.containsKey(k)) {
                add(k, Block.getId(state), at, group);
            }
            return true;
        } catch (Exception e) {
            Ronova.LOGGER.warn("afterlife restore: bad entry {} {} {} {}", x, y, z, snbt);
            return false;
        }
    }

    /**
     * Writes pending work to disk, waiting first for any running async write so two writers never
     * share the temporary file. It then resets all state, and the next tick reloads from the file.
     * The group counter is not reset.
     */
    static void clear() {
        // save itself does nothing unless load has already run.
        if (server != null && (dirty || !JOBS.isEmpty() || !READY.isEmpty() || !BATCHES.isEmpty())) {
            while (saving) {
                Thread.onSpinWait();
            }
            save(true);
        }
        STATE.clear();
        BATCHES.clear();
        READY.clear();
        PLACED.clear();
        OWNED.clear();
        INFLIGHT.clear();
        actor = null;
        JOBS.clear();
        order = new long[0];
        flight = 0;
        headDone = 0;
        dueAll = Long.MIN_VALUE;

        lastSave = 0;
        loaded = false;
        dirty = false;
        quiet = 0;
        server = null;
    }
}
