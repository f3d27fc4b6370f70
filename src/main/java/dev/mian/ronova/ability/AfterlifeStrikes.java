package dev.mian.ronova.ability;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Strikes in the Afterlife: volleys of pillars aimed ahead of a player, each
 * announced by a warning effect and then carving a hole whose blocks are
 * handed to {@link AfterlifeRestore} as one group.
 */
public final class AfterlifeStrikes {
    private AfterlifeStrikes() {}

    /** Warning effect sent for each queued pillar. */
    public static final Identifier FX_WARN = Ronova.id("afterlife_strike_warn");
    /** Effect sent when a pillar comes down. */
    public static final Identifier FX_STRIKE = Ronova.id("afterlife_strike");

    /** Ticks between the warning and the strike. */
    static final int WARN = 18;
    /** Spacing between a volley's pillars, and from a strike to its smash. */
    static final int CHAIN_GAP = 7;
    /** Radius within which effects are sent. */
    private static final double VIEW = 220.0;
    /** The smash's block update: clients are told, no neighbour updates, no
     * shape updates, no drops. */
    private static final int FLAGS_BREAK = 50;
    /** Shared random source. */
    private static final RandomSource RND = RandomSource.create();

    /** One pillar of the volley. */
    private record Strike(int x, int y, int z, int seed, long at, UUID target) {}

    /** Game time at which each player may next draw a strike. */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    /** Position samples taken once a second. */
    private static final Map<UUID, Vec3[]> WAS = new HashMap<>(); // [0]=prev [1]=now

    /** Queued pillars, in the order they land. Drained by {@link #tickWorld}. */
    private static final List<Strike> QUEUE = new ArrayList<>();

    /** How many water blocks one smash will drain before deciding it is not a
     * pocket and leaving the water alone. */
    private static final int DRAIN_MAX = 600;

    /** Called every tick for a player inside; decides whether this player
     *  draws a strike now. */
    static void tick(ServerPlayer p, ServerLevel al, long now, boolean held) {
        UUID id = p.getUUID();
        // Once a second, keep the previous and current position; a large jump
        // (teleport, respawn) restarts the samples.
        if (now % 20 == 0) {
            Vec3[] was = WAS.get(id);
            Vec3 pos = p.position();
            // The squared distance 10_000 means a move of more than 100 blocks within one second.
            // Such a move resets both samples to the new position, so no heading is taken from it.
            boolean jump = was == null || was[1].distanceToSqr(pos) > 10_000; // respawned, tracked again
            WAS.put(id, new Vec3[] {jump ? pos : was[1], pos});
        }
        if (!RonovaConfig.STRIKES.get() || !eligible(p)) return;

        Long next = NEXT.get(id);
        if (next == null) { // first sight: not the instant they arrived being shelled
            // The first strike for a newly seen player waits 25 to 60 seconds, which is 500 to
            // 1200 ticks.
            NEXT.put(id, now + 20L * (25 + RND.nextInt(36)));
            return;
        }
        if (now < next) return;
        // Held, in the air, or no spot found: try again in a second.
        if (held || !p.onGround() || !aim(p, al, now, false)) {
            NEXT.put(id, now + 20L);
            return;
        }
        // The configured mean is in seconds and is never below 5. The next draw falls between 0.6
        // and 1.4 times the mean. For example, a mean of 30 gives 360 to 840 ticks.
        double mean = Math.max(5, RonovaConfig.STRIKE_INTERVAL.get());
        NEXT.put(id, now + (long) (20 * mean * (0.6 + 0.8 * RND.nextDouble())));
    }

    private static boolean eligible(ServerPlayer p) {
        GameType g = p.gameMode();
        return p.isAlive()
                && g != GameType.SPECTATOR && g != GameType.CREATIVE
                && !RonovaStatus.is(p);
    }

    /** Chooses a landing spot ahead of the player and queues the volley.
     *  Unless forced, spots with another player close by are refused. */
    static boolean aim(ServerPlayer p, ServerLevel al, long now, boolean force) {
        Vec3[] was = WAS.get(p.getUUID());
        Vec3 dir = was == null ? Vec3.ZERO
                : p.position().subtract(was[0]).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1.5 * 1.5) { // standing still: somewhere they are looking
            dir = Vec3.directionFromRotation(0, p.getYRot());
        }
        dir = dir.normalize();

        // Search ahead along their heading, then fanning out to the sides.
        int[] first = null;
        Vec3 fdir = dir;
        search:
        for (int dist : new int[] {10, 12, 9, 14, 11}) {
            for (int angle : new int[] {0, 20, -20, 40, -40}) {
                Vec3 rot = dir.yRot(angle * Mth.DEG_TO_RAD);
                int[] t = surface(al, p.getX() + rot.x * dist, p.getY(), p.getZ() + rot.z * dist, 3, 8);
                if (t != null && ok(al, t, force)) {
                    first = t;
                    fdir = rot;
                    break search;
                }
            }
        }
        if (first == null) return false;

        // Most volleys are one pillar; some are two or three.
        float roll = RND.nextFloat();
        // One pillar 55% of the time, two 30%, three 15%.
        int count = roll < 0.55f ? 1 : roll < 0.85f ? 2 : 3;
        long at = now + WARN;

        // Each further pillar lands 8 to 10 blocks on along the same heading,
        // CHAIN_GAP ticks after the one before.
        List<int[]> chain = new ArrayList<>();
        chain.add(first);
        int[] last = first;
        for (int i = 1; i < count; i++) {
            int step = 8 + RND.nextInt(3);
            // The +0.5 centres the search on the previous block. The search starts one block above
            // the previous surface, reaching 4 up and 8 down.
            int[] t = surface(al, last[0] + 0.5 + fdir.x * step, last[1] + 1, last[2] + 0.5 + fdir.z * step, 4, 8);
            // The chain stops at the first unusable spot, so a volley can be shorter than the
            // count rolled.
            if (t == null || !ok(al, t, force)) break;
            chain.add(t);
            last = t;
        }
        for (int i = 0; i < chain.size(); i++) {
            int[] t = chain.get(i);
            // The seed is in 0 to 2^20 - 1. It shapes the hole in smash and goes to clients with
            // both effects.
            int seed = RND.nextInt(1 << 20);
            // Pillar i lands i * CHAIN_GAP ticks after the first. Three pillars land at now + 18,
            // now + 25 and now + 32.
            Strike s = new Strike(t[0], t[1], t[2], seed, at + i * (long) CHAIN_GAP, p.getUUID());
            QUEUE.add(s);
            // Sent only to those within view of the spot.
            send(al, centre(s), new AbilityFxPayload(FX_WARN, p.getId(), centre(s),
                    new Vec3(seed, s.at - now, 0)));
        }
        if (Dev.BUILD) {
            Ronova.LOGGER.info("afterlife strike: {} x{} at {} {} {}", p.getScoreboardName(),
                    chain.size(), first[0], first[1], first[2]);
        }
        return true;
    }

    /** The topmost breakable, solid block in the column from {@code up} above
     *  to {@code down} below, with open space above it; null if none or the
     *  chunk is not loaded. */
    private static int[] surface(ServerLevel al, double x, double y, double z, int up, int down) {
        int bx = Mth.floor(x), bz = Mth.floor(z), by = Mth.floor(y);
        // Only the chunk at the starting height is checked. The column never leaves that chunk,
        // since x and z stay fixed.
        if (!al.hasChunkAt(new BlockPos(bx, by, bz))) return null;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int yy = by + up; yy >= by - down; yy--) {
            BlockState state = al.getBlockState(cursor.set(bx, yy, bz));
            // The block must be breakable by a strike and have a collision shape. The block above
            // it must have none.
            if (!StrikeShape.breakable(state) || state.getCollisionShape(al, cursor).isEmpty()) continue;
            BlockState above = al.getBlockState(cursor.set(bx, yy + 1, bz));
            if (!above.getCollisionShape(al, cursor).isEmpty()) continue;
            return new int[] {bx, yy, bz};
        }
        return null;
    }

    /** Whether a landing spot is allowed. */
    private static boolean ok(ServerLevel al, int[] t, boolean force) {
        // nothing within 90 blocks of an exit
        for (int[] exit : RonovaAfterlife.exitsNear(t[0], t[2], 1)) {
            double dx = RonovaAfterlife.cx(exit[0], exit[1]) - t[0];
            double dz = RonovaAfterlife.cz(exit[0], exit[1]) - t[2];
            if (dx * dx + dz * dz < 90 * 90) return false;
        }
        // nothing near an altar at about the same height
        for (int[] altar : RonovaAfterlife.altarsNear(t[0], t[2], 1)) {
            double dx = RonovaAfterlife.cx(altar[0], altar[1]) - t[0];
            double dz = RonovaAfterlife.cz(altar[0], altar[1]) - t[2];
            if (dx * dx + dz * dz < 18 * 18
                    && Math.abs(RonovaAfterlife.height(altar[0], altar[1]) - t[1]) < 30) return false;
        }
        // nobody already standing at the spot
        if (!force) {
            // The margin of 2.5 blocks past the pillar's radius only counts players within 6
            // blocks of the spot's height.
            double r = StrikeShape.radius(0) + 2.5;
            for (ServerPlayer other : al.players()) {
                double dx = other.getX() - (t[0] + 0.5), dz = other.getZ() - (t[2] + 0.5);
                if (dx * dx + dz * dz < r * r && Math.abs(other.getY() - t[1]) < 6) return false;
            }
        }
        // no block of the hole may be one that was placed
        List<BlockPos> hole = StrikeShape.hole(al, t[0], t[1], t[2], 1);
        for (BlockPos q : hole) {
            if (AfterlifeRestore.placed(q.asLong())) return false;
        }
        // Fewer than 12 blocks is refused even when forced.
        return hole.size() >= 12; // anything smaller is not worth a strike
    }

    /** Whether a block lies under or beside a non-spectator player closely
     * enough that breaking it would drop them. */
    static boolean underSoul(ServerLevel al, BlockPos q) {
        for (ServerPlayer other : al.players()) {
            if (other.isSpectator()) continue;
            double dx = other.getX() - (q.getX() + 0.5), dz = other.getZ() - (q.getZ() + 0.5);
            double dy = q.getY() - other.getY(); // height of the block relative to the feet
            if (dx * dx + dz * dz < 2.2 * 2.2 && dy > -10 && dy < 2) return true;
        }
        return false;
    }

    /** Sends an effect to the players within view of a spot. */
    private static void send(ServerLevel al, Vec3 at, AbilityFxPayload fx) {
        for (ServerPlayer v : Viewers.around(al, at, VIEW)) {
            Services.NETWORK.sendToPlayer(v, fx);
        }
    }

    private static Vec3 centre(Strike s) {
        return new Vec3(s.x + 0.5, s.y + 1, s.z + 0.5);
    }

    /** Runs each world tick: sends strike effects when due, smashes what is
     *  due, and drops entries that are long stale. */
    static void tickWorld(ServerLevel al, long now) {
        var it = QUEUE.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            // More than CHAIN_GAP + 40 = 47 ticks past its time, an entry is dropped without
            // smashing. This check must come before the smash check below.
            if (now > s.at + CHAIN_GAP + 40) { // stranded past any catching up: forgotten, not striking
                it.remove();
                continue;
            }
            // The strike effect is sent only on the exact tick. A skipped tick loses the effect
            // but not the smash.
            if (now == s.at) {
                ServerPlayer tp = al.getServer().getPlayerList().getPlayer(s.target);
                send(al, centre(s), new AbilityFxPayload(FX_STRIKE,
                        tp != null ? tp.getId() : -1, centre(s), new Vec3(s.seed, 0, 0)));
            }
            if (now >= s.at + CHAIN_GAP) { // catching up after a missed tick lands everything at once, in order
                it.remove();
                smash(al, s, now);
            }
        }
    }

    /** The pillar lands. Every block that breaks, including drained water,
     *  goes into one restore group. Blocks under a player are spared. */
    private static void smash(ServerLevel al, Strike s, long now) {
        List<BlockPos> pos = StrikeShape.hole(al, s.x, s.y, s.z, s.seed);
        // Blocks spared here are left out before their states are read, so they never join the
        // restore group.
        pos.removeIf(q -> AfterlifeStrikes.underSoul(al, q) || AfterlifeRestore.placed(q.asLong()));
        if (pos.isEmpty()) return;
        // st is kept index for index with pos. AfterlifeRestore.addGroup receives both lists.
        List<BlockState> st = new ArrayList<>(pos.size());
        for (BlockPos p : pos) st.add(al.getBlockState(p));
        int water = drain(al, pos, st);
        if (Dev.BUILD) {
            Ronova.LOGGER.info("afterlife strike smash at {} {} {}: {} blocks, drained {} water",
                    s.x, s.y, s.z, pos.size() - water, water);
        }
        // Blocks are broken from the end of the list. Drained water, which drain appended last,
        // goes before the hole's own blocks.
        for (int i = pos.size() - 1; i >= 0; i--) {
            al.setBlock(pos.get(i), Blocks.AIR.defaultBlockState(), FLAGS_BREAK);
        }
        if (water > 0) {
            // This is the last water block drain added.
            BlockPos splash = pos.get(pos.size() - 1);
            al.playSound(null, splash, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.2f, 0.7f);
        }
        AfterlifeRestore.addGroup(al, pos, st, now);
    }

    /** Finds the body of water touching the hole and adds it to the blocks to
     *  remove, so it does not pour in. Gives up (returns 0) on unloaded chunks,
     *  on more than {@link #DRAIN_MAX} blocks, or if a player is inside it.
     *  Returns the number of water blocks added. */
    private static int drain(ServerLevel al, List<BlockPos> pos, List<BlockState> st) {
        // Returning 0 leaves pos and st untouched, so the hole is smashed without draining.
        LongOpenHashSet hole = new LongOpenHashSet();
        for (BlockPos p : pos) hole.add(p.asLong());
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        // seed from the rim: water directly beside the hole
        for (BlockPos p : pos) {
            for (Direction d : Direction.values()) {
                // Water directly below the hole is not a seed, but the flood below may still reach
                // water under it from the sides.
                if (d == Direction.DOWN) continue; // never below the hole
                BlockPos q = p.relative(d);
                // hole keeps the flood from re-entering the hole. seen makes each position be
                // looked at once, whether at the rim or in the flood.
                if (hole.contains(q.asLong()) || !seen.add(q.asLong())) continue;
                if (!al.hasChunkAt(q)) return 0; // edge of the loaded world: do not break blind
                if (al.getBlockState(q).is(Blocks.WATER)) queue.add(q);
            }
        }
        List<BlockPos> body = new ArrayList<>();
        LongOpenHashSet bodySet = new LongOpenHashSet();
        while (!queue.isEmpty()) {
            BlockPos q = queue.poll();
            // The check comes before the add, so at most DRAIN_MAX blocks are collected. On
            // reaching the cap, none of the water is taken.
            if (body.size() >= DRAIN_MAX) return 0; // too much water to be a pocket: leave all of it where it is
            body.add(q);
            bodySet.add(q.asLong());
            for (Direction d : Direction.values()) {
                BlockPos r = q.relative(d);
                if (hole.contains(r.asLong()) || !seen.add(r.asLong())) continue;
                if (!al.hasChunkAt(r)) return 0;
                if (al.getBlockState(r).is(Blocks.WATER)) queue.add(r);
            }
        }
        if (body.isEmpty()) return 0;
        // nobody may be inside the water that is being taken
        for (ServerPlayer o : al.players()) {
            if (o.isSpectator()) continue;
            // Inflating by 0.3 counts a player who is only touching the water.
            AABB bb = o.getBoundingBox().inflate(0.3);
            for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(bb.minX, bb.minY, bb.minZ),
                    BlockPos.containing(bb.maxX, bb.maxY, bb.maxZ))) {
                if (bodySet.contains(b.asLong())) return 0;
            }
        }
        // Water states are read now and appended after the hole's blocks, keeping pos and st
        // aligned.
        for (BlockPos q : body) {
            pos.add(q);
            st.add(al.getBlockState(q));
        }
        return body.size();
    }

    /** Forces a strike at the player, if they are in the Afterlife, without
     *  the check for other players standing at the spot. */
    public static boolean force(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel al)) return false;
        // Only the Afterlife dimension is accepted. The strike is aimed at the current game time.
        if (!al.dimension().equals(RonovaAfterlife.KEY)) return false;
        return aim(p, al, al.getGameTime(), true);
    }

    static void forget(UUID id) {
        NEXT.remove(id);
        WAS.remove(id);
    }

    static void clear() {
        NEXT.clear();
        WAS.clear();
        QUEUE.clear();
    }
}
