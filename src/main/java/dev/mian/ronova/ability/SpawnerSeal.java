package dev.mian.ronova.ability;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * SPAWNER SEAL -- marks spawners (both kinds) as sealed for the configured number of seconds.
 * {@link #sealedServer} answers whether a spawner is sealed; nearby players are sent an FX payload
 * per sealed block, and are re-sent live seals on join, dimension change and respawn, and
 * periodically while they are within range.
 */
public final class SpawnerSeal {

    public static final Identifier FX = Ronova.id("spawner_seal");
    /** how far from a seal its viewers are told about it. */
    private static final double VIEW = 128.0;

    /** per-dimension sealed block -> world-tick at which the seal lapses. */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> SEALS = new HashMap<>();

    private SpawnerSeal() {}

    /** a wave seal waiting for the wave front to reach its spawner at game tick {@code at}. */
    private record Pending(ServerLevel level, BlockPos pos, long at, int casterId) {}
    private static final List<Pending> PENDING = new ArrayList<>();

    /** spawner blocks in chunks overlapping the horizontal bbox (x0/z0..x1/z1) that are already
     *  loaded -- never force-loads chunks. */
    private static List<BlockPos> spawners(ServerLevel level, double x0, double z0,
            double x1, double z1) {
        List<BlockPos> out = new ArrayList<>();
        // Floor before shifting so negative coordinates land in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, whereas a plain cast would give 0 and chunk 0.
        int cx0 = (int) Math.floor(x0) >> 4, cz0 = (int) Math.floor(z0) >> 4;
        int cx1 = (int) Math.floor(x1) >> 4, cz1 = (int) Math.floor(z1) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                // getChunkNow yields null for a chunk that is not loaded; such chunks are skipped
                // rather than loaded.
                LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue;
                for (BlockEntity be : ch.getBlockEntities().values())
                    if (be instanceof SpawnerBlockEntity || be instanceof TrialSpawnerBlockEntity)
                        out.add(be.getBlockPos().immutable());
            }
        return out;
    }

    /** SPHERE sealer. Seals the spawners whose block CENTRE lies within {@code r} (plus a block's
     *  half-diagonal) of {@code c}. */
    public static void sphere(ServerLevel level, Vec3 c, double r, ServerPlayer caster) {
        if (off()) return;
        // 0.87 is about √3/2, so a spawner counts once its centre is within r plus half a cube
        // diagonal.
        double reach = r + 0.87; // + half the cube diagonal
        for (BlockPos p : spawners(level, c.x - reach, c.z - reach, c.x + reach, c.z + reach))
            if (Vec3.atCenterOf(p).distanceToSqr(c) <= reach * reach)
                seal(level, p, caster == null ? -1 : caster.getId());
    }

    /** LINE sealer. Collects spawners in the loaded chunks along the segment a..b (sampled every
     *  8 blocks, widened by the reach), then seals each whose centre is within reach of the
     *  segment. */
    public static void line(ServerLevel level, Vec3 a, Vec3 b, double r, ServerPlayer caster) {
        if (off()) return;
        double reach = r + 0.87;
        Vec3 ab = b.subtract(a);
        // Floored so a zero-length segment (a == b) cannot divide by zero in the projection below;
        // it then acts as a point at a.
        double len2 = Math.max(1e-6, ab.lengthSqr());
        Set<Long> chunks = new HashSet<>();
        double len = Math.sqrt(len2);
        // Chunk radius around each sample, one wider than the reach needs: r = 10 gives reach
        // 10.87, ceil(0.68) + 1 = 2, so 5x5 chunks per sample.
        int cr = (int) Math.ceil(reach / 16.0) + 1;
        // Running t to len + 8 with t/len capped at 1 makes the last sample land exactly on b.
        for (double t = 0; t <= len + 8.0; t += 8.0) {
            Vec3 q = a.add(ab.scale(Math.min(1.0, t / len)));
            int qx = (int) Math.floor(q.x) >> 4, qz = (int) Math.floor(q.z) >> 4;
            for (int dx = -cr; dx <= cr; dx++)
                for (int dz = -cr; dz <= cr; dz++)
                    chunks.add(ChunkPos.pack(qx + dx, qz + dz));
        }
        // The set removes duplicates from overlapping neighbourhoods, so each chunk's block
        // entities are read once.
        List<BlockPos> found = new ArrayList<>();
        for (long ck : chunks) {
            LevelChunk ch = level.getChunkSource().getChunkNow(
                    ChunkPos.getX(ck), ChunkPos.getZ(ck));
            if (ch == null) continue;
            for (BlockEntity be : ch.getBlockEntities().values())
                if (be instanceof SpawnerBlockEntity || be instanceof TrialSpawnerBlockEntity)
                    found.add(be.getBlockPos().immutable());
        }
        for (BlockPos p : found) {
            Vec3 q = Vec3.atCenterOf(p);
            // Clamping the projection to 0..1 measures distance to the segment, not to the
            // infinite line through a and b.
            double t = Math.max(0, Math.min(1, q.subtract(a).dot(ab) / len2));
            if (q.distanceToSqr(a.add(ab.scale(t))) <= reach * reach)
                seal(level, p, caster == null ? -1 : caster.getId());
        }
    }

    /** WAVE sealer -- each spawner is sealed when the death wave's front reaches it, using the
     *  same travel time as {@link DeathWaveAbility#reachTime}. */
    public static void wave(ServerLevel level, Vec3 c, double radius, float speed, ServerPlayer caster) {
        if (off()) return;
        long now = level.getGameTime();
        double reach = radius + 0.87;
        for (BlockPos p : spawners(level, c.x - reach, c.z - reach, c.x + reach, c.z + reach)) {
            double d = Vec3.atCenterOf(p).distanceTo(c);
            if (d <= reach) {
                // reachTime is scaled by 20 ticks per second. Ceil keeps the seal from landing
                // before the front: 1.23 s gives ceil(24.6) = 25 ticks. Spawners in the 0.87
                // margin use the full-radius time.
                long at = now + (long) Math.ceil(DeathWaveAbility.reachTime(Math.min(d, radius), speed) * 20.0);
                PENDING.add(new Pending(level, p, at, caster == null ? -1 : caster.getId()));
            }
        }
    }

    /**
     * A config value of zero or less disables all three sealers.
     */
    private static boolean off() { return RonovaConfig.SPAWNER_SEAL.get() <= 0; }

    /** seal {@code pos} for the configured seconds from now, and tell every player nearby.
     *  Re-sealing an already-sealed spawner only EXTENDS its window, never shortens it. */
    private static void seal(ServerLevel level, BlockPos pos, int casterId) {
        long now = level.getGameTime();
        // Seconds to ticks: 7.5 s gives 150. A value under 0.025 s rounds to 0 and seals nothing.
        long ticks = Math.round(RonovaConfig.SPAWNER_SEAL.get() * 20.0);
        if (ticks <= 0) return;
        Map<Long, Long> m = SEALS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        Long prev = m.get(pos.asLong());
        // Taking the max keeps the later end tick, so a short re-seal never cuts a longer one.
        long until = Math.max(prev == null ? 0 : prev, now + ticks);
        m.put(pos.asLong(), until);
        var be = level.getBlockEntity(pos);
        boolean trial = be instanceof TrialSpawnerBlockEntity;
        AbilityFxPayload fx = new AbilityFxPayload(FX, casterId,
                Vec3.atCenterOf(pos),
                new Vec3(until - now, 1, trial ? 1 : 0)); // x = remaining ticks, y = fresh seal, z = trial
        for (ServerPlayer v : Viewers.around(level, Vec3.atCenterOf(pos), VIEW)) {
            Services.NETWORK.sendToPlayer(v, fx);
            // Records the end tick sent, so the periodic pass skips this viewer until the end tick
            // changes.
            SHOWN.computeIfAbsent(v.getUUID(), k -> new HashMap<>()).put(pos.asLong(), until);
        }
        // Logs only a new seal or one whose previous window has lapsed, not extensions.
        if (Dev.BUILD && (prev == null || prev <= now))
            Ronova.LOGGER.info("spawner sealed at {} for {} s", pos.toShortString(), ticks / 20);
    }

    /** is this spawner sealed right now? */
    public static boolean sealedServer(ServerLevel level, BlockPos pos) {
        if (SEALS.isEmpty()) return false;
        Map<Long, Long> m = SEALS.get(level.dimension());
        if (m == null) return false;
        Long until = m.get(pos.asLong());
        // Strictly greater: the seal is over on the tick equal to its end tick, even before the
        // expiry pass removes the entry.
        return until != null && until > level.getGameTime();
    }

    /** CLIENT mirror: block -> {sealedAtNanos, endAtNanos}. */
    public static final Map<Long, long[]> CLIENT = new HashMap<>();

    public static boolean sealedClient(BlockPos pos) {
        // Keyed by packed block position only; entries carry no dimension.
        long[] s = CLIENT.isEmpty() ? null : CLIENT.get(pos.asLong());
        return s != null && System.nanoTime() < s[1];
    }

    /** the seal's visual strength: 0 none, 1 full. Rises over one second after a quarter-second
     *  delay, falls over the seal's last second, smoothstepped. */
    public static float clientDark(BlockPos pos) {
        long[] s = CLIENT.isEmpty() ? null : CLIENT.get(pos.asLong());
        if (s == null) return 0f;
        long now = System.nanoTime();
        // Seconds since the seal minus the 0.25 s delay, so fade-in starts at 0.25 s and is full
        // at 1.25 s.
        float in = (now - s[0]) / 1e9f - 0.25f;
        float out = (s[1] - now) / 1e9f;
        // k is the smaller of fade-in and fade-out, clamped to 0..1. Smoothstep 3k² - 2k³ then
        // gives 0.5 at k = 0.5 and about 0.156 at k = 0.25.
        float k = Math.max(0f, Math.min(1f, Math.min(in / 1.0f, out / 1.0f)));
        return k * k * (3f - 2f * k);
    }

    public static void register() {
        Services.SERVER.onServerTick(SpawnerSeal::tick);
        Services.SERVER.onServerStopping(s -> clear());
        // a player joining / changing dimension / respawning is re-sent nearby live seals
        // ten ticks later
        Services.SERVER.onPlayerJoin(p -> LATER.add(new Object[] { p, new int[] { 10 } }));
        Services.SERVER.onPlayerChangeLevel(p -> LATER.add(new Object[] { p, new int[] { 10 } }));
        Services.SERVER.onPlayerRespawn(p -> LATER.add(new Object[] { p, new int[] { 10 } }));
        // Dropping the player's sent-record keeps SHOWN from holding disconnected players.
        Services.SERVER.onPlayerDisconnect(p -> SHOWN.remove(p.getUUID()));
    }

    private static void tick(MinecraftServer server) {
        // wave seals whose front has arrived
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.level().getGameTime() >= p.at()) {
                // Removed through the iterator before sealing, which is the only way to drop an
                // entry mid-loop without a ConcurrentModificationException.
                it.remove();
                // only if the block is still a spawner
                if (p.level().getBlockEntity(p.pos()) instanceof SpawnerBlockEntity
                        || p.level().getBlockEntity(p.pos()) instanceof TrialSpawnerBlockEntity)
                    seal(p.level(), p.pos(), p.casterId());
            }
        }
        // deferred re-announce after join / dimension change / respawn
        Iterator<Object[]> later = LATER.iterator();
        while (later.hasNext()) {
            Object[] r = later.next();
            // Pre-decrement: a countdown of 10 fires on the tenth tick after it was queued.
            if (--((int[]) r[1])[0] > 0) continue;
            later.remove();
            ServerPlayer p = (ServerPlayer) r[0];
            if (p.isRemoved() || !(p.level() instanceof ServerLevel lv)) continue;
            // the client has forgotten its seals; forget what was sent and re-send live ones
            SHOWN.remove(p.getUUID());
            Map<Long, Long> m = SEALS.get(lv.dimension());
            if (m == null) continue;
            long now = lv.getGameTime();
            for (Map.Entry<Long, Long> e : m.entrySet()) {
                BlockPos pos = BlockPos.of(e.getKey());
                // 16384 is 128², matching VIEW.
                if (e.getValue() > now && Vec3.atCenterOf(pos).distanceToSqr(p.position()) < 16384.0) {
                    var be = lv.getBlockEntity(pos);
                    boolean tr = be instanceof TrialSpawnerBlockEntity;
                    Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX, -1,
                            Vec3.atCenterOf(pos), new Vec3(e.getValue() - now, 0, tr ? 1 : 0)));
                    SHOWN.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(e.getKey(), e.getValue());
                }
            }
        }
        // every 40 ticks, send each live seal within 128 blocks to players that have not yet been
        // sent it with its current end tick (a re-seal with a new end tick is sent again)
        if (server.getTickCount() % 40 == 0 && !SEALS.isEmpty())
            for (ServerLevel lv : server.getAllLevels()) {
                Map<Long, Long> m = SEALS.get(lv.dimension());
                if (m == null || m.isEmpty()) continue;
                long now = lv.getGameTime();
                for (ServerPlayer p : lv.players()) {
                    Map<Long, Long> shown = SHOWN.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
                    shown.values().removeIf(u -> u <= now); // bound the memory by what is live
                    for (Map.Entry<Long, Long> e : m.entrySet()) {
                        // A missing shown entry reads as null and never equals, so unsent seals
                        // are sent. A changed end tick is sent again.
                        if (e.getValue() > now && !e.getValue().equals(shown.get(e.getKey()))) {
                            BlockPos pos = BlockPos.of(e.getKey());
                            if (Vec3.atCenterOf(pos).distanceToSqr(p.position()) >= 16384.0) continue;
                            var be = lv.getBlockEntity(pos);
                            boolean tr = be instanceof TrialSpawnerBlockEntity;
                            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX, -1,
                                    Vec3.atCenterOf(pos), new Vec3(e.getValue() - now, 0, tr ? 1 : 0)));
                            shown.put(e.getKey(), e.getValue());
                        }
                    }
                }
            }
        // expire lapsed seals once a second
        if (server.getTickCount() % 20 != 0) return;
        for (ServerLevel lv : server.getAllLevels()) {
            Map<Long, Long> m = SEALS.get(lv.dimension());
            if (m == null) continue;
            long now = lv.getGameTime();
            m.values().removeIf(u -> u <= now);
            // Dropping empty dimension maps keeps the SEALS.isEmpty() fast paths effective.
            if (m.isEmpty()) SEALS.remove(lv.dimension());
        }
    }

    /**
     * All state is static, so without this it would carry into the next server started in the same
     * process.
     */
    public static void clear() { SEALS.clear(); SHOWN.clear(); PENDING.clear(); LATER.clear(); }

    /** per player: sealed block -> end tick last sent to them. */
    private static final Map<UUID, Map<Long, Long>> SHOWN = new HashMap<>();
    private static final List<Object[]> LATER = new ArrayList<>();
}
