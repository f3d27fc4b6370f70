/*
 * Builds and runs an afterlife dimension laid out as a grid of cells on four layers. Each cell's
 * position, top height, plaza size, routes and exits come from integer hashing and value noise, so
 * the same indices always give the same terrain. send moves a player in and release moves them
 * back, with the origin kept as entity tags, while per-player state lives in UUID-keyed maps that
 * forget and clear empty. Each tick, queued cells are built, a Job is started for the nearest
 * unbuilt anchor and advanced through numbered phases under a time budget, with block writes
 * queued and guard maps keeping one cell's structures out of other plazas and routes. guidePath
 * runs Dijkstra over the same cell graph to lead a player to the nearest exit.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.TicketStorageAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * The afterlife dimension: a grid of plateau cells spread over four layers,
 * whose terrain is deterministic math built lazily around the players in it.
 */
public final class RonovaAfterlife {
    /**
     * The one cell build in progress, or null when idle. buildAround starts a job only while this
     * is null, and jobTick advances it and drops it once step reports completion. ensureBuilt and
     * clear throw it away together with its queued writes.
     */
    private static Job job;

    /**
     * Dimension key compared by isIn and passed to getLevel. Most entry points below return early
     * when getLevel(KEY) gives null.
     */
    public static final ResourceKey<Level> KEY =
        ResourceKey.create(Registries.DIMENSION, Ronova.id("afterlife"));

    /** Size of one cell in blocks. */
    public static final int S = 128;
    /** Stride of the cell index i between two layers. */
    static final int LK = 1 << 20;
    /**
     * Number of layers; layer(i) yields 0 to 3 for indices built as g + k * LK. Several loops
     * below write 4, 128.0 and 1048576 as literals instead of LAYERS, S and LK, so a change here
     * must also be made there.
     */
    static final int LAYERS = 4;

    // Each layer has its own offset and its own base height.
    static final int[] OX = {0, 64, 32, 96};
    /**
     * Per-layer shift of the grid origin in blocks. With S = 128 the layers sit half or quarter
     * cells apart, so cells of different layers do not stack; layer 1 cell (0, 0) is centred near
     * x = 64, z = 32 before jitter.
     */
    static final int[] OZ = {0, 32, 96, 64};
    /**
     * Base top height per layer, 60 blocks apart. height adds at most 4 * 26 + 1, so the tallest
     * cells of a layer rise above the next layer's base; layer 3 reaches 210 + 105 = 315.
     */
    static final int[] BASE = {30, 90, 150, 210};

    /**
     * Prefixes of the two return tags. The rest of each tag holds the origin dimension id or an
     * x,y,z string, and returnTag, untake, isTaken and release all match these tags by prefix
     * alone.
     */
    private static final String FROM_DIM = "ronova_al_dim:";
    private static final String FROM_POS = "ronova_al_pos:";

    static int layer(int i) {
        // Adding LK / 2 before floorDiv centres each layer on a multiple of LK, so per-layer
        // columns run from -524288 to 524287. Example: i = 1048579 gives floorDiv(1572867,
        // 1048576) = 1, layer 1; i = -5 gives layer 0.
        return Math.floorDiv(i + LK / 2, LK);
    }

    static int gi(int i) {
        // Removes the layer offset, leaving the column inside the layer; for i = 1048579 this is
        // 1048579 - 1048576 = 3.
        return i - layer(i) * LK;
    }

    /** Absolute world x/z of a cell's centre. */
    public static int cx(int i, int j) {
        return gi(i) * S + OX[layer(i)] + jx(i, j);
    }

    public static int cz(int i, int j) {
        return j * S + OZ[layer(i)] + jz(i, j);
    }

    private static final Map<UUID, Vec3> LAST_SAFE = new HashMap<>();
    private static final double WRAP_Y = 560.0;
    private static final Map<Long, Long> RESEND = new HashMap<>();
    private static final int RESEND_DELAY = 60;
    private static final Map<UUID, Long> ARRIVED = new HashMap<>();
    static final int EXIT_PERIOD = 24;

    private RonovaAfterlife() {}

    public static boolean isIn(ServerPlayer player) {
        return player.level().dimension().equals(KEY);
    }

    private static float hash(int i, int j, int salt) {
        int h = i * 374761393 + j * 668265263 + salt * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffffff) / (float) 0xffffff;
    }

    private static float vnoise(float x, float y, int salt) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(ix, iy, salt), b = hash(ix + 1, iy, salt);
        float c = hash(ix, iy + 1, salt), d = hash(ix + 1, iy + 1, salt);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    /** Five height bands, from low plains to tall mountains. */
    static int tier(int i, int j) {
        float n = vnoise(gi(i) * 0.21f + 3.1f, j * 0.21f - 7.3f, 1 + layer(i) * 7);
        return n < 0.30f ? 0 : n < 0.42f ? 1 : n < 0.56f ? 2 : n < 0.70f ? 3 : 4;
    }

    /** Height of a cell's top. */
    public static int height(int i, int j) {
        return BASE[layer(i)] + tier(i, j) * 26
            + Math.round(vnoise(gi(i) * 0.55f, j * 0.55f,
                2 + layer(i) * 7) * 2f - 1f);
    }

    /** Exit cells repeat every EXIT_PERIOD cells, shifted per layer. */
    public static boolean isExit(int i, int j) {
        int k = layer(i);
        return Math.floorMod(gi(i) + 3 * k, EXIT_PERIOD) == 5 && Math.floorMod(j + 7 * k, EXIT_PERIOD) == 5;
    }

    static int kind(int i, int j) {
        if (isExit(i, j)) {
            return 0;
        }
        float h = hash(i, j, 4);
        return h < 0.22f ? 0 : h < 0.42f ? 1 : h < 0.55f ? 2 : 3;
    }

    static int half(int i, int j) {
        return isExit(i, j) ? 11 : kind(i, j) == 3 ? 3 : kind(i, j) == 2 ? 8 : 9 + Math.round(hash(i, j, 3) * 2f);
    }

    static boolean southEdge(int i) {
        return Math.floorMod(gi(i), 3) == layer(i) % 3;
    }

    /** Cells to build once the game time has passed the stored tick: {i, j, time}. */
    private static final List<long[]> PENDING = new ArrayList<>();
    private static final Map<UUID, int[]> TARGET = new HashMap<>();

    /** Picks the arrival cell: a few cells away from the exit nearest to the player. */
    public static int[] prepare(ServerPlayer p) {
        p.level().getServer().getLevel(KEY);
        RandomSource rnd = p.getRandom();
        int layer = rnd.nextInt(LAYERS);
        int i0 = (int) Math.round((p.getX() - OX[layer]) / S);
        int j0 = (int) Math.round((p.getZ() - OZ[layer]) / S);
        int ei = i0;
        int ej = j0;
        double best = Double.MAX_VALUE;
        for (int g = i0 - EXIT_PERIOD; g <= i0 + EXIT_PERIOD; g++) {
            for (int jj = j0 - EXIT_PERIOD; jj <= j0 + EXIT_PERIOD; jj++) {
                double d = (g - i0) * (g - i0) + (jj - j0) * (jj - j0);
                if (d < best && isExit(g + layer * LK, jj)) {
                    best = d;
                    ei = g;
                    ej = jj;
                }
            }
        }
        int di = (3 + rnd.nextInt(2)) * (rnd.nextBoolean() ? 1 : -1);
        int dj = rnd.nextInt(3) - 1;
        if (rnd.nextBoolean()) {
            int tmp = di;
            di = dj;
            dj = tmp;
        }
        int[] tgt = {ei + di + layer * LK, ej + dj};
        TARGET.put(p.getUUID(), tgt);
        return tgt;
    }

    public static void send(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ServerLevel al = server.getLevel(KEY);
        if (al == null) {
            return;
        }
        // Old return tags are removed first, so release finds at most one dimension and one
        // position.
        untake(p);
        if (!isIn(p)) {
            p.addTag(FROM_DIM + p.level().dimension().identifier());
            p.addTag(FROM_POS + String.format(Locale.ROOT, "%.2f,%.2f,%.2f", p.getX(), p.getY(), p.getZ()));
        }
        int[] tgt = TARGET.remove(p.getUUID());
        if (tgt == null) {
            tgt = prepare(p);
            TARGET.remove(p.getUUID());
        }
        int i = tgt[0];
        int j = tgt[1];
        PENDING.add(new long[] {i, j, al.getGameTime()});
        int h = height(i, j);
        Vec3 at = new Vec3(cx(i, j) + 0.5, h + 1, cz(i, j) + 0.5);
        p.teleportTo(al, at.x, at.y, at.z, Set.of(), p.getYRot(), 0f, true);
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        LAST_SAFE.put(p.getUUID(), at);
        ARRIVED.put(p.getUUID(), al.getGameTime());
        guideEnd(p);
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(), new Vec3(-2.0, 0.0, 0.0), Vec3.ZERO));
        AfterlifeGates.forgetGates(p);
        AfterlifeAltars.forget(p);
        GUIDE_AT.put(p.getUUID(), al.getGameTime() + 30L);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        if (!RonovaStatus.is(p)) {
            p.setHealth(p.getMaxHealth());
        }
        p.sendSystemMessage(Component.translatable("ronova.afterlife.arrive")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        ARRIVE_MSG.put(p.getUUID(), al.getGameTime() + 200L);
    }

    private static final Map<UUID, Long> SCARE_TP = new HashMap<>();

    /** Blinds the player and, at most once per 300 ticks, throws them far away in the afterlife. */
    public static void scareTeleport(ServerPlayer p) {
        if (isIn(p) && RonovaConfig.SCARES.get()) {
            ServerLevel al = p.level();
            long now = al.getGameTime();
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, false, false, false));
            Long last = SCARE_TP.get(p.getUUID());
            if (last != null && now - last < 300L) {
                return;
            }
            SCARE_TP.put(p.getUUID(), now);
            RandomSource rnd = p.getRandom();
            int layer = rnd.nextInt(LAYERS);
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double d = 460.0 + rnd.nextDouble() * 80.0;
            double tx = p.getX() + Math.cos(a) * d;
            double tz = p.getZ() + Math.sin(a) * d;
            int i = (int) Math.round((tx - OX[layer]) / S) + layer * LK;
            int j = (int) Math.round((tz - OZ[layer]) / S);
            PENDING.add(new long[] {i, j, now});
            Vec3 at = new Vec3(cx(i, j) + 0.5, height(i, j) + 1, cz(i, j) + 0.5);
            p.teleportTo(al, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), true);
            p.resetFallDistance();
            p.setDeltaMovement(Vec3.ZERO);
            LAST_SAFE.put(p.getUUID(), at);
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        }
    }

    /** Arrival message shown until this game time (id -> time). */
    private static final Map<UUID, Long> ARRIVE_MSG = new HashMap<>();
    private static final long SLOW_MS = 30L;

    private static void arriveMsgTick(ServerPlayer p, long now) {
        Long until = ARRIVE_MSG.get(p.getUUID());
        if (until == null) {
            return;
        }
        if (now >= until) {
            ARRIVE_MSG.remove(p.getUUID());
        } else if ((until - now) % 40L == 0L) {
            p.sendSystemMessage(Component.translatable("ronova.afterlife.arrive")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    static void release(ServerPlayer p) {
        release(p, "ronova.afterlife.escaped");
    }

    public static boolean releaseByCommand(ServerPlayer p) {
        if (!isIn(p)) {
            return false;
        }
        AfterlifeDebt.clearDebt(p);
        release(p);
        return true;
    }

    private static boolean returnTag(String t) {
        return t.startsWith(FROM_DIM) || t.startsWith(FROM_POS);
    }

    /** Taken: sent in by send and not yet released, so the return tags are still on the player. */
    public static boolean isTaken(ServerPlayer p) {
        return p.entityTags().stream().anyMatch(RonovaAfterlife::returnTag);
    }

    /** Drops the return tags, so the player no longer counts as taken. Loops over a copy, as tags go during the loop. */
    static void untake(ServerPlayer p) {
        for (String t : new ArrayList<>(p.entityTags())) if (returnTag(t)) p.removeTag(t);
    }

    /** Pulls a taken player back in; the return tags send set on the first way in are kept. */
    public static void reclaim(ServerPlayer p) {
        List<String> back = new ArrayList<>(p.entityTags());
        back.removeIf(t -> !returnTag(t));
        send(p);
        untake(p);
        back.forEach(p::addTag);
    }

    /** Returns the player to the dimension and position stored in their tags, or to the respawn point. */
    static void release(ServerPlayer p, String message) {
        MinecraftServer server = p.level().getServer();
        ServerLevel to = server.overworld();
        Vec3 pos = null;
        for (String t : new ArrayList<>(p.entityTags())) {
            if (t.startsWith(FROM_DIM)) {
                Identifier id = Identifier.tryParse(t.substring(FROM_DIM.length()));
                ServerLevel l = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                if (l != null && !l.dimension().equals(KEY)) {
                    to = l;
                }
                p.removeTag(t);
                continue;
            }
            if (t.startsWith(FROM_POS)) {
                String[] xyz = t.substring(FROM_POS.length()).split(",");
                try {
                    pos = new Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                } catch (RuntimeException e) {
                    // malformed tag: fall back to the respawn point
                }
                p.removeTag(t);
            }
        }
        if (pos == null) {
            BlockPos sp = to.getRespawnData().pos();
            pos = new Vec3(sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5);
        }
        if (RETURNS.remove(p.getUUID()) != null) {
            giveTotem(p);
            Ronova.LOGGER.info("afterlife: {} left while the totem was returning, handed it over",
                p.getScoreboardName());
        }
        Vec3 q = RonovaRealmAbility.safeSpot(to, p, pos);
        p.teleportTo(to, q.x, q.y, q.z, Set.of(), p.getYRot(), p.getXRot(), true);
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        LAST_SAFE.remove(p.getUUID());
        ARRIVED.remove(p.getUUID());
        guideEnd(p);
        AfterlifeGates.forgetGates(p);
        AfterlifeAltars.forget(p);
        p.sendSystemMessage(Component.translatable(message)
            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
    }

    public static void forget(UUID id) {
        AfterlifeSeen.forget(id);
        AfterlifeDebt.forget(id);
        LAST_SAFE.remove(id);
        ARRIVED.remove(id);
        GUIDE_SENT.remove(id);
        GUIDE_SINCE.remove(id);
        SCARE_TP.remove(id);
        ARRIVE_MSG.remove(id);
        TARGET.remove(id);
        AfterlifeGates.forget(id);
        AfterlifeAltars.forget(id);
        AfterlifeChat.forget(id);
        AfterlifeVoidHand.forget(id);
        AfterlifeStrikes.forget(id);
        AfterlifeCollapses.forget(id);
        AfterlifeReclaim.forget(id);
        AfterlifeBells.forget(id);
    }

    public static void clear() {
        LAST_SAFE.clear();
        RESEND.clear();
        ARRIVED.clear();
        PENDING.clear();
        TARGET.clear();
        SCARE_TP.clear();
        ARRIVE_MSG.clear();
        GUIDE_AT.clear();
        GUIDE_SENT.clear();
        GUIDE_SINCE.clear();
        RETURNS.clear();
        job = null;
        clearQueue();
        AfterlifeSeen.clear();
        AfterlifeDebt.clear();
        AfterlifeGates.clear();
        AfterlifeAltars.clear();
        AfterlifeChat.clear();
        AfterlifeVoidHand.clear();
        AfterlifeStrikes.clear();
        AfterlifeCollapses.clear();
        AfterlifeStorm.clear();
        AfterlifeRestore.clear();
        AfterlifeReclaim.clear();
        AfterlifeBells.clear();
    }

    /**
     * Drops the afterlife's saved chunk tickets before the levels are prepared, so none of its
     * terrain is loaded at start; cells are built again around the players who come.
     */
    public static void dropSavedBuildTickets(MinecraftServer server) {
        ServerLevel al = server.getLevel(KEY);
        if (al == null) return;
        TicketStorage ts = al.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        ((TicketStorageAccessor) ts).ronova$deactivated().clear();
        ts.setDirty();
    }

    /** Runs one afterlife tick and logs a breakdown when it was slow. */
    public static void tick(MinecraftServer server) {
        long t0 = System.nanoTime();
        int phase0 = job == null ? -1 : job.phase;
        try {
            tickInner(server);
        } finally {
            long ms = (System.nanoTime() - t0) / 1000000L;
            if (ms >= SLOW_MS) {
                Ronova.LOGGER.warn("afterlife tick took {} ms (build step {} -> {}; pending {} resend {} job {} around {} douse {})",
                    ms, phase0, job == null ? -1 : job.phase,
                    PT[0] / 1000000L, PT[1] / 1000000L, PT[2] / 1000000L, PT[3] / 1000000L, PT[4] / 1000000L);
            }
        }
    }

    /** Nanoseconds spent per step in the current tick: pending, resend, job, around, douse. */
    private static final long[] PT = new long[5];
    public static final int EX_RISE = 32;
    public static final int EX_RUN = 48;
    public static final int EX_PLINTH = 7;
    public static final int EX_DEPTH = 8;
    private static List<Object[]> flames;

    private static void tickInner(MinecraftServer server) {
        Arrays.fill(PT, 0L);
        long pt = System.nanoTime();
        ServerLevel al = server.getLevel(KEY);
        if (al != null && !PENDING.isEmpty()) {
            Iterator<long[]> it = PENDING.iterator();
            while (it.hasNext()) {
                long[] n = it.next();
                if (al.getGameTime() > n[2]) {
                    it.remove();
                    ensureBuilt(al, (int) n[0], (int) n[1], true);
                }
            }
        }
        PT[0] = System.nanoTime() - pt;
        AfterlifeReclaim.tick(server);
        if (al != null) {
            // Storms run out and restores come due with nobody inside.
            AfterlifeStorm.tickWorld(al, al.getGameTime());
            AfterlifeRestore.quiet(() -> AfterlifeRestore.tick(al, al.getGameTime()));
        }
        if (al != null && !al.players().isEmpty()) {
            long now = al.getGameTime();
            pt = System.nanoTime();
            resend(al, now);
            PT[1] = System.nanoTime() - pt;
            pt = System.nanoTime();
            AfterlifeRestore.quiet(() -> jobTick(al));
            PT[2] = System.nanoTime() - pt;
            if (now % 10L == 0L) {
                AfterlifeGates.ronovaSync(al, now);
            }
            AfterlifeStrikes.tickWorld(al, now);
            AfterlifeCollapses.tickWorld(al, now);
            for (ServerPlayer p : new ArrayList<>(al.players())) {
                Math.round((float) (p.getX() / S));
                Math.round((float) (p.getZ() / S));
                Long arr = ARRIVED.get(p.getUUID());
                boolean out = false;
                boolean sealed = false;
                // Exits are ignored for a short while after arrival.
                if (arr == null || now - arr > 40L) {
                    for (int[] e : exitsNear(p.getX(), p.getZ(), 1)) {
                        if (exitBox(e[0], e[1]).intersects(p.getBoundingBox())) {
                            if (AfterlifeGates.canPass(p, e[0], e[1])) {
                                out = true;
                                continue;
                            }
                            sealed = true;
                        }
                    }
                }
                if (out) {
                    release(p);
                    continue;
                }
                if (sealed) {
                    AfterlifeGates.blocked(p, now);
                }
                Long gs = GUIDE_SINCE.get(p.getUUID());
                AfterlifeGates.tick(p, al, now,
                    p.entityTags().contains("ronova_al_guide") && gs != null && now - gs > 50L);
                AfterlifeAltars.tick(p, al, now);
                boolean held = AfterlifeVoidHand.tick(p, al, now);
                AfterlifeStrikes.tick(p, al, now, held);
                AfterlifeCollapses.tick(p, al, now);
                returnsTick(p, now);
                if (p.onGround()) {
                    LAST_SAFE.put(p.getUUID(), p.position());
                } else if (!held && p.getY() < -40.0 && !p.isSpectator() && !AfterlifeVoidHand.bottom(p, al, now)) {
                    // Falling into the void wraps the player back to the top of the sky.
                    p.teleportTo(al, p.getX(), WRAP_Y, p.getZ(),
                        Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z, Relative.X_ROT, Relative.Y_ROT),
                        0f, 0f, false);
                    p.resetFallDistance();
                    al.sendParticles(ParticleTypes.CRIMSON_SPORE, true, false, p.getX(), WRAP_Y, p.getZ(), 80, 1.5, 3.0,
                        1.5, 0.02);
                    al.sendParticles(ParticleTypes.END_ROD, true, false, p.getX(), WRAP_Y, p.getZ(), 16, 0.8, 1.5, 0.8,
                        0.05);
                    al.playSound(null, p.getX(), WRAP_Y, p.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                        0.8f, 0.45f);
                }
                if (now % 10L == 0L) {
                    long t1 = System.nanoTime();
                    buildAround(al, p);
                    long t2 = System.nanoTime();
                    douseFlames(al, p);
                    PT[3] += t2 - t1;
                    PT[4] += System.nanoTime() - t2;
                }
                guideTick(p, now);
                arriveMsgTick(p, now);
                AfterlifeDebt.tick(p);
                p.getFoodData().setFoodLevel(20);
                p.getFoodData().setSaturation(20f);
            }
        }
    }

    /** Sends again the chunks whose resend time has come, once they are ready. */
    private static void resend(ServerLevel al, long now) {
        if (RESEND.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, Long>> it = RESEND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue() > now) {
                continue;
            }
            it.remove();
            ChunkPos cp = ChunkPos.unpack(e.getKey());
            if (!ready(al, cp.x(), cp.z())) {
                continue;
            }
            LevelChunk chunk = al.getChunk(cp.x(), cp.z());
            for (ServerPlayer sp : al.getChunkSource().chunkMap.getPlayers(cp, false)) {
                sp.connection.chunkSender.markChunkPendingToSend(chunk);
            }
        }
    }

    public static boolean isFlame(BlockState s) {
        return s.is(Blocks.LIGHT) && s.getValue(LightBlock.LEVEL) == 15;
    }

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
                int sectionY = chunk.getSectionYFromSectionIndex(si) << 4;
                LevelChunkSection section = sections[si];
                if (sectionY + 16 < py - 40 || sectionY > py + 40) continue;
                if (section.hasOnlyAir() || !section.getStates().maybeHas(RonovaAfterlife::isFlame)) continue;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    if (!isFlame(section.getBlockState(x, y, z))) continue;
                    int wx = ((pcx + dx) << 4) + x, wy = sectionY + y, wz = ((pcz + dz) << 4) + z;
                    if (level.getBlockState(pos.set(wx, wy - 1, wz)).isAir()) {
                        level.setBlock(pos.set(wx, wy, wz), AIR, 3);
                    }
                }
            }
        }
    }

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
            int ci = (int) Math.floor((player.getX() - OX[region]) / 128.0);
            int cj = (int) Math.floor((player.getZ() - OZ[region]) / 128.0);
            for (int di = -4; di <= 4; di++) for (int dj = -4; dj <= 4; dj++) {
                todo.add(new int[]{ci + di + region * 1048576, cj + dj, di * di + dj * dj});
            }
        }
        todo.sort((a, b) -> Integer.compare(a[2], b[2]));
        if (job != null) return;
        for (int[] towns : todo) {
            int cx = cx(towns[0], towns[1]), cz = cz(towns[0], towns[1]);
            if (!ready(level, cx >> 4, cz >> 4)) continue;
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
        return new net.minecraft.world.phys.AABB(cx - 3, top + 1, zf - 4, cx + 4, top + 16, zf - 1);
    }

    // z of the gate's front wall.
    static int gateFront(int cz) { return cz - 12 - 48 - 7; }

    /** Exit anchors within r cells of a point, across all four grids. */
    public static java.util.List<int[]> exitsNear(double x, double z, int r) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        for (int region = 0; region < 4; region++) {
            int g0 = (int) Math.round((x - OX[region]) / 128.0);
            int j0 = (int) Math.round((z - OZ[region]) / 128.0);
            for (int g = g0 - r; g <= g0 + r; g++) for (int j = j0 - r; j <= j0 + r; j++) {
                if (isExit(g + region * 1048576, j)) out.add(new int[]{g + region * 1048576, j});
            }
        }
        return out;
    }

    /**
     * Flat, stair-free runs of the unbroken routes near (x, z), r in chunks, as {x, y, z, dx, dz, len}:
     * the centre line's start with y the walking height, its unit heading and its length in blocks.
     */
    public static List<double[]> flatRunsNear(double x, double z, int r) {
        List<double[]> out = new ArrayList<>();
        int c = r * 16 / S + 1;
        for (int k = 0; k < LAYERS; k++) {
            int g0 = (int) Math.round((x - OX[k]) / S), j0 = (int) Math.round((z - OZ[k]) / S);
            for (int g = g0 - c; g <= g0 + c; g++) for (int j = j0 - c; j <= j0 + c; j++) for (int s = 0; s < 2; s++) {
                Route rt = route(g + k * LK, j, s == 1);
                int[] b = rt == null || rt.broken ? null : flatRun(rt);
                if (b == null || b[1] - b[0] < 30) continue; // the same runs buildRoute decorates
                Step st = rt.steps.get(b[0]);
                out.add(new double[]{st.x + 0.5, st.y + 1, st.z + 0.5, st.dx, st.dz, b[1] - b[0]});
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
        return new double[]{cx + 0.5, top + 1, zf - 4 + 0.06, top, zf + 1};
    }

    // Half width of the main opening at a given height above the hall floor, -1 where closed.
    static int mainHalf(int rel) {
        if (rel < 1 || rel > 21) return -1;

        return rel <= 16 ? 3 : rel <= 18 ? 2 : rel <= 20 ? 1 : 0;
    }

    // Half width of the side openings, centred 11 out.
    private static int sideHalf(int rel) {
        if (rel < 1 || rel > 12) return -1;
        return rel <= 9 ? 2 : rel <= 11 ? 1 : 0;
    }

    // Whether the column aw out from the centre is open at this height.
    private static boolean mainOpen(int aw, int rel) { return aw >= 0 && aw <= mainHalf(rel); }
    private static boolean sideOpen(int aw, int rel) { return Math.abs(aw - 11) <= sideHalf(rel); }

    private static void exitGate(ServerLevel level, int i, int j, int cx, int cz, int h) {
        int z0 = cz - 12;                   // threshold plane
        int top = h + 32;                   // hall floor
        int zf = gateFront(cz);             // gate front wall

        // Stairs: four flights of eight steps and a four-block landing.
        BlockState stair = STAIR_BLOCK.setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
        for (int t = 0; t < 48; t++) {
            int q = t % 12, flight = t / 12;
            int z = z0 - t;
            boolean step = q < 8;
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
            int roof = central ? top + 36 : top + 22 - (aw >= 15 ? 2 : 0);
            for (int d = 0; d < 8; d++) {
                int z = zf - d;
                int bottom = top - 12 - (int) (hash(x, z, 506) * 8) - (16 - aw);
                int colTop = roof - (hash(x, z, 507) < 0.2f ? 1 + (int) (hash(x, z, 508) * 3) : 0);
                for (int y = bottom; y <= colTop; y++) {
                    int rel = y - top;
                    boolean main = d <= 4 && mainOpen(aw, rel);
                    boolean side = sideOpen(aw, rel);
                    if (main || side) {
                        set(level, x, y, z, AIR);
                        continue;
                    }
                    boolean face = d == 0 || d == 7;
                    boolean frameMain = d == 0 && (mainOpen(aw - 1, rel) || mainOpen(aw + 1, rel) || mainOpen(aw, rel - 1));
                    boolean frameSide = face && (sideOpen(aw - 1, rel) || sideOpen(aw + 1, rel) || sideOpen(aw, rel - 1));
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
            int rr = (top + 45 - y) / 3;
            for (int a = -rr; a <= rr; a++) for (int b = -rr; b <= rr; b++)
                set(level, cx + a, y, sz + b, Math.abs(a) == rr && Math.abs(b) == rr ? GOLD : WALL_SMOOTH);
        }
        set(level, cx, top + 46, sz, FLAME);

        // Flame posts on the wing roofs.
        for (int side = -1; side <= 1; side += 2) {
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
        Map<Long, int[]> keep = guard;
        try {
            for (int fi = from; fi < Math.min(to, list.size()); fi++) {
                Object[] f = list.get(fi);
                BlockPos at = (BlockPos) f[0];
                boolean crowded = false;
                for (BlockPos o : placed) {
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
        if (st == FLAME) return true;
        if (st.is(GOLD.getBlock())) return bget(level, q.set(x, y + 1, z)) == FLAME;
        if (st.is(GOLD_SLAB.getBlock())) {
            y--;
            st = bget(level, q.set(x, y, z));
        }
        if (st.is(BOWL_STAIR.getBlock()) && st.getValue(StairBlock.HALF) == Half.TOP) {
            Direction f = st.getValue(StairBlock.FACING);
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
                if (!level.getBlockState(q.set(x, y + dy, z)).isAir() || guarded(x, y + dy, z)) return false;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int bx = x + d.getStepX(), bz = z + d.getStepZ();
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
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD_STAIR = Blocks.CONCRETE_STAIRS.pick(DyeColor.YELLOW).defaultBlockState();
    public static final BlockState FLAME = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
    private static final BlockState TRUNK = Blocks.CHERRY_WOOD.defaultBlockState();
    private static final BlockState LITTER = Blocks.LEAF_LITTER.defaultBlockState();
    private static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
    private static final BlockState SLAB_BOTTOM = Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState();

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
        int z0 = cz - 44 - (isExit(i, j) ? 50 : 0), z1 = cz + 128 + 44;
        for (int ccx = x0 >> 4; ccx <= x1 >> 4; ccx++) for (int ccz = z0 >> 4; ccz <= z1 >> 4; ccz++) {
            if (force) level.getChunk(ccx, ccz);
            else if (!ready(level, ccx, ccz)) return false;
        }
        // Reinforced deepslate under the centre marks an anchor that is already built.
        if (level.getBlockState(new BlockPos(cx, h - 3, cz)).is(Blocks.REINFORCED_DEEPSLATE)) return false;
        job = null;
        clearQueue();
        Job jb = new Job(i, j);
        // Run every phase now instead of spreading them over ticks.
        AfterlifeRestore.quiet(() -> { while (!step(level, jb)) { } });
        return true;
    }

    static boolean ready(ServerLevel level, int cx, int cz) {
        return level.getChunkSource().getChunkNow(cx, cz) != null;
    }

    /**
     * True once every chunk a tile touches, with margin, is ready.
     */
    private static boolean chunksReady(ServerLevel l, int i, int j) {
        int cx = cx(i, j), cz = cz(i, j);
        int x0 = cx - 44, x1 = cx + 128 + 44;
        int z0 = cz - 44 - (isExit(i, j) ? 50 : 0), z1 = cz + 128 + 44;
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
        long t0 = System.nanoTime(), budget = 8_000_000L;
        do {
            // abort if the surrounding chunks are no longer ready
            if (!chunksReady(l, job.i, job.j)) {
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
                            int ht = hash(i, j, 6) < .5f ? 44 + Math.round(hash(i, j, 5) * 16f) : Math.min(940 - h, 120 + Math.round(hash(i, j, 5) * 120f));
                            tower(l, cx - 3, cz - 3, h, 7, ht, true);
                        } else if (hash(i, j, 7) < .35f) {
                            int down = 80 + Math.round(hash(i, j, 8) * 120f);
                            tower(l, cx - 3, cz - 3, h - down, 7, down + 4, false);
                        }
                    } else if (sb == 2 && k != 3) {
                        guard = guardForeign;
                        gate(l, cx + p + 1, cz, 1, 0, h);
                        if (route(i, j, true) != null) gate(l, cx, cz + p + 1, 0, 1, h);
                    }
                    next = jb.sub >= 3;
                }
                case 2 -> {
                    guard = guardForeign;
                    next = routeStep(l, jb, route(i, j, false), 11);
                }
                case 3 -> {
                    guard = guardForeign;
                    Route south = route(i, j, true);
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
                    next = jb.sub * 400 >= jb.relief.size();
                }
                case 13 -> {
                    int from = jb.sub * 800;
                    detailPass(l, jb.detail, from, from + 800);
                    jb.sub++;
                    next = jb.sub * 800 >= jb.detail.size();
                }
                default -> {
                    l.setBlock(new BlockPos(cx, h - 3, cz), SENTINEL, 2);
                    int x0 = cx - 44, x1 = cx + 128 + 44;
                    int z0 = cz - 44 - (exit ? 50 : 0), z1 = cz + 128 + 44;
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
        if (s == AIR && bowlPart(l, x, y, z)) return;
        if (s == FLAME) {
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
        if (capture != null) {
            capture.add(new Object[]{pos.asLong(), s});
            return;
        }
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
    private static final Map<Long, Route> ROUTES = Collections.synchronizedMap(new LinkedHashMap<Long, Route>(4096, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Route> e) {
            return size() > 8192;
        }
    });
    private static final Route NO_ROUTE = new Route(List.of(), 0, 0, 0, 0, 0, 0, -1, -1, false, false);
    private static Map<Long, int[]> guardAll;
    private static Map<Long, int[]> guardForeign;
    private static int wx0, wx1, wz0, wz1;
    private static final Map<Long, int[]> GUARD_ALL = new HashMap<>(1 << 19);
    private static final Map<Long, int[]> GUARD_FOREIGN = new HashMap<>(1 << 19);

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
        for (int o = -2; o <= 2; o++) {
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
                int pu = Math.floorMod(u, 6), py = Math.floorMod(y, 8);
                // panel indices
                int cellU = Math.floorDiv(u, 6), cellY = Math.floorDiv(y, 8);
                long front = BlockPos.asLong(x + d.getStepX(), y, z + d.getStepZ());
                int di = d.get2DDataValue();
                if (pu == 0 && py != 0) out.add(new long[]{front, 0, di}); // seam column
                else {
                    // bottom row: corner block, gold stair on every other panel's middle, else tuff stair
                    if (py == 0) out.add(new long[]{front, pu == 0 ? 2 : (Math.floorMod(cellU + cellY, 2) == 0 && pu >= 2 && pu <= 4) ? 3 : 1, di});
                    else {
                        // panel surface: frame, medal in the middle, plain or cracked fill
                        boolean frame = (pu == 1 || pu == 5 || py == 1 || py == 7);
                        boolean medal = (pu == 3 && py == 4);
                        float h = hash(cellU, cellY * 31 + d.ordinal(), 910);
                        int tex = medal ? (h < 0.5f ? 6 : 7) : frame ? 4 : (h < 0.25f ? 8 : 5);
                        out.add(new long[]{key, tex, di});
                    }
                }
                // cornice stair where the wall ends above
                if (l.getBlockState(q.set(x, y + 3, z)).isAir() && l.getBlockState(q.set(x, y + 4, z)).isAir()) {
                    out.add(new long[]{BlockPos.asLong(x + d.getStepX(), y + 2, z + d.getStepZ()), 9, di});
                }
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
                    default -> Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, toWall).setValue(StairBlock.HALF, Half.TOP);
                };
                // pieces in front of the wall (codes 0-3 and 9) only go into air
                boolean protrude = o[1] <= 3 || o[1] == 9;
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


    /** Altar candidates: plain, non-exit cells picked by hash. */
    public static boolean isAltar(int ii, int j) {
        int k = kind(ii, j);
        return !isExit(ii, j) && k == 0 && hash(ii, j, 777) < 0.11f;
    }

    /** Altar cells within r grid steps of (x, z), over all four offset grids. */
    public static List<int[]> altarsNear(double x, double z, int r) {
        List<int[]> out = new ArrayList<>();
        for (int k = 0; k < OX.length; k++) {
            int g0 = (int) Math.round((x - OX[k]) / 128.0);
            int j0 = (int) Math.round((z - OZ[k]) / 128.0);
            for (int g = g0 - r; g <= g0 + r; g++)
                for (int j = j0 - r; j <= j0 + r; j++) {
                    if (isAltar(g + k * 1_048_576, j)) out.add(new int[]{g + k * 1_048_576, j});
                }
        }
        return out;
    }

    /** Whether the altar's basin still holds its waterlogged quartz slab. */
    public static boolean altarAlive(BlockGetter l, int ii, int j) {
        BlockState s = l.getBlockState(new BlockPos(cx(ii, j) + 1, height(ii, j) + 1, cz(ii, j)));
        return s.is(Blocks.SMOOTH_QUARTZ_SLAB) && s.getValue(SlabBlock.WATERLOGGED);
    }
    public static Vec3 altarTop(int ii, int j) {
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
                    Direction out = x > 0 ? Direction.EAST : x < 0 ? Direction.WEST
                            : z > 0 ? Direction.SOUTH : Direction.NORTH;
                    set(l, cx + x, h + 1, cz + z, qstair.setValue(StairBlock.FACING, out.getOpposite())
                            .setValue(StairBlock.HALF, Half.BOTTOM));
                } else set(l, cx + x, h + 1, cz + z, rim ? qslab : quartz);
                if (!rim && r > 2.3) {
                    float f = hash(cx + x, cz + z, 782);
                    BlockState deco = f < 0.4f ? Blocks.MOSS_CARPET.defaultBlockState() : null;
                    if (deco != null && x != 0 && z != 0) set(l, cx + x, h + 2, cz + z, deco);
                }
            }
        // Inner stepped dais
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r > 2.5) continue;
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

    private static final BlockState HEAP = Blocks.RED_POPLAR_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);

    private static void detailPass(ServerLevel l, LongArrayList list, int from, int to) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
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
            if (n == 0 || n == 4 || hash(x + y * 7, z - y * 3, 900) < 0.15f) continue;
            BlockState ns = n == 1
                    ? v[0].defaultBlockState().setValue(StairBlock.FACING, side.getOpposite())
                            .setValue(StairBlock.HALF, up ? Half.BOTTOM : Half.TOP)
                    : v[1].defaultBlockState().setValue(SlabBlock.TYPE, up ? SlabType.BOTTOM : SlabType.TOP);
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
                int depth = 2 + Math.round((p - m) * 1.1f + hash(cx + x, cz + z, 41) * 3);
                for (int y = 2; y <= depth; y++) set(l, cx + x, h - y, cz + z, WALL);
            }
        for (int k = -p; k <= p; k++) {
            boolean mid = Math.abs(k) <= 4; // opening on an open side
            if (!openN || !mid) rail(l, cx + k, h + 1, cz - p, k);
            if (!openS || !mid) rail(l, cx + k, h + 1, cz + p, k);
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
            if (Math.abs(x) < 4 && Math.abs(z) < 4) continue;
            leafPatch(l, cx + x, h + 1, cz + z, 2 + (int) (hash(i, j, 56 + n) * 2), 57 + n);
        }
    }

    private static void rail(ServerLevel l, int x, int y, int z, int k) {
        set(l, x, y, z, Math.floorMod(k, 4) == 0 ? GOLD : RAIL);
    }

    private static void litter(ServerLevel l, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        if (!bget(l, at).isAir() || !bget(l, at.below())
                .isFaceSturdy(l, at.below(), Direction.UP)) return;
        Direction f = Direction.Plane.HORIZONTAL.iterator().next();
        int k = (int) (hash(x, z, 58) * 4);
        for (Direction d : Direction.Plane.HORIZONTAL) if (k-- == 0) f = d;
        bset(l, at, LITTER.setValue(LeafLitterBlock.FACING, f)
                .setValue(SegmentableBlock.AMOUNT, 1 + (int) (hash(x, z, 59) * 4)), 2);
    }

    /** A gate: two posts and a lintel spanning the approach corridor. */
    private static void gate(ServerLevel l, int x, int z, int dx, int dz, int h) {
        int px = -dz, pz = dx;
        for (int side = -1; side <= 1; side += 2)
            for (int a = 0; a < 2; a++) // fore and aft, kept OFF the centre line
                for (int b = 0; b < 2; b++) {
                    int off = side * (5 + b);
                    int bx = x + dx * a + px * off, bz = z + dz * a + pz * off;
                    for (int y = h - 3; y <= h + 10; y++)
                        set(l, bx, y, bz, y == h + 1 || y == h + 8 ? GOLD : WALL_SMOOTH);
                }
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
        wall(l, cx - w, cz - w, cx + w, cz - w, 0, -1, h, top, openNS ? cx : Integer.MIN_VALUE, 61);
        wall(l, cx - w, cz + w, cx + w, cz + w, 0, 1, h, top, openNS ? cx : Integer.MIN_VALUE, 62);
        wall(l, cx - w, cz - w, cx - w, cz + w, -1, 0, h, top, cz, 63);
        wall(l, cx + w, cz - w, cx + w, cz + w, 1, 0, h, top, cz, 64);
        int d = hash(i, j, 66) < 0.5f ? 1 : -1;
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
            if (gap != Integer.MIN_VALUE && Math.abs(along - gap) <= 4) continue; // doorway
            int colTop = top - Math.round(hash(x, z, salt) * 7);
            int wx = Math.floorMod(t, 7);
            boolean winCol = wx >= 2 && wx <= 4;
            boolean pilaster = wx == 0;
            boolean gilt = Math.floorMod(t / 7, 2) == 0;
            for (int y = h - 6; y <= colTop; y++) {
                int rel = y - h;
                boolean window = winCol && rel >= 4 && rel <= 12 && (rel != 12 || wx == 3);
                boolean frame = !window && rel >= 3 && rel <= 13 && wx >= 1 && wx <= 5
                        && (wx == 1 || wx == 5 || rel == 3 || rel == 13 || (rel == 12 && winCol));
                boolean belt = rel == 2 || rel == 16;
                for (int d = 0; d < 2; d++) {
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
            int by = bottom + 8 + (int) (hash(x0 + b, z0, 73) * (top - bottom - 16));
            Direction f = Direction.Plane.HORIZONTAL.iterator().next();
            int k = (int) (hash(x0, z0 + b, 74) * 4);
            for (Direction d : Direction.Plane.HORIZONTAL) if (k-- == 0) f = d;
            int nx = f.getStepX(), nz = f.getStepZ();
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


    /** the stepped passage between two neighboring clearings, seen from cell
     (ii,j): it walks toward the (ii+1,j) side, or toward (ii,j+1) when south is set. */
    private record Step(int x, int z, int y, int dx, int dz, int stair) {}

    //cached per cell and direction; NO_ROUTE marks a cell pair without a passage
    static Route route(int ii, int j, boolean south) {
        long key = (((long) ii << 32) ^ (j & 0xFFFFFFFFL)) * 2 + (south ? 1 : 0);
        Route r = ROUTES.get(key);
        if (r == null) {
            r = routeCalc(ii, j, south);
            ROUTES.put(key, r == null ? NO_ROUTE : r);
        }
        return r == NO_ROUTE ? null : r;
    }

    //lays out the columns from A's edge to B's edge (with one side bend when the
    // clearings are offset) and spreads the height difference over ramps
    private static Route routeCalc(int ii, int j, boolean south) {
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
            climb = Integer.signum(drop) * Math.min(36, Math.abs(drop) / 24 * 24 + 12);
            sx += dx * 9; sz += dz * 9; hA += climb; span -= 9;
        }
        //up to two extra ramps of 3..7 blocks, up or down
        int n = (int) (hash(ii, j, salt + 20) * 3);
        int[] craft = new int[n];
        int raised = 0;
        for (int i = 0; i < n; i++) {
            craft[i] = (3 + (int) (hash(ii, j, salt + 21 + i) * 5))
                    * (hash(ii, j, salt + 25 + i) < 0.5f ? 1 : -1);
            raised += craft[i];
        }
        int straight = hB - hA - raised;
        int corner = lateral == 0 ? -1 : 20 + (int) (hash(ii, j, salt + 30) * (span - 40));
        int mouthFlat = lateral == 0 ? span + 1 : corner;
        int tailFlat = lateral == 0 ? 0 : span - corner;
        if (lateral != 0 && Math.max(mouthFlat, tailFlat) < Math.abs(straight) + 10) {
            //neither straight leg can hold the main ramp: drop the bend
            lateral = 0; tiles = 0; corner = -1;
            mouthFlat = span + 1; tailFlat = 0;
        }
        List<int[]> cols = new ArrayList<>(); //{x, z, fdx, fdz}: y comes from the jumps
        int seamAt = -1, lastAt = -1;
        if (lateral == 0) {
            for (int s = 0; s <= span; s++) cols.add(new int[] { sx + dx * s, sz + dz * s, dx, dz });
        } else {
            //three legs: straight out, sideways at the corner, straight in
            for (int s = 0; s < corner; s++) cols.add(new int[] { sx + dx * s, sz + dz * s, dx, dz });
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
        if (straight != 0) jumps.add(new int[] { (jlo + (jhi - jlo - Math.abs(straight)) / 2), straight }); //centered in the flat end
        for (int i = 0; i < n; i++) {
            for (int tries = 0; tries < 4; tries++) {
                int s = 6 + (int) (hash(ii + tries, j, salt + 40 + i) * (n2 - 20));
                //keep a 3-column margin around the bend and around every other ramp
                int blo = s - 3, bhi = s + Math.abs(craft[i]) + 3;
                boolean ok = bhi < n2 - 6 && (seamAt < 0 || bhi < seamAt - 3 || blo > lastAt + 3);
                if (ok) for (int[] x : jumps) if (blo <= x[0] + Math.abs(x[1]) + 3 && bhi >= x[0] - 3) { ok = false; break; }
                if (ok) { jumps.add(new int[] { s, craft[i] }); break; }
                if (tries == 3) {
                    if (jumps.isEmpty()) jumps.add(new int[] { jlo + 4, craft[i] });
                    else jumps.get(0)[1] += craft[i]; //merge onto the first
                }
            }
        }
        //re-center the main ramp after merges changed its length
        if (straight != 0) {
            int[] m = jumps.get(0);
            m[0] = jlo + Math.max(2, (jhi - jlo - Math.abs(m[1])) / 2);
        }
        List<Step> steps = new ArrayList<>(n2);
        for (int s = 0; s < n2; s++) {
            int ly = hA, stair = 0;
            for (int[] x : jumps) {
                int deg = Math.abs(x[1]);
                if (deg == 0) continue;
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
        h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33; h *= -4265267296055464877L; h ^= h >>> 33;
        return h;
    }

    //each column holds {lo,hi,lo,hi,...} ranges; columns outside the window are skipped
    private static void addRange(Map<Long, int[]> m, int x, int z, int lo, int hi) {
        if (x >= wx0 && x <= wx1 && z >= wz0 && z <= wz1) {
            long k = col(x, z);
            int[] old = m.get(k);
            if (old == null) {
                m.put(k, new int[] { lo, hi });
                return;
            }
            int[] nw = Arrays.copyOf(old, old.length + 2);
            nw[old.length] = lo;
            nw[old.length + 1] = hi;
            m.put(k, nw);
        }
    }

    private static boolean guarded(int x, int y, int z) {
        if (guard == null) return false;
        int[] r = guard.get(col(x, z));
        if (r == null) return false;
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

    private static void buildGuards(int ii, int j) {
        for (int k = 0; k < 4; k++) buildGuards(ii, j, k);
    }

    //{layer, column index} pairs whose nodes can reach the guard window of (ii,j)
    private static int[][] guardUnits(int ii, int j) {
        int cx = cx(ii, j);
        List<int[]> units = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int i0 = Math.floorDiv(cx - 60 - OX[k], 128) - 1, i1 = Math.floorDiv(cx + 128 + 60 - OX[k], 128) + 1;
            for (int a = i0; a <= i1; a++) units.add(new int[] { k, a });
        }
        return units.toArray(new int[0][]);
    }

    //guards one column of one layer; the first unit clears the shared maps
    private static void buildGuardsUnit(int ii, int j, int[][] units, int u) {
        if (u == 0) { GUARD_ALL.clear(); GUARD_FOREIGN.clear(); }
        guardAll = GUARD_ALL; guardForeign = GUARD_FOREIGN;
        int cx = cx(ii, j), cz = cz(ii, j);
        wx0 = cx - 80; wx1 = cx + 128 + 80; wz0 = cz - 80 - (isExit(ii, j) ? 54 : 0); wz1 = cz + 128 + 80;

        int k = units[u][0], a = units[u][1];
        int j0 = Math.floorDiv(cz - 60 - OZ[k], 128) - 1, j1 = Math.floorDiv(cz + 128 + 60 - OZ[k], 128) + 1;
        for (int b = j0; b <= j1; b++) {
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
                int tx = r.sx + r.dx * 4, tz = r.sz + r.dz * 4;
                for (int a = -5; a <= 5; a++) for (int b = -5; b <= 5; b++) {
                    addRange(guardAll, tx + a, tz + b, r.hA - 12, r.hA + Math.max(0, r.climb) + 16);
                    if (!own) addRange(guardForeign, tx + a, tz + b, r.hA - 12, r.hA + Math.max(0, r.climb) + 16);
                }
            }
            //13 wide across each step; the first four steps get extra headroom
            int t = 0;
            for (Step st : r.steps) {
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

    /**
     * Builds the steps in [from, to) of a route. {@code head} also builds the
     * entry spiral, {@code tail} adds the events, branches, corners and walls
     * that need the whole route.
     */
    private static void buildRoute(ServerLevel level, Route route, int gx,
                                   int gz, int salt, boolean head, int from, int to, boolean tail) {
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
            int ht = 8 + (int) (hash(gx + hi, gz, salt + 81) * Math.max(1, N - 16));

            if (steps.get(ht).stair != 0 || route.c1 >= 0 && ht >= route.c1 - 5 && ht <= route.c2 + 5 || route.broken && ht >= carveA - 8 && ht < carveB + 8) {
                continue;
            }

            int kind = (int) (hash(gx, gz + hi, salt + 82) * 3.0F);

            holes.add(new int[]{ht, (int) ((hash(gx, gz, salt + 83 + hi) * 2.0F - 1.0F) * 2.5F), 1 + (int) (hash(gx, gz, salt + 87 + hi) * 3.0F), kind, hash(gx, gz, salt + 91 + hi) < 0.5F ? 1 : -1});
        }

        // One event per run of at least 20 steps without stairs, corners or gap: {step, kind}.
        List<int[]> evs = new ArrayList<>();

        int segStart = 0;

        for (int t = 1; t <= N; t++) {
            boolean brk = t == N || steps.get(t).stair != 0 || route.c1 >= 0 && (t == route.c1 - 3 || t == route.c2 + 4) || route.broken && (t == carveA - 6 || t == carveB + 6);

            if (!brk) {
                continue;
            }

            int len = t - segStart;

            if (len >= 20 && (!route.broken || segStart >= carveB || t <= carveA)) {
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

                if (Math.abs(w) == 3 && stair == null && hash(cx, cz, salt + 57) < 0.04F) {
                    continue;
                }

                set(level, cx, st.y, cz, stair != null ? stair : Math.abs(w) == 3 ? FLOOR_DARK : FLOOR);

                for (int y = 1; y <= 4; y++) {
                    set(level, cx, st.y + y, cz, AIR);
                }

                if (stair == null && hash(cx, cz, salt) < 0.06F) {
                    litter(level, cx, st.y + 1, cz);
                }

                // Fill below the deck, deeper under the middle.
                set(level, cx, st.y - 1, cz, WALL);

                set(level, cx, st.y - 2, cz, WALL);

                int depth = Math.abs(w) <= 2 ? 3 + (int) (hash(cx, cz, salt + 3) * 6.0F) : 2;

                for (int y = 3; y <= depth; y++) {
                    set(level, cx, st.y - y, cz, y == depth && hash(cx, cz, salt + 4) < 0.5F ? WALL_SMOOTH : WALL);
                }
            }

            // 3x3 pier under the deck every 14 steps.
            if (Math.floorMod(t, 14) == 7 && Math.abs(st.x) % 3 != 0) {
                int colH = 10 + (int) (hash(st.x, st.z, salt + 5) * 12.0F);

                for (int w = -1; w <= 1; w++) {
                    for (int z = -1; z <= 1; z++) {
                        int d = (int) (hash(st.x + w, st.z + z, salt + 6) * 4.0F);

                        for (int y = 4; y <= colH - d; y++) {
                            set(level, st.x + w, st.y - y, st.z + z, w == 0 && z == 0 ? WALL_SMOOTH : WALL);
                        }
                    }
                }
            }

            boolean nearCorner = route.c1 >= 0 && t >= route.c1 - 4 && t <= route.c2 + 4;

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
        guard = null;

        for (int[] ev : evs) {
            Step st = steps.get(ev[0]);

            eventAt(level, st, ev[1], gx, gz, salt + 130 + ev[0]);
        }

        int nb = (int) (hash(gx, gz, salt + 60) * 3.0F);

        for (int b = 0; b < nb; b++) {
            int t = 12 + (int) (hash(gx + b, gz, salt + 61) * Math.max(1, N - 24));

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

            branch(level, st.x, st.z, st.y, nx * side, nz * side, st.dx, st.dz, 8 + (int) (hash(gx, gz, salt + 63 + b) * 11.0F), salt + 70 + b);
        }

        if (route.c1 >= 0) {
            Step e1 = steps.get(route.c1);

            Step e2 = steps.get(route.c2);

            Step in1 = steps.get(route.c1 - 1);

            Step in2 = steps.get(route.c2 + 1);

            cornerSquare(level, e1.x, e1.z, e1.y, in1.dx, in1.dz, e1.dx, e1.dz);

            cornerSquare(level, e2.x, e2.z, e2.y, e2.dx, e2.dz, in2.dx, in2.dz);
        }

        guard = guardForeign;

        int[] bestSeg = flatRun(route);

        if (bestSeg != null && bestSeg[1] - bestSeg[0] >= 30 && !route.broken) {
            Step st = steps.get(bestSeg[0]);

            int nx = -st.dz;

            int nz = st.dx;

            int len = bestSeg[1] - bestSeg[0];

            float f = hash(gx, gz, salt + 9);

            int side = hash(gx, gz, salt + 10) < 0.5F ? 1 : -1;

            if (f < 0.4F) {
                int t0 = (int) (hash(gx, gz, salt + 11) * (len - 28));

                int t1 = t0 + 24 + (int) (hash(gx, gz, salt + 12) * Math.min(40, len - t0 - 24));

                hangWall(level, st.x, st.z, st.dx, st.dz, nx, nz, side, t0, t1, st.y, salt + 13);
            } else if (f < 0.75F) {
                int t0 = 2 + (int) (hash(gx, gz, salt + 11) * (len - 24));

                int t1 = t0 + 12 + (int) (hash(gx, gz, salt + 12) * 8.0F);

                gateWall(level, st.x + st.dx * t0, st.z + st.dz * t0, st.dx, st.dz, nx, nz, st.y, salt + 14);

                gateWall(level, st.x + st.dx * t1, st.z + st.dz * t1, st.dx, st.dz, nx, nz, st.y, salt + 15);

                hangWall(level, st.x, st.z, st.dx, st.dz, nx, nz, side, t0 - 2, t1 + 3, st.y, salt + 16);
            }
        }

        guard = guardForeign;
    }

    /** Longest flat run without stairs, searched on each side of the corner: {first step, end step}. */
    private static int[] flatRun(Route route) {
        int[] bestSeg = null;
        List<Step> steps = route.steps;
        int N = steps.size();
        int segStart;

        int[][] runs = route.c1 < 0 ? new int[][]{{0, N}} : new int[][]{{0, route.c1}, {route.c2 + 1, N}};

        for (int[] run : runs) {
            int a = run[0] + 4;
            int e = run[1] - 4;
            segStart = a;

            for (int t = a; t <= e; t++) {
                boolean flat = t < e && steps.get(t).stair == 0 && steps.get(t).y == steps.get(segStart).y;

                if (!flat) {
                    if (bestSeg == null || t - segStart > bestSeg[1] - bestSeg[0]) {
                        bestSeg = new int[]{segStart, t};
                    }

                    segStart = t + 1;
                }
            }
        }
        return bestSeg;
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

                    if (dt >= j0 && dt < len - j1 && w * h[4] >= d1 - 1 && w * h[4] >= 0) {
                        return true;
                    }

                    break;
                default:
                    int off = (int) ((hash(w * 7 + 3, h[0], salt + 97) - 0.5F) * 3.0F);

                    if (dt == off || s > 1 && dt == off + 1) {
                        return true;
                    }
            }
        }

        return false;
    }

    /**
     * Builds the decoration of the given kind at one step of the route.
     */
    private static void eventAt(ServerLevel l, Step s, int kind, int ii, int j, int salt) {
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
                    boolean rim = Math.abs(w) == 7 || (Math.abs(t) == 3 && Math.abs(w) > 4);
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
                    int h = 5 + (int) (hash(cx, cz, salt + 3) * 5); // broken shafts
                    set(l, cx, y, cz, WALL_SMOOTH); set(l, cx, y - 1, cz, WALL);
                    for (int o = 1; o <= h; o++) set(l, cx, y + o, cz, o == h ? GOLD : WALL_SMOOTH);
                    if (h >= 8) set(l, cx, y + h + 1, cz, hash(cx, cz, salt + 4) < 0.5f ? FIRE : HEAP);
                }
                return;
            }
            case 4 -> { // causeway to a tower on one side
                int side = hash(ii, j, salt + 5) < 0.5f ? 1 : -1;
                int tx = x + px * side * 9, tz = z + pz * side * 9;
                for (int o = 0; o < 4; o++) { // causeway
                    int bx = x + px * side * (5 + o), bz = z + pz * side * (5 + o);
                    set(l, bx, y, bz, FLOOR); set(l, bx, y - 1, bz, WALL); set(l, bx, y + 1, bz, AIR);
                    set(l, bx + dx, y, bz + dz, WALL_SMOOTH); set(l, bx - dx, y, bz - dz, WALL_SMOOTH);
                }
                tower(l, tx - 2, tz - 2, y, 5, 14 + (int) (hash(ii, j, salt + 6) * 10), false);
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
                        for (int k = 1; k <= 3; k++) set(l, bx, y - o + k, bz, AIR); // 3-air headroom
                    }
                }
                int fx = x + px * side * 13, fz = z + pz * side * 13;
                for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
                    int m = Math.max(Math.abs(a), Math.abs(b));
                    set(l, fx + a, y - 6, fz + b, m == 2 ? WALL_SMOOTH : FLOOR);
                    set(l, fx + a, y - 7, fz + b, m == 2 ? GOLD : WALL);
                    set(l, fx + a, y - 8, fz + b, WALL);
                    if (m == 2 && (a * px * side + b * pz * side) != -2 && hash(fx + a, fz + b, salt + 8) > 0.2f)
                        set(l, fx + a, y - 5, fz + b, RAIL);
                }
                set(l, fx, y - 5, fz, GOLD); set(l, fx, y - 4, fz, FIRE);
                leafPatch(l, fx + 1, y - 5, fz - 1, 1, salt + 9);
                return;
            }
            default -> { // stepped roof ribs across the hall, some missing
                for (int t = -6; t <= 6; t += 3) {
                    if (hash(ii + t, j, salt + 10) < 0.3f) continue;
                    for (int w = -4; w <= 4; w++) {
                        int ay = y + 6 + ((4 - Math.abs(w)) * 2 / 2) + (Math.abs(w) <= 1 ? 2 : (Math.abs(w) <= 2 ? 1 : 0));
                        int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                        set(l, bx, ay, bz, Math.abs(w) == 4 ? GOLD : WALL_SMOOTH);
                        if (Math.abs(w) == 4) for (int o = 1; o < ay - y; o++) set(l, bx, y + o, bz, WALL_SMOOTH);
                    }
                }
            }
        }
    }

    /** Side walkway with railed edges whose far end breaks away. */
    private static void branch(ServerLevel l, int x, int z, int y, int nx, int nz, int px, int pz, int len, int salt) {
        for (int w = -2; w <= 2; w++) { // access opening from the main hall
            set(l, x + nx * 4 + px * w, y + 1, z + nz * 4 + pz * w, AIR);
            set(l, x + nx * 4 + px * w, y, z + nz * 4 + pz * w, FLOOR);
        }
        for (int d = 5; d < 5 + len; d++) {
            int left = 5 + len - 1 - d;
            float hole = left < 5 ? (5 - left) / 5.0f : 0f;
            for (int w = -3; w <= 3; w++) {
                int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
                if (hash(bx, bz, salt) < hole * hole * 1.3f) continue;
                if (Math.abs(w) == 3) { // balustrade edge with gold posts
                    set(l, bx, y, bz, WALL_SMOOTH);
                    set(l, bx, y - 1, bz, GOLD);
                    if (left > 2 && hash(bx, bz, salt + 1) > 0.1f)
                        set(l, bx, y + 1, bz, Math.floorMod(d, 5) == 0 ? GOLD : RAIL);
                } else {
                    set(l, bx, y, bz, Math.abs(w) == 2 ? FLOOR_DARK : FLOOR);
                    for (int o = 1; o <= 3; o++) set(l, bx, y + o, bz, AIR);
                    if (hash(bx, bz, salt + 2) < 0.08f) litter(l, bx, y + 1, bz);
                }
                set(l, bx, y - 1, bz, WALL);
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
            int x = cx + MARGIN + (int) (hash(ii, j, 401 + k) * SPREAD);
            int z = cz + MARGIN + (int) (hash(ii, j, 411 + k) * SPREAD);
            int y = 36 + (int) (hash(ii, j, 421 + k) * 230);
            float kind = hash(ii, j, 431 + k);
            int salt = 440 + k * 10;
            if (kind < 0.30f) shard(l, x, y, z, 6 + (int) (hash(ii, j, salt) * 9), salt);
            else if (kind < 0.55f) stump(l, x, y, z, 7 + 2 * (int) (hash(ii, j, salt) * 3), 14 + (int) (hash(ii, j, salt + 1) * 28), salt);
            else if (kind < 0.80f) wallCorner(l, x, y, z, 12 + (int) (hash(ii, j, salt) * 17), 12 + (int) (hash(ii, j, salt + 1) * 17),
                    16 + (int) (hash(ii, j, salt + 2) * 26), salt);
            else {
                int dx = hash(ii, j, salt) < 0.5f ? 1 : 0, dz = 1 - dx;
                if (hash(ii, j, salt + 1) < 0.5f) { dx = -dx; dz = -dz; }
                stairShard(l, x, y, z, dx, dz, 8 + (int) (hash(ii, j, salt + 2) * 14), salt);
            }
        }
    }

    /** Floating shard: roughly circular slab with a flat walkable top and a railed edge. */
    private static void shard(ServerLevel l, int x, int y, int z, int r, int salt) {
        for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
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
        int c = W / 2;
        for (int a = 0; a < W; a++) for (int b = 0; b < W; b++) {
            boolean shell = a == 0 || b == 0 || a == W - 1 || b == W - 1;
            int bx = x0 + a - c, bz = z0 + b - c;
            int cutB = (int) (hash(bx, bz, salt) * 5), cutT = (int) (hash(bx, bz, salt + 1) * 6); // weathered ends
            if (!shell) { set(l, bx, y0 + cutB, bz, FLOOR); continue; }
            boolean corner = (a == 0 || a == W - 1) && (b == 0 || b == W - 1);
            int along = a == 0 || a == W - 1 ? b : a;
            for (int y = y0 + cutB; y <= y0 + H - cutT; y++) {
                int rel = y - y0;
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
                int bottom = y0 - 2 - (int) (hash(x, z, salt + 3) * 6 * (1 - e)); // sinking foundation
                boolean winCol = t >= 3 && t <= 5;
                for (int y = bottom; y <= top; y++) {
                    int rel = y - y0;
                    boolean win = winCol && rel >= 3 && rel <= 10 && (rel != 10 || t == 4);
                    boolean frame = !win && t >= 2 && t <= 6 && (rel == 2 || rel == 11 || ((t == 2 || t == 6) && rel > 2 && rel < 11));
                    for (int d = 0; d < 2; d++) { // two blocks thick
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
            int yy = y + Math.min(Math.max(t, 0), rise);
            boolean flat = t < 0 || t >= rise;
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
                for (int o = 1; o <= 5; o++) set(l, x, y + o, z, AIR);
            }
        }
        // a 3x3 pillar under the landing
        for (int d = 4; d <= 12; d++)
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                set(l, cx + a, y - d, cz + b, WALL);
        set(l, cx, y + 1, cz, FIRE);
    }

    private static void bigWall(ServerLevel level, int x0, int z0, boolean alongX, int w, int hgt, int yb, int salt) {
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, nx = dz, nz = dx;
        for (int t = 0; t < w; t++) {
            int x = x0 + dx * t, z = z0 + dz * t;
            float e = (float) Math.min(t, w - 1 - t) / w;
            int bottom = yb - Math.round(e * 40 * (0.5f + hash(x, z, salt) * 0.9f));
            int top = yb + hgt - (hash(x, z, salt + 1) < 0.4f ? 1 + (int) (hash(x, z, salt + 2) * 10) : 0);
            int wx = Math.floorMod(t, 10);
            boolean winCol = wx >= 3 && wx <= 5, pilaster = wx == 0;
            int mid = Math.abs(t - w / 2);
            for (int y = bottom; y <= top; y++) {
                int rel = y - yb, row = Math.floorMod(rel, 18);
                boolean window = winCol && mid > 6 && row >= 4 && row <= 12 && (row != 12 || wx == 4);
                boolean frame = !window && mid > 6 && wx >= 2 && wx <= 6 && (row == 3 || row == 13
                        || ((wx == 2 || wx == 6) && row > 3 && row < 13));
                boolean arch = mid <= 4 && rel >= 2 && rel <= 22 && (rel < 19 || mid <= 22 - rel);
                boolean archFrame = !arch && mid <= 5 && rel >= 1 && rel <= 23 && (mid == 5 || rel == 1 || rel >= 19);
                boolean belt = Math.floorMod(rel, 16) == 0;
                for (int d = 0; d < 4; d++) {
                    int bx = x + nx * d, bz = z + nz * d;
                    if (window || arch) { set(level, bx, y, bz, AIR); continue; }
                    BlockState s = (d == 0 || d == 3) && (frame || archFrame || belt) ? GOLD
                            : (pilaster || frame || archFrame) ? WALL_SMOOTH
                            : (rel + t) % 7 == 0 ? WALL : WALL_LIT;
                    set(level, bx, y, bz, s);
                }
            }
            if (hash(x, z, salt + 3) < 0.2f) set(level, x, top + 1, z, HEAP);
            if (Math.floorMod(t, 10) == 5 && hash(x, z, salt + 4) < 0.5f) {
                int by = yb + 8 + (int) (hash(x, z, salt + 5) * (hgt - 20));
                int side = hash(x, z, salt + 6) < 0.5f ? 1 : -1;
                balcony(level, x + nx * (side > 0 ? 4 : -1), by, z + nz * (side > 0 ? 4 : -1),
                        nx * side, nz * side, dx, dz, 4 + (int) (hash(x, z, salt + 7) * 4), salt + 8);
            }
        }
    }
    private static void bigStructure(ServerLevel level, int chunkI, int chunkJ, int cx, int cz) {
        if (hash(chunkI, chunkJ, 300) > 0.70f) return;
        int kind = (int) (hash(chunkI, chunkJ, 308) * 13), hgt = 50 + (int) (hash(chunkI, chunkJ, 306) * 40);
        Route r = route(chunkI, chunkJ, false); List<Step> st = r.steps; int T = st.size();
        Step anchor = null;
        for (int k = 0; k < 8 && anchor == null; k++) {
            int t = (int) (T * (0.3f + hash(chunkI + k, chunkJ, 309) * 0.4f));
            Step c = st.get(t);
            boolean ok = c.stair == 0 && (r.c1 < 0 || t < r.c1 - 6 || t > r.c2 + 6) && (!r.broken || t < T / 5);
            if (ok) anchor = c;
        }
        if (anchor == null) return;
        int side = hash(chunkI, chunkJ, 311) < 0.5f ? 1 : -1;
        int nx = -anchor.dz * side, nz = anchor.dx * side, px = anchor.dx, pz = anchor.dz;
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
        int D = 4 + gapLen + rad;
        int x = anchor.x + nx * D, z = anchor.z + nz * D, yb = anchor.y - floorOff;
        int w;
        guard = guardAll;
        switch (kind) {
            case 0: {
                boolean alongX = ORIENT_X;
                w = 36 + (int) (hash(chunkI, chunkJ, 305) * 25);
                int x0 = x - (alongX ? w / 2 : 0), z0 = z - (alongX ? 0 : w / 2);
                bigWall(level, x0, z0, alongX, w, hgt, yb, 310);
                int alx = alongX ? w : 4, alz = alongX ? 4 : w;
                int[] box0 = new int[]{x0, yb - 20, z0, x0 + alx, yb + hgt, z0 + alz}; damage(level, box0, chunkI, chunkJ); guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind); return;
            }
            case 1: {
                w = 13; hgt = 90 + (int) (hash(chunkI, chunkJ, 307) * 60);
                int t0 = x - 6, t1 = z - 6;
                tower(level, t0, t1, yb, w, hgt, true);
                int[] box1 = new int[]{x - 6, yb - 30, z - 6, x + 7, yb + hgt, z + 7}; damage(level, box1, chunkI, chunkJ);
                guard = guardForeign; walkway(level, anchor.x, anchor.z, anchor.y, nx, nz, px, pz, 4, D - rad + into, 313 + kind);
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
    private static void walkway(ServerLevel level, int x, int z, int y, int nx, int nz, int px, int pz,
                                int t0, int t1, int salt) {
        for (int w = -2; w <= 2; w++) {
            set(level, x + nx * t0 + px * w, y + 1, z + nz * t0 + pz * w, AIR);
            set(level, x + nx * t0 + px * w, y, z + nz * t0 + pz * w, FLOOR);
        }
        for (int d = t0 + 1; d <= t1; d++) {
            for (int w = -3; w <= 3; w++) {
                int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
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
                int depth = 2 + (int) (hash(bx, bz, salt + 1) * 3);
                for (int o = 2; o <= depth; o++) set(level, bx, y - o, bz, WALL);
            }
        }
    }

    private static BlockState rope(int dx, int dz) {
        WallSide low = WallSide.LOW, none = WallSide.NONE;
        return Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState()
                .setValue(WallBlock.UP, false)
                .setValue(WallBlock.EAST, dx != 0 ? low : none)
                .setValue(WallBlock.WEST, dx != 0 ? low : none)
                .setValue(WallBlock.NORTH, dz != 0 ? low : none)
                .setValue(WallBlock.SOUTH, dz != 0 ? low : none);
    }
    private static int[] nave(ServerLevel level, int chunkI, int chunkJ, int x, int yb, int z) {
        boolean alongX = ORIENT_X; int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        int len = 60 + (int) (hash(chunkI, chunkJ, 501) * 21), hw = 12;
        int colH = 40 + (int) (hash(chunkI, chunkJ, 502) * 21);
        int x0 = x - dx * len / 2, z0 = z - dz * len / 2;
        for (int t = 0; t <= len; t++) {
            for (int w = -hw - 4; w <= hw + 4; w++) {
                int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                boolean gallery = Math.abs(w) > hw - 2;
                if (gallery) {
                    if (Math.abs(w) > hw + 2 || hash(bx, bz, 507) < 0.2f) continue;
                    set(level, bx, yb + 20, bz, Math.abs(w) == hw + 2 ? WALL_SMOOTH : FLOOR);
                    set(level, bx, yb + 19, bz, Math.abs(w) == hw + 2 ? GOLD : WALL);
                    if (Math.abs(w) == hw + 2 && hash(bx, bz, 508) < 0.7f)
                        set(level, bx, yb + 21, bz, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
                    continue;
                }
                float edge = Math.max(0, Math.abs(w) - (hw - 5)) / 3f;
                if (hash(bx, bz, 503) < edge * edge * 0.8f) continue;
                if (t < 3 && hash(bx, bz, 504) < 0.5f) continue;
                set(level, bx, yb, bz, (w == 0 || Math.floorMod(t, 8) == 0) ? FLOOR_DARK : FLOOR);
                for (int o = 1; o <= 3 + (int) (hash(bx, bz, 505) * 3); o++) set(level, bx, yb - o, bz, WALL);
                if (hash(bx, bz, 506) < 0.03f) litter(level, bx, yb + 1, bz);
            }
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
                            int ay = yb + 28 + (s <= 4 ? s * 2 : (8 - s) * 2), ax = cxx + dx * s, az = czz + dz * s;
                            for (int k = -1; k <= 1; k++) {
                                set(level, ax + px * k, ay, az + pz * k, k == 0 ? WALL_SMOOTH : GOLD);
                                set(level, ax + px * k, ay + 1, az + pz * k, WALL_SMOOTH);
                            }
                        }
                    }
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
        for (int a = 0; a <= 180; a += 2) {
            double r = Math.toRadians(a);
            int ox = ex + (int) Math.round(Math.cos(r) * hw * px + Math.sin(r) * hw * dx),
                oz = ez + (int) Math.round(Math.cos(r) * hw * pz + Math.sin(r) * hw * dz);
            int top = yb + colH / 2 - (hash(ox, oz, 513) < 0.4f ? (int) (hash(ox, oz, 514) * 10) : 0);
            boolean win = (a % 30) >= 10 && (a % 30) <= 20;
            for (int y = yb - 4; y <= top; y++) {
                boolean hole = win && y >= yb + 4 && y <= yb + 14;
                set(level, ox, y, oz, hole ? AIR : (y == yb + 3 || y == yb + 15 ? GOLD : WALL_LIT));
            }
        }
        return new int[]{Math.min(x0, ex) - hw - 4, yb - 8, Math.min(z0, ez) - hw - 4,
                Math.max(x0, ex) + hw + 4, yb + colH, Math.max(z0, ez) + hw + 4};
    }
    private static int[] rosette(ServerLevel level, int chunkI, int chunkJ, int x, int y, int z) {
        boolean alongX = hash(chunkI, chunkJ, 520) < 0.5f;
        int R = 14 + (int) (hash(chunkI, chunkJ, 521) * 5), px = alongX ? 1 : 0, pz = alongX ? 0 : 1;
        int nx = pz, nz = px, cy = y + R + 6;
        for (int a = -R - 8; a <= R + 8; a++) for (int b = -R - 6; b <= R + 8; b++) {
            float d = (float) Math.sqrt(a * a + b * b);
            double ang = Math.atan2(b, a);
            boolean spoke = d > R / 4f && d < R - 2 && Math.abs(Math.sin(ang * 6)) < 0.12;
            boolean petal = d > R / 4f + 2 && d < R - 3 && Math.abs(Math.sin(ang * 6 + Math.PI / 2)) < 0.10
                    && Math.floorMod((int) d, 3) == 0;
            BlockState s;
            if (d >= R - 1.5f && d <= R + 0.5f) s = GOLD;
            else if (d > R + 0.5f && d <= R + 3.5f) s = WALL_SMOOTH;
            else if (d > R + 3.5f) {
                float e = Math.max(Math.abs(a), Math.abs(b)) - (R + 3.5f);
                if (b < -R - 2 || hash(x + a, cy + b, 522) < e / 6f) continue;
                s = (a + b) % 7 == 0 ? WALL : WALL_LIT;
            } else if (d < 1.5f) s = GOLD;
            else if (Math.abs(d - R / 4f) < 1) s = GOLD;
            else if (spoke || petal) s = spoke ? GOLD : WALL_SMOOTH;
            else continue;
            for (int k = 0; k < 2; k++) set(level, x + px * a + nx * k, cy + b, z + pz * a + nz * k, s);
        }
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

    /*
     * Procedurally placed ruin structures. Each builder places its blocks and returns the box it
     * touched as {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    private static boolean ORIENT_X;
    private static int ORIENT_D;

    private static int[] grandStair(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        int d = ORIENT_D;
        int dx = d == 0 ? 1 : d == 1 ? -1 : 0, dz = d == 2 ? 1 : d == 3 ? -1 : 0;
        int px = -dz, pz = dx;                          // across
        BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, dir(dx, dz))
                .setValue(StairBlock.HALF, Half.BOTTOM);
        // two flights between three landings
        final int R0 = 8, R1 = 24, R2 = 32, R3 = 46, RISE = 53, HW = 12, BROKEN = 32 + (int) (hash(chunkX, chunkZ, 531) * 10);
        final int brokenW = hash(chunkX, chunkZ, 532) < 0.5F ? -1 : 1;   // which side the rotten treads break
        for (int t = 0; t <= RISE; t++) {
            int y;
            boolean stair;
            if (t < R0)       { y = yb;                  stair = false; }
            else if (t < R1)  { y = yb + (t - R0 + 1);   stair = true;  }
            else if (t < R2)  { y = yb + (R1 - R0);      stair = false; }  // first landing
            else if (t < R3)  { y = yb + (R1 - R0) + (t - R2 + 1); stair = true; }
            else              { y = yb + (R1 - R0) + (R3 - R2); stair = false; } // top landing
            for (int w = -HW; w <= HW; w++) {
                if (t >= R0 && t < R1 && Math.abs(w) <= 1) continue;   // open well down the first flight
                // rotten-step gap down one outer side of the upper run
                if (t >= BROKEN && t < BROKEN + 6 && w * brokenW > 2 && hash(x + t, z + w, 533) < 0.7F) continue;
                int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                boolean parapet = Math.abs(w) == HW || (t >= R0 && t < R1 && Math.abs(w) == 2);
                if (parapet) {
                    set(level, bx, y, bz, WALL_SMOOTH);
                    set(level, bx, y - 1, bz, GOLD);
                    // the rail has a few missing posts
                    if (hash(bx, bz, 534) > 0.1F)
                        set(level, bx, y + 1, bz, Math.floorMod(t, 6) == 0 ? GOLD : RAIL);
                } else {
                    set(level, bx, y, bz, stair ? st : (Math.abs(w) == HW - 1 || (Math.floorMod(t, 8) == 0 && !stair)
                            ? FLOOR_DARK : FLOOR));              // darkened seams
                    for (int o = 1; o <= 4; o++) set(level, bx, y + o, bz, AIR);
                    if (!stair && hash(bx, bz, 535) < 0.05F) litter(level, bx, y + 1, bz);
                }
                // fill below the walk, deeper under the middle
                int depth = 2 + (int) (hash(bx, bz, 536) * 4) + (Math.abs(w) < 4 ? 3 : 0);
                for (int o = 1; o <= depth; o++) set(level, bx, y - o, bz, WALL);
            }
            if (Math.floorMod(t, 12) == 6) {                // a pair of support piers
                for (int side = -1; side <= 1; side += 2) {
                    int bx = x + dx * t + px * side * 8, bz = z + dz * t + pz * side * 8;
                    int pier = 12 + (int) (hash(bx, bz, 537) * 14);
                    for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                        for (int o = 3; o <= pier; o++)
                            set(level, bx + a, y - o, bz + b, a == 0 && b == 0 ? WALL_SMOOTH : WALL);
                }
            }
        }
        // a bonfire on both outer corners of the bottom, middle and top landings
        for (int t : new int[]{0, R2 - 1, RISE}) for (int side = -1; side <= 1; side += 2) {
            int yy = t == 0 ? yb : t == R2 - 1 ? yb + (R1 - R0) : yb + (R1 - R0) + (R3 - R2);
            set(level, x + dx * t + px * side * HW, yy + 2, z + dz * t + pz * side * HW, GOLD);
            set(level, x + dx * t + px * side * HW, yy + 3, z + dz * t + pz * side * HW, FIRE);
        }
        int ex = x + dx * RISE, ez = z + dz * RISE;
        return new int[]{Math.min(x, ex) - HW, yb - 20, Math.min(z, ez) - HW,
                Math.max(x, ex) + HW, yb + (R1 - R0) + (R3 - R2) + 4, Math.max(z, ez) + HW};
    }

    private static int[] belfry(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        // a square floor with a low edge wall
        final int HALF = 7;
        for (int a = -HALF; a <= HALF; a++) for (int b = -HALF; b <= HALF; b++) {
            int m = Math.max(Math.abs(a), Math.abs(b));
            if (m == HALF && hash(x + a, z + b, 540) < 0.5F) continue;      // gaps in the edge wall
            set(level, x + a, yb, z + b, m == HALF ? WALL_SMOOTH : (a == 0 || b == 0 ? FLOOR_DARK : FLOOR));
            for (int o = 1; o <= 2 + (HALF - m) / 2 + (int) (hash(x + a, z + b, 541) * 2); o++)
                set(level, x + a, yb - o, z + b, o == 1 && m == HALF ? GOLD : WALL);
        }
        // four corner piers, some broken short
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            int top = (yb + 30) - (hash(x + sa, z + sb, 542) < 0.25F ? 4 + (int) (hash(x, z + sa * sb, 543) * 8) : 0);
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++)
                for (int y = yb + 1; y <= top; y++)
                    set(level, x + sa * (HALF - 2) + a, y, z + sb * (HALF - 2) + b,
                            y == yb + 3 || y == (yb + 30) - 3 ? GOLD : WALL_SMOOTH);
        }
        // the top frame on the piers, with a beam across the middle
        for (int k = -5; k <= 6; k++) {
            for (int side = -1; side <= 1; side += 2) {
                set(level, x + k, yb + 30, z + side * 5, WALL_SMOOTH);
                set(level, x + k, yb + 31, z + side * 5, GOLD);
                set(level, x + side * 5, yb + 30, z + k, WALL_SMOOTH);
                set(level, x + side * 5, yb + 31, z + k, GOLD);
            }
            set(level, x + k, yb + 31, z, WALL_SMOOTH);
        }
        // two bells hang from the beam on chains; the second is sometimes missing
        int[] bellX = {x - 3, x + 3};
        for (int b = 0; b < 2; b++) {
            if (b == 1 && hash(chunkX, chunkZ, 544) < 0.4F) continue;
            int chainLen = 3 + (int) (hash(chunkX, chunkZ, 545 + b) * 5);
            int by = yb + 30 - chainLen;
            for (int y = by + 1; y <= yb + 30; y++) set(level, bellX[b], y, z, CHAIN_Y);
            bell(level, bellX[b], by, z, false);
        }
        // a fallen bell on the floor
        bell(level, x + 2, yb + 1, z + 3, true);
        leafPatch(level, x - 3, yb + 1, z + 2, 2, 548);
        return new int[]{x - HALF, yb - 6, z - HALF, x + HALF, yb + 32, z + HALF};
    }

    /** A bronze bell, hanging down from (x, y, z) or lying on its side. */
    private static void bell(ServerLevel level, int x, int y, int z, boolean lying) {
        if (!lying) {
            set(level, x, y, z, BRONZE);                                   // cap
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                set(level, x + a, y - 1, z + b, BRONZE);
                set(level, x + a, y - 2, z + b, BRONZE);
            }
            for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++)
                if (Math.max(Math.abs(a), Math.abs(b)) == 2) set(level, x + a, y - 3, z + b, BRONZE);
            set(level, x, y - 3, z, GOLD);                                 // the clapper
            return;
        }
        for (int a = -1; a <= 1; a++) for (int b = 0; b <= 2; b++) {
            set(level, x + a, y + b, z, BRONZE);
            set(level, x + a, y + b, z + 1, BRONZE);
        }
        for (int a = -2; a <= 2; a++) for (int b = -1; b <= 3; b++)
            if ((Math.abs(a) == 2 || b == -1 || b == 3) && y + b >= 0) set(level, x + a, y + b + 1, z + 2, BRONZE);
        set(level, x, y + 3, z - 1, BRONZE);
    }

    private static int[] aqueduct(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        boolean alongX = ORIENT_X;
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        final int TIERS = 2;
        final int TIER_H = 18;
        final int SPAN = 10;
        int len = 96 + (int) (hash(chunkX, chunkZ, 551) * 25);   // 96..120 blocks
        int x0 = x - dx * len / 2, z0 = z - dz * len / 2;
        int[] tierBase = {yb - 36, yb - 18};
        int[] tierH = {TIER_H, TIER_H - 2};
        for (int t = 0; t <= len; t++) {
            int span = t / SPAN, s = Math.floorMod(t, SPAN);
            boolean pillar = s < 3;
            for (int tier = 0; tier < TIERS; tier++) {
                // an arch of a tier may have fallen, leaving its pillar
                boolean gone = hash(chunkX + span, chunkZ + tier, 552) < (tier == 0 ? 0.12F : 0.25F);
                if (gone && !pillar) continue;
                int base = tierBase[tier];
                int top = base + tierH[tier];
                int archBottom = top - 9 + Math.round(Math.abs(s - 6) * 1.6F);
                for (int w = -2; w <= 2; w++) {
                    int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                    int from = pillar ? base : Math.max(base, archBottom);
                    if (gone && pillar && hash(bx, bz, 553) < 0.5F) from = top - 3;   // a snapped pier stump
                    for (int y = from; y <= top; y++) {
                        boolean rail = (y == top || y == base + 1) && Math.abs(w) == 2;
                        set(level, bx, y, bz, rail ? GOLD
                                : (pillar && Math.abs(w) == 2 ? WALL_SMOOTH : ((y + t) % 7 == 0 ? WALL : WALL_LIT)));  // dark seams
                    }
                }
            }
            // the deck, missing over some arches
            boolean topGone = hash(chunkX + span, chunkZ + TIERS, 552) < 0.20F && !pillar;
            if (topGone) continue;
            for (int w = -3; w <= 3; w++) {
                int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                if (Math.abs(w) == 3) {
                    // edge with a rail, gold every fifth block
                    set(level, bx, yb, bz, WALL_SMOOTH);
                    set(level, bx, yb + 1, bz, Math.floorMod(t, 5) == 0 ? GOLD : RAIL);
                } else {
                    set(level, bx, yb, bz, Math.abs(w) == 2 ? FLOOR_DARK : FLOOR);   // darkened stringcourses
                    for (int o = 1; o <= 3; o++) set(level, bx, yb + o, bz, AIR);
                    if (hash(bx, bz, 554) < 0.08F) litter(level, bx, yb + 1, bz);
                }
                set(level, bx, yb - 1, bz, WALL);   // under the deck
            }
        }
        int ex = x0 + dx * len, ez = z0 + dz * len;
        return new int[]{Math.min(x0, ex) - 3, yb - 36, Math.min(z0, ez) - 3,
                Math.max(x0, ex) + 3, yb + 2, Math.max(z0, ez) + 3};
    }

    private static int[] throne(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        // a stepped dais rising toward the middle, with gold rings at the steps
        final int HALF = 12;
        for (int a = -HALF; a <= HALF; a++) for (int b = -HALF; b <= HALF; b++) {
            int m = Math.max(Math.abs(a), Math.abs(b));
            int y = m >= HALF - 1 ? yb + 1 : (m >= HALF - 3 ? yb + 2 : yb + 3);
            if (m == HALF && hash(x + a, z + b, 560) < 0.45F) continue;     // a broken outer edge
            set(level, x + a, y, z + b, m == HALF || m == HALF - 2 || m == HALF - 4
                    ? GOLD : ((a == 0 || b == 0) && m > 2 ? FLOOR_DARK : FLOOR));
            for (int o = 1; o <= 3 + (HALF - m) / 2 + (int) (hash(x + a, z + b, 561) * 2); o++)
                set(level, x + a, y - o, z + b, WALL);
            if (m < HALF - 4 && hash(x + a, z + b, 562) < 0.05F) litter(level, x + a, y + 1, z + b);
        }
        int ty = yb + 4;
        // the throne: seat and a tall back trimmed in gold
        for (int a = -1; a <= 1; a++) {
            set(level, x + a, ty, z - 7, WALL_SMOOTH);
            set(level, x + a, ty, z - 6, WALL_SMOOTH);
            set(level, x + a, ty + 1, z - 7, a == 0 ? GOLD : WALL_SMOOTH);
            for (int y = ty + 1; y <= ty + 6; y++)
                set(level, x + a, y, z - 8, (a == 0 && y == ty + 6) || (Math.abs(a) == 1 && y >= ty + 4) ? GOLD : WALL_SMOOTH);
        }
        // the crest and the armrests
        set(level, x, ty + 7, z - 8, GOLD); set(level, x - 2, ty + 1, z - 7, GOLD); set(level, x + 2, ty + 1, z - 7, GOLD);
        for (int a = -2; a <= 1; a++) for (int b = -2; b <= 1; b++) {
            set(level, x + a, ty, z - 11 + b, WALL_SMOOTH);
            set(level, x + a, ty + 1, z - 11 + b, Math.max(Math.abs(a + 0.5), Math.abs(b + 0.5)) > 1 ? GOLD : WALL_SMOOTH);
        }
        // a column behind the throne, with a cross-bar and hanging side posts
        for (int y = ty + 2; y <= ty + 11; y++) for (int a = -1; a <= 0; a++) for (int b = -1; b <= 0; b++)
            set(level, x + a, y, z - 11 + b, WALL_SMOOTH);
        for (int a = -3; a <= 2; a++) {
            set(level, x + a, ty + 10, z - 11, WALL_SMOOTH);
            set(level, x + a, ty + 10, z - 12, WALL_SMOOTH);
            set(level, x + a, ty + 11, z - 11, Math.abs(a + 0.5) > 2 ? GOLD : WALL_SMOOTH);
        }
        for (int y = ty + 5; y <= ty + 9; y++) {
            set(level, x - 3, y, z - 11, WALL_SMOOTH);
            set(level, x + 2, y, z - 11, WALL_SMOOTH);
        }
        // the column's top and its gold tip
        for (int y = ty + 12; y <= ty + 13; y++) for (int a = -1; a <= 0; a++) for (int b = -1; b <= 0; b++)
            set(level, x + a, y, z - 11 + b, WALL_SMOOTH);
        set(level, x - 1, ty + 14, z - 12, GOLD); set(level, x, ty + 14, z - 12, GOLD); set(level, x - 1, ty + 15, z - 12, GOLD);
        // three fallen beams, each broken by a gap
        for (int k = 0; k < 3; k++) {
            int cxx = x + (int) ((hash(chunkX, chunkZ, 563 + k) * 2 - 1) * 6);
            int czz = z + 1 + (int) (hash(chunkX, chunkZ, 566 + k) * 8);
            boolean ax = hash(chunkX, chunkZ, 569 + k) < 0.5F;
            int len = 8 + (int) (hash(chunkX, chunkZ, 572 + k) * 5);
            int gap = 3 + (int) (hash(chunkX, chunkZ, 575 + k) * 3);
            for (int t = 0; t < len; t++) {
                if (t == gap || t == gap + 1) continue;
                for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++)
                    set(level, cxx + (ax ? t : a), ty + b, czz + (ax ? a : t),
                            t == 0 || t == len - 1 ? GOLD : WALL_SMOOTH);
            }
        }
        // a broken pillar in one corner
        for (int y = ty; y <= ty + 5; y++) {
            set(level, x + 7, y, z + 7, WALL_SMOOTH); set(level, x + 8, y, z + 7, WALL_SMOOTH);
            set(level, x + 7, y, z + 8, WALL_SMOOTH); set(level, x + 8, y, z + 8,
                    y < ty + 4 ? WALL_SMOOTH : AIR);
        }
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            set(level, x + sa * 7, ty, z + sb * 7 - (sb < 0 ? 3 : 0), GOLD);
            set(level, x + sa * 7, ty + 1, z + sb * 7 - (sb < 0 ? 3 : 0), FIRE);
        }
        return new int[]{x - HALF, yb - 10, z - HALF, x + HALF, ty + 16, z + HALF};
    }

    private static int[] chainBridge(ServerLevel level, int chunkX, int chunkZ, int x, int y, int z) {
        boolean alongX = ORIENT_X;
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        int D = 40 + (int) (hash(chunkX, chunkZ, 581) * 21);   // span between the towers
        int x0 = x - dx * D / 2, z0 = z - dz * D / 2;
        // a tower at each end
        tower(level, x0 - 2, z0 - 2, y, 5, 22, false);
        tower(level, x0 + dx * D - 2, z0 + dz * D - 2, y, 5, 22, false);
        // a landing in each tower, with a doorway cleared toward the deck
        for (int side = 0; side <= 1; side++) {
            int tx = x0 + dx * D * side, tz = z0 + dz * D * side;
            int sg = side == 0 ? 1 : -1;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) set(level, tx + a, y, tz + b, FLOOR);
            for (int w = -1; w <= 1; w++) for (int o = 1; o <= 3; o++)
                set(level, tx + dx * 2 * sg + px * w, y + o, tz + dz * 2 * sg + pz * w, AIR);
        }
        int tb = (int) (D * (0.55F + hash(chunkX, chunkZ, 582) * 0.2F));
        for (int t = 3; t <= D - 3; t++) {
            float u = (float) t / D, sag = 4 * u * (1 - u);   // a parabola standing in for a catenary
            int deckY = y - Math.round(6 * sag), ropeY = y + 18 - Math.round(14 * sag);
            int bx = x0 + dx * t, bz = z0 + dz * t;
            // the hand ropes on both sides
            for (int side = -1; side <= 1; side += 2) set(level, bx + px * side * 2, ropeY, bz + pz * side * 2, rope(dx, dz));
            // between the broken stretch and the last few blocks the deck is gone
            boolean deck = t < tb || t > D - 9;
            if (t >= tb && t < tb + 7) {
                // a broken stretch dropping away in steps
                int hy = deckY - (t - tb) * 2;
                for (int w = -1; w <= 1; w++)
                    if (!(hash(bx + w, bz, 583) < 0.35F)) set(level, bx + px * w, hy, bz + pz * w, FLOOR);
                if (Math.floorMod(t, 2) == 0)
                    for (int yy = hy + 1; yy < ropeY; yy++)
                        set(level, bx + px * 2, yy, bz + pz * 2, CHAIN_Y);
            } else if (deck) {
                for (int w = -1; w <= 1; w++) {
                    set(level, bx + px * w, deckY, bz + pz * w, w == 0 ? FLOOR : FLOOR_DARK);   // darker edges
                    for (int o = 1; o <= 3; o++) set(level, bx + px * w, deckY + o, bz + pz * w, AIR);
                }
                // on every other block, posts with chains up to the rope
                if (Math.floorMod(t, 2) == 0)
                    for (int side = -1; side <= 1; side += 2) {
                        set(level, bx + px * side * 2, deckY, bz + pz * side * 2, WALL_SMOOTH);
                        for (int yy = deckY + 1; yy < ropeY; yy++)
                            set(level, bx + px * side * 2, yy, bz + pz * side * 2, CHAIN_Y);
                    }
                if (hash(bx, bz, 584) < 0.06F) litter(level, bx, deckY + 1, bz);
            }
        }
        int ex = x0 + dx * D, ez = z0 + dz * D;
        return new int[]{Math.min(x0, ex) - 3, y - 30, Math.min(z0, ez) - 3,
                Math.max(x0, ex) + 3, y + 24, Math.max(z0, ez) + 3};
    }


    // masonry for floors and walls
    private static final BlockState FLOOR       = Blocks.STONE_BRICKS.defaultBlockState();
    // gold trim: rims, bands and the altar top
    private static final BlockState GOLD        = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    // balustrade along open edges
    private static final BlockState RAIL        = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();

    private static int[] inverted(ServerLevel level, int ci, int cj, int x, int y, int z) {
        final int w = 7;                       // shaft width
        final int c = w / 2;
        int hgt = 30 + (int) (hash(ci, cj, 590) * 21f);
        for (int a = -6; a <= 6; a++) {
            for (int b = -6; b <= 6; b++) {
                int m = Math.max(Math.abs(a), Math.abs(b));    // square ring
                if (m >= 5 && hash(x + a, z + b, 591) < (m - 4) * 0.35f) continue;
                set(level, x + a, y, z + b, m == 6 ? WALL_SMOOTH : FLOOR);
                set(level, x + a, y + 1, z + b, m == 6 ? GOLD : WALL);
                if (m == 6 && hash(x + a, z + b, 592) < 0.5f)
                    set(level, x + a, y - 1, z + b, RAIL);
            }
        }

        // hollow shaft hanging below the platform, with window slits and gold bands
        for (int a = 0; a < w; a++) {
            for (int b = 0; b < w; b++) {
                boolean shell = a == 0 || b == 0 || a == w - 1 || b == w - 1;
                if (!shell) continue;
                boolean corner = (a == 0 || a == w - 1) && (b == 0 || b == w - 1);
                int along = a == 0 || a == w - 1 ? b : a;   // position along the wall
                int bottom = y - hgt + (hash(x + a, z + b, 593) < 0.4f ? (int) (hash(x + a, z + b, 594) * 8f) : 0);
                for (int yy = y - 1; yy >= bottom; yy--) {
                    int rel = y - yy;
                    boolean win = !corner && along == c && rel >= 3 && rel <= hgt - 6 && Math.floorMod(rel, 7) != 0;
                    set(level, x + a - c, yy, z + b - c, win ? AIR
                            : corner ? WALL_SMOOTH
                            : rel == 2 || rel == hgt - 3 ? GOLD : (rel + along) % 9 == 0 ? WALL_LIT : WALL);
                }
            }
        }

        // column hanging under the tip of the shaft
        for (int yy = y - hgt - 1; yy >= y - hgt - 4; yy--)
            set(level, x, yy, z, yy == y - hgt - 4 ? GOLD : WALL_SMOOTH);

        // floating landing platform off one side, across empty air
        int sx = x + 14 + (int) (hash(ci, cj, 595) * 6f);
        int sz = z - 4 + (int) (hash(ci, cj, 596) * 9f);
        int sy = y - 10 - (int) (hash(ci, cj, 597) * 20f);
        int r = 6;
        for (int a = -r; a <= r; a++)
            for (int b = -r; b <= r; b++) {
                float d = (float) Math.sqrt(a * a + b * b) / r + (hash(sx + a, sz + b, 598) - 0.5f) * 0.5f;
                if (d > 1f) continue;
                set(level, sx + a, sy, sz + b, d > 0.78f ? WALL_SMOOTH : FLOOR);
                int depth = 1 + Math.round((1f - d) * r * 0.8f);
                for (int o = 1; o <= depth; o++)
                    set(level, sx + a, sy + o, sz + b, o == 1 && d > 0.78f ? GOLD : WALL);
            }

        return new int[]{x - 6, y - hgt - 4, z - 6, x + 20, y + 1, z + 6};
    }

    private static int[] dome(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        int R = 15 + (int) (hash(ci, cj, 600) * 6f);
        int gone = (int) (hash(ci, cj, 601) * 8f);               // a collapsed wedge
        for (int a = -R; a <= R; a++)
            for (int b = -R; b <= R; b++) {
                float d = (float) Math.sqrt(a * a + b * b);
                if (d > R - 1) continue;
                int ring = (int) d;
                set(level, x + a, yb, z + b, ring == R - 2 ? WALL_SMOOTH : ring % 4 == 0 ? FLOOR_DARK : FLOOR);
                for (int o = 1; o <= 2 + Math.round((R - d) / R * 8f) + (int) (hash(x + a, z + b, 602) * 2f); o++)
                    set(level, x + a, yb - o, z + b, o == 1 && ring == R - 2 ? GOLD : WALL);
                if (ring > 5 && ring < R - 3 && hash(x + a, z + b, 603) < 0.05f)   // rubble on the floor
                    litter(level, x + a, yb + 1, z + b);
            }
        // eight ribs from the rim up to the apex; the two in the collapsed
        // wedge are only stubs. Gold at the foot of each rib
        for (int k = 0; k < 8; k++) {
            boolean skip = k == gone || k == (gone + 1) % 8;
            double ang = Math.PI * 2 * k / 8;
            for (double e = 0; e <= Math.PI / 2 + 0.01 && !(skip && e > 0.25); e += 0.02) {
                double rr = R * Math.cos(e);
                int bx = x + (int) Math.round(rr * Math.cos(ang));
                int by = yb + (int) Math.round(R * Math.sin(e));
                int bz = z + (int) Math.round(rr * Math.sin(ang));
                if (e > 1.2 && (skip || hash(bx + by, bz, 604) < 0.3f)) continue;   // ragged top
                set(level, bx, by, bz, e < 0.1 ? GOLD : WALL_SMOOTH);
                set(level, bx, by + 1, bz, WALL_SMOOTH);                // two thick, it is stone
            }
        }
        // horizontal rings at a few latitudes, gold at the base, open at the wedge
        for (double e : new double[]{0, Math.PI / 6, Math.PI / 3, Math.PI * 0.45}) {
            double rr = R * Math.cos(e);
            int by = yb + (int) Math.round(R * Math.sin(e));
            for (double ang = 0; ang < Math.PI * 2; ang += 0.01) {
                if ((int) (ang / (Math.PI / 4)) == gone || (int) (ang / (Math.PI / 4)) == (gone + 1) % 8) continue;
                if (e > 0.5 && hash((int) (ang * 100), by, 605) < 0.15f) continue;
                set(level, x + (int) Math.round(rr * Math.cos(ang)), by, z + (int) Math.round(rr * Math.sin(ang)),
                        e == 0 ? GOLD : WALL);
            }
        }
        // apex ornament
        if (hash(ci, cj, 606) < 0.5f) set(level, x, yb + R + 1, z, GLOW);
        // altar dais at the centre: tiered, gold at the waist, lit above
        for (int a = -3; a <= 3; a++)
            for (int b = -3; b <= 3; b++) {
                int m = Math.max(Math.abs(a), Math.abs(b));
                set(level, x + a, yb + 1, z + b, m == 3 ? GOLD : FLOOR_DARK);
                if (m <= 2) set(level, x + a, yb + 2, z + b, m == 2 ? WALL_SMOOTH : FLOOR_DARK);
            }
        set(level, x - 1, yb + 3, z, ALTAR); set(level, x, yb + 3, z, ALTAR); set(level, x + 1, yb + 3, z, ALTAR);
        set(level, x - 1, yb + 4, z, AIR); set(level, x, yb + 4, z, GOLD); set(level, x + 1, yb + 4, z, AIR);
        set(level, x, yb + 5, z, GLOW);
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            set(level, x + sa * 5, yb + 1, z + sb * 5, WALL_SMOOTH);       // pedestal posts
            set(level, x + sa * 5, yb + 2, z + sb * 5, GOLD);
            set(level, x + sa * 5, yb + 3, z + sb * 5, FIRE);
        }
        // a couple of ash heaps breaking the order
        leafPatch(level, x + 7, yb + 1, z - 6, 2, 607);
        leafPatch(level, x - 8, yb + 1, z + 4, 2, 608);
        return new int[]{x - R, yb - 12, z - R, x + R, yb + R + 2, z + R};
    }

    /** Knocks a few ragged holes into a structure's box, near its side faces. */
    private static void damage(ServerLevel level, int[] b, int ci, int cj) {
        int n = 3 + (int) (hash(ci, cj, 320) * 4f);
        for (int k = 0; k < n; k++) {
            int sx = b[3] - b[0], sy = b[4] - b[1], sz = b[5] - b[2];
            float fx = hash(ci, cj, 321 + k);
            float fz = hash(ci, cj, 331 + k);
            // push each bite out towards one of the four sides
            if (hash(ci, cj, 341 + k) < 0.5f) fx = fx < 0.5f ? 0.05f : 0.95f;
            else fz = fz < 0.5f ? 0.05f : 0.95f;
            int cx = b[0] + (int) (fx * sx);
            int cy = b[1] + 6 + (int) (hash(ci, cj, 351 + k) * Math.max(1, sy - 12));
            int cz = b[2] + (int) (fz * sz);
            bite(level, cx, cy, cz, 5 + (int) (hash(ci, cj, 361 + k) * 8f), 370 + k * 3);
        }
    }

    /** Carves a noisy sphere out of anything solid, leaving some debris on its lower floor. */
    private static void bite(ServerLevel level, int cx, int cy, int cz, int r, int salt) {
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    float d = (float) Math.sqrt(x * x + y * y + z * z) / r
                            + (hash(cx + x + y, cz + z - y, salt) - 0.5f) * 0.45f;
                    if (d > 1f) continue;
                    BlockPos at = new BlockPos(cx + x, cy + y, cz + z);
                    if (bget(level, at).isAir()) continue;
                    set(level, cx + x, cy + y, cz + z, AIR);
                    if (d > 0.85f && y < 0 && hash(cx + x, cz + z, salt + 1) < 0.2f
                            && !bget(level, at.below()).isAir())
                        set(level, cx + x, cy + y, cz + z,
                                hash(cx + x, cz + z, salt + 2) < 0.5f ? HEAP : WALL_SMOOTH);
                }
    }

    private static int[] spires(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        int n = 3 + (int) (hash(ci, cj, 380) * 2f);
        int[][] pos = new int[n][3];
        int minX = x, maxX = x, minZ = z, maxZ = z, top = yb;
        for (int k = 0; k < n; k++) {
            double a = Math.PI * 2 * k / n + hash(ci, cj, 381 + k) * 1.2;
            int rr = 8 + (int) (hash(ci, cj, 391 + k) * 8f);
            int w = 7 + 2 * (int) (hash(ci, cj, 401 + k) * 3f);
            int tx = x + (int) (Math.cos(a) * rr), tz = z + (int) (Math.sin(a) * rr);
            int hgt = 40 + (int) (hash(ci, cj, 411 + k) * 70f);
            // some towers start partway down
            int base = yb - (int) (hash(ci, cj, 421 + k) * 30f);
            tower(level, tx - w / 2, tz - w / 2, base, w, hgt, k == 0);
            pos[k] = new int[]{tx, tz, base + hgt};   // carry the real crown
            minX = Math.min(minX, tx - w / 2); maxX = Math.max(maxX, tx + w / 2);
            minZ = Math.min(minZ, tz - w / 2); maxZ = Math.max(maxZ, tz + w / 2);
            top = Math.max(top, base + hgt);
        }
        // round platform at the heart
        for (int a = -6; a <= 6; a++)
            for (int b = -6; b <= 6; b++) {
                float d = (float) Math.sqrt(a * a + b * b) / 6f + (hash(x + a, z + b, 440) - 0.5f) * 0.3f;
                if (d > 1f) continue;
                set(level, x + a, yb, z + b, d > 0.8f ? WALL_SMOOTH : FLOOR);
                for (int o = 1; o <= 2 + Math.round((1f - d) * 4f); o++)
                    set(level, x + a, yb - o, z + b, o == 1 && d > 0.8f ? GOLD : WALL);
                if (d > 0.8f && hash(x + a, z + b, 441) < 0.4f) set(level, x + a, yb + 1, z + b, RAIL);
            }
        // bridges between neighbouring towers, below the lower of the two crowns
        for (int k = 0; k < n; k++) {
            int[] a = pos[k], b = pos[(k + 1) % n];
            int y = Math.min(a[2], b[2]) - 10 - (int) (hash(ci, cj, 431 + k) * 20f);   // under the rim
            int steps = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
            for (int t = 0; t <= steps; t++) {
                int bx = a[0] + (b[0] - a[0]) * t / steps, bz = a[1] + (b[1] - a[1]) * t / steps;
                boolean alongX = Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]);
                for (int w = -2; w <= 2; w++) {
                    int wx = bx + (alongX ? 0 : w), wz = bz + (alongX ? w : 0);
                    if (Math.abs(w) == 2) {
                        set(level, wx, y, wz, WALL_SMOOTH);
                        set(level, wx, y + 1, wz, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
                    } else {
                        set(level, wx, y, wz, FLOOR);
                        for (int o = 1; o <= 3; o++) set(level, wx, y + o, wz, AIR);
                    }
                    set(level, wx, y - 1, wz, WALL);
                }
            }
        }
        return new int[]{minX, yb - 40, minZ, maxX, top, maxZ};
    }

    /* ------------------------------------------------------------------ */
    /*  arena                                                              */
    /* ------------------------------------------------------------------ */

    /** Arena: a walled stone bowl with a raised centre, columns around the
     *  rim, a gap for the gate, and a sakura in the middle. */
    private static int[] arena(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        int R = 20 + (int) (hash(ci, cj, 450) * 9f);
        double a0 = hash(ci, cj, 451) * Math.PI * 2;
        double aw = Math.toRadians(40 + hash(ci, cj, 452) * 40);   // gate
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                if (d > R + 0.5f) continue;
                double ang = Math.atan2(dz, dx);
                double rel = Math.abs(((ang - a0 + Math.PI * 3) % (Math.PI * 2)) - Math.PI);
                // the gate: a ragged gap through the outer part of the bowl
                boolean gone = d > R * 0.45f && rel < aw / 2 + (hash(x + dx, z + dz, 453) - 0.5f) * 0.5f * (d / R);
                if (gone) continue;
                int bx = x + dx, bz = z + dz;
                int ring = (int) d;
                int y = yb;
                BlockState top;
                if (ring >= R - 1) top = WALL_SMOOTH;                    // cap
                else if (ring >= R - 10) {                               // sloped bank
                    y = yb + (ring - (R - 10)) / 2 + 1;
                    top = (ring - (R - 10)) % 2 == 0 ? FLOOR_DARK : FLOOR;
                } else {
                    if (ring <= 5) { y = yb + 1; top = ring == 5 ? GOLD : FLOOR_DARK; }
                    else { top = ring % 5 == 0 ? FLOOR_DARK : FLOOR; }    // fighting floor
                }
                set(level, bx, y, bz, top);
                for (int o = 1; o <= 5; o++)                             // clear above the floor
                    if (ring < R - 10 || ring >= R - 1) set(level, bx, y + o, bz, AIR);
                int depth = 2 + Math.round((R - d) / R * 10f) + (int) (hash(bx, bz, 454) * 3f);
                for (int o = 1; o <= depth; o++)
                    set(level, bx, y - o, bz, o == 1 && ring >= R - 1 ? GOLD : WALL);
                if (ring < R - 10 && ring > 5 && hash(bx, bz, 455) < 0.04f) litter(level, bx, y + 1, bz);
            }
        // columns around the rim, skipping the gate
        int nc = 12 + (int) (hash(ci, cj, 456) * 5f);
        int ty = yb + 5;
        for (int k = 0; k < nc; k++) {
            double a = Math.PI * 2 * k / nc;
            double rel = Math.abs(((a - a0 + Math.PI * 3) % (Math.PI * 2)) - Math.PI);
            if (rel < aw / 2 || hash(ci, cj, 460 + k) < 0.15f) continue;
            int px = x + (int) (Math.cos(a) * (R - 3)), pz = z + (int) (Math.sin(a) * (R - 3));
            for (int y = ty + 1; y <= ty + 12; y++)
                for (int a2 = 0; a2 < 2; a2++) for (int b2 = 0; b2 < 2; b2++)
                    set(level, px + a2, y, pz + b2, y == ty + 12 || y == ty + 3 ? GOLD : WALL_SMOOTH);
            set(level, px, ty + 13, pz, FIRE);
        }
        // a sakura in the middle
        sakura(level, x, yb + 2, z, ci * 31 + cj);
        // ash heaps on the floor
        leafPatch(level, x + 7, yb + 1, z + 3, 3, 470);
        leafPatch(level, x - 6, yb + 1, z - 5, 2, 471);
        return new int[]{x - R, yb - 12, z - R, x + R, yb + 18, z + R};
    }

    /** Blob of leaves around a point: a noisy spheroid, not a shell. */
    private static void canopy(ServerLevel level, int x, int y, int z,
                               int rx, int ry, int salt) {
        for (int dx = -rx; dx <= rx; dx++)
            for (int dy = -1; dy <= ry; dy++)
                for (int dz = -rx; dz <= rx; dz++) {
                    float d = (float) Math.sqrt((float) (dx * dx + dz * dz) / (rx * rx)
                            + (float) (dy * dy) / (ry * ry));
                    if (d + (hash(x + dx + dy, z + dz, salt) - 0.5f) * 0.35f > 1f)
                        continue;
                    BlockPos at = new BlockPos(x + dx, y + dy, z + dz);
                    if (bget(level, at).isAir()) set(level, x + dx, y + dy, z + dz, HEAP);
                }
    }

    /** Sakura: a 2x2 trunk with surface roots, branches each ending in a
     *  blossom cloud, a crown on top and fallen petals around. Salted so
     *  neighbours differ in roots, branch plan and crown shape. */
    private static void sakura(ServerLevel level, int x, int y, int z, int salt) {
        int h = 10 + (int) (hash(x, z, salt) * 4f);

        // bole
        for (int a = -1; a <= 2; a++)
            for (int b = -1; b <= 2; b++) {
                boolean ring = a == -1 || a == 2 || b == -1 || b == 2;
                if (!ring) continue;
                boolean corner = (a == -1 || a == 2) && (b == -1 || b == 2);
                if (hash(x + a, z + b, salt + 40) < (corner ? 0.75f : 0.15f))
                    set(level, x + a, y, z + b, TRUNK);
                if (!corner && hash(x + a, z + b, salt + 41) < 0.4f)
                    set(level, x + a, y + 1, z + b, TRUNK);
            }
        int nr = 3 + (int) (hash(x, z, salt + 42) * 2f);
        for (int k = 0; k < nr; k++) {
            double a = Math.PI * 2 * k / nr + hash(x + k, z, salt + 43);
            int len = 2 + (int) (hash(x, z + k, salt + 44) * 3f);
            for (int t = 2; t < 2 + len; t++)
                set(level, x + (int) Math.round(0.5 + Math.cos(a) * t), y,
                        z + (int) Math.round(0.5 + Math.sin(a) * t), TRUNK);
        }
        // straight trunk
        for (int t = 0; t < h; t++)
            for (int a = 0; a <= 1; a++) for (int b = 0; b <= 1; b++)
                if (t >= h - 2 && a == 1 && b == 1) continue;
                else set(level, x + a, y + t, z + b, TRUNK);

        int nb = 5 + (int) (hash(x, z, salt + 1) * 3f);      // 5..7
        for (int k = 0; k < nb; k++) {
            double a = Math.PI * 2 * k / nb + hash(x + k, z, salt + 2) * 0.8;
            int len = 7 + (int) (hash(x, z + k, salt + 3) * 5f);    // 7..11
            int by = y + h - 4 + (int) (hash(x + k, z + k, salt + 4) * 3f);

            // limb: straight out from the trunk, thickened near its base
            double cx = x + 1.0, cz = z + 1.0;
            int ey = by;
            int px = (int) Math.round(-Math.sin(a));
            int pz = (int) Math.round(Math.cos(a));
            for (int t = 1; t <= len; t++) {
                cx += Math.cos(a); cz += Math.sin(a);
                if (t <= len * 2 / 3 && t % 2 == 0) ey++;        // rises over the inner two thirds
                int bx = (int) Math.floor(cx), bz = (int) Math.floor(cz);
                set(level, bx, ey, bz, TRUNK);
                if (t <= len / 3) {
                    set(level, bx, ey - 1, bz, TRUNK);
                    set(level, bx + px, ey, bz + pz, TRUNK);
                }
            }
            // canopy around the endpoint, not a perfect sphere
            canopy(level, (int) Math.floor(cx), ey + 1, (int) Math.floor(cz),
                    4 + (int) (hash(x, z, salt + 5 + k) * 3f), 2, salt + 10 + k);
        }

        // main crown over the trunk top
        canopy(level, x + 1, y + h + 1, z + 1, 7, 3, salt + 20);
        // fallen petals
        for (int dx = -9; dx <= 9; dx++)
            for (int dz = -9; dz <= 9; dz++)
                if (dx * dx + dz * dz <= 81 && hash(x + dx, z + dz, salt + 30) < 0.35f)
                    litter(level, x + dx, y, z + dz);
    }

	// ---- wall face along a segment: height rises towards the middle of the segment,
	// ---- with window columns every 7 blocks, gold frames, roof heaps and the odd balcony.
	private static void hangWall(ServerLevel l, int x, int z, int dx, int dz, int px, int pz,
								 int side, int t0, int t1, int y, int salt) {
		for (int t = t0; t <= t1; t++) {
			int bx = x + dx * t, bz = z + dz * t;
			// skip columns that would cut into a guarded area
			if (guardedNear(bx + px * side * 12, bz + pz * side * 12, y - 10, y + 12)) continue;
			// the wall grows taller and deeper towards the middle of the segment
			float e = (float) Math.min(t - t0, t1 - t) / Math.max(1, t1 - t0);
			int bottom = y - 30 - Math.round(e * 50 * (0.5f + hash(bx, bz, salt) * 0.8f));
			int top = y + 24 + Math.round(e * 40 * (0.5f + hash(bx, bz, salt + 1)));
			// windows: columns every 7th block relative to this face's start,
			// one row above the road and one below.
			int wx = Math.floorMod(t - t0, 7);
			boolean winCol = wx >= 2 && wx <= 4;
			boolean pilaster = wx == 0;
			for (int yy = bottom; yy <= top; yy++) {
				int rel = yy - y;
				boolean window = winCol && ((rel >= 4 && rel <= 12 && !(rel == 12 && wx != 3))
					|| (rel >= -18 && rel <= -10 && !(rel == -10 && wx != 3)));
				boolean frame = !window && wx >= 1 && wx <= 5
					&& (rel == 3 || rel == 13 || rel == -19 || rel == -9
					|| ((wx == 1 || wx == 5) && ((rel > 3 && rel < 13) || (rel > -19 && rel < -9))));
				for (int d = 0; d < 3; d++) {
					int ox = bx + px * side * (12 + d), oz = bz + pz * side * (12 + d);
					if (window) {
						set(l, ox, yy, oz, AIR);
						continue;
					}
					set(l, ox, yy, oz, d == 0 && (rel == 0 || (frame && Math.floorMod((t - t0) / 7, 2) == 0)) ? GOLD
						: pilaster || frame ? WALL_SMOOTH : ((rel + t) % 7 == 0 ? WALL : WALL_LIT));
				}
			}
			// leaf heap on top of some columns
			if (hash(bx, bz, salt + 2) < 0.15f)
				set(l, bx + px * side * 12, top + 1, bz + pz * side * 12, HEAP);
			// at most one balcony per window group, facing away from the wall
			if (Math.floorMod(t - t0, 7) == 3 && t > t0 + 3 && t < t1 - 3 && hash(bx, bz, salt + 3) < 0.45f) {
				int by = hash(bx, bz, salt + 4) < 0.5f ? y + 8 : y - 12;
				balcony(l, bx + px * side * 11, by, bz + pz * side * 11, -px * side, -pz * side,
					px, pz, 4 + (int) (hash(bx, bz, salt + 5) * 5), salt + 6);
			}
		}
	}

	/**
	 * An irregular ledge: (nx,nz) points outward, (px,pz) runs along the wall. It thins out
	 * towards its far end and gets a leaf patch in the middle.
	 */
	private static void balcony(ServerLevel l, int x, int y, int z, int nx, int nz, int px, int pz, int len, int salt) {
		// balconies are checked against the full guard set
		Map<Long, int[]> saved = guard;
		guard = guardAll;
		balcony0(l, x, y, z, nx, nz, px, pz, len, salt);
		guard = saved;
	}

	private static void balcony0(ServerLevel l, int x, int y, int z, int nx, int nz, int px, int pz, int len, int salt) {
		for (int d = 0; d < len; d++) {
			float far = d / (float) len;
			for (int w = -3; w <= 3; w++) {
				int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
				float r = hash(bx, bz, salt);
				if (r < far * far * 1.3f + (Math.abs(w) == 3 ? 0.25f : 0f)) continue; // ragged, thinning out
				set(l, bx, y, bz, Math.abs(w) != 3 && d != len - 1 ? FLOOR : FLOOR_DARK);
				if (d < len - 1 && hash(bx, bz, salt + 1) < 0.7f - far)
					set(l, bx, y - 1, bz, WALL); // supports, fewer towards the far end
				if (d == 0 && Math.abs(w) == 3) set(l, bx, y + 1, bz, GOLD);            // nosing
				else if (Math.abs(w) == 3 && d > 0 && hash(bx, bz, salt + 2) < 0.35f) set(l, bx, y + 1, bz, RAIL);
			}
		}
		leafPatch(l, x + nx * (len / 2), y + 1, z + nz * (len / 2), 2, salt + 3);
	}

	/**
	 * Scatters leaf heaps and litter in a disc of radius r, only on air above a sturdy top face.
	 */
	private static void leafPatch(ServerLevel l, int x, int y, int z, int r, int salt) {
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++) {
				int bx = x + dx, bz = z + dz;
				float dist = (float) Math.sqrt(dx * dx + dz * dz) / r;
				if (dist > 1.05f) continue;
				BlockPos at = new BlockPos(bx, y, bz);
				if (!bget(l, at).isAir() || !bget(l, at.below()).isFaceSturdy(l, at.below(), Direction.UP)) continue;
				if (dist < 0.35f && hash(bx, bz, salt) < 0.7f) bset(l, at, HEAP, 2);
				else if (hash(bx, bz, salt + 1) < 1.1f - dist) litter(l, bx, y, bz);          // feathered edge
			}
	}

	/**
	 * A gate wall across the road: a door in the middle, framed windows on both sides
	 * and a ragged top and bottom.
	 */
	private static void gateWall(ServerLevel l, int bx, int bz, int dx, int dz, int px, int pz, int y, int salt) {
		for (int w = -14; w <= 14; w++) {
			int colTop = y + 18 - (hash(bx + w, bz, salt) < 0.4f ? 1 + (int) (hash(bx + w, bz, salt + 1) * 6) : 0);
			int colBot = y - 12 + (Math.abs(w) > 6 ? (int) (hash(bx - w, bz, salt + 2) * 8) : 0);
			for (int yy = colBot; yy <= colTop; yy++) {
				int rel = yy - y;
				boolean door = Math.abs(w) <= 3 && rel >= 1 && rel <= 7;
				boolean doorFrame = !door && Math.abs(w) <= 4 && rel >= 1 && rel <= 8;
				boolean window = Math.abs(w) >= 8 && Math.abs(w) <= 10 && rel >= 3 && rel <= 11 && !(rel == 11 && Math.abs(w) != 9);
				boolean frame = !window && Math.abs(w) >= 7 && Math.abs(w) <= 11
					&& (rel == 2 || rel == 12 || ((Math.abs(w) == 7 || Math.abs(w) == 11) && rel > 2 && rel < 12));
				for (int d = 0; d < 2; d++) {
					int ox = bx + dx * d + px * w, oz = bz + dz * d + pz * w;
					if (door || window) { set(l, ox, yy, oz, AIR); continue; }
					set(l, ox, yy, oz, d == 0 && (doorFrame || frame || rel == 15) ? GOLD
						: Math.floorMod(w, 7) == 0 ? WALL_SMOOTH : ((rel + w) % 7 == 0 ? WALL : WALL_LIT));
				}
			}
		}
	}

	/**
	 * Every 5th step of a corridor: a pillar on each side topped with gold and, alternately,
	 * a flame or a leaf heap. On broken corridors some of them are missing.
	 */
	private static void corridorRing(ServerLevel l, int bx, int bz, int px, int pz, int y, int t, boolean broken) {
		if (Math.floorMod(t, 5) != 0 || (broken && hash(bx, bz, 61) < 0.3f)) return;
		boolean lit = Math.floorMod(t / 5, 2) == 0;
		for (int side = -1; side <= 1; side += 2) {
			int wx = bx + px * side * 4, wz = bz + pz * side * 4;
			for (int dy = 2; dy <= 4; dy++) set(l, wx, y + dy, wz, WALL_SMOOTH);
			set(l, wx, y + 5, wz, GOLD);
			set(l, wx, y + 6, wz, lit ? FIRE : HEAP);
		}
	}

	private static void spiral(ServerLevel l, int x, int z, int dx, int dz, int h, int climb, int i, int j) {
		int cx = x + dx * 4, cz = z + dz * 4;
		int top = h + Math.max(0, climb) + 10, bottom = h + Math.min(0, climb) - 8;
		// the tower: 9x9 shell with slit windows around a solid 3x3 core
		for (int a = -4; a <= 4; a++)
			for (int b = -4; b <= 4; b++) {
				boolean shell = Math.abs(a) == 4 || Math.abs(b) == 4;
				boolean core = Math.abs(a) <= 1 && Math.abs(b) <= 1;
				if (!shell && !core) continue;
				for (int y = bottom; y <= top; y++) {
					boolean slit = shell && (Math.abs(a) == 2 || Math.abs(b) == 2) && Math.floorMod(y - h, 8) >= 2 && Math.floorMod(y - h, 8) <= 5;
					set(l, cx + a, y, cz + b, slit ? AIR
						: core ? WALL_SMOOTH : (Math.abs(a) == 4 && Math.abs(b) == 4 ? WALL_SMOOTH : (y == h + 2 ? GOLD : WALL)));
				}
			}
		// the stair: spirals along the ring of cells just inside the shell
		int[][] ring = new int[24][2];
		int n = 0;
		for (int k = -3; k < 3; k++) ring[n++] = new int[]{-3, k};
		for (int k = -3; k < 3; k++) ring[n++] = new int[]{k, 3};
		for (int k = 3; k > -3; k--) ring[n++] = new int[]{3, k};
		for (int k = 3; k > -3; k--) ring[n++] = new int[]{k, -3};
		int start = dx != 0 ? 0 : 18;
		int steps = Math.abs(climb);
		int sg = Integer.signum(climb);
		for (int s = 0; s <= steps; s++) {
			int[] c = ring[Math.floorMod(start + s, 24)];
			int[] nx = ring[Math.floorMod(start + s + 1, 24)];
			int y = h + sg * s;
			Direction toNext = dir(nx[0] - c[0], nx[1] - c[1]);
			BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, sg > 0 ? toNext : toNext.getOpposite())
				.setValue(StairBlock.HALF, Half.BOTTOM);
			set(l, cx + c[0], y, cz + c[1], s == steps ? FLOOR : st);
			set(l, cx + c[0], y - 1, cz + c[1], WALL);
			for (int o = 1; o <= 3; o++) set(l, cx + c[0], y + o, cz + c[1], AIR);
			// the tread doubles inward
			int ix = c[0] == -3 ? -2 : (c[0] == 3 ? 2 : c[0]), iz = c[1] == -3 ? -2 : (c[1] == 3 ? 2 : c[1]);
			if (!(Math.abs(ix) == 3 || Math.abs(iz) == 3)) {
				set(l, cx + ix, y, cz + iz, st);
				set(l, cx + ix, y - 1, cz + iz, WALL);
				for (int o = 1; o <= 3; o++) set(l, cx + ix, y + o, cz + iz, AIR);
			}
		}
		// door openings at the bottom and top landings
		for (int w = -1; w <= 1; w++) {
			for (int o = 1; o <= 4; o++) {
				set(l, cx - dx * 4 + (dx == 0 ? w : 0), h + o, cz - dz * 4 + (dz == 0 ? w : 0), AIR);
				set(l, cx + dx * 4 + (dx == 0 ? w : 0), h + climb + o, cz + dz * 4 + (dz == 0 ? w : 0), AIR);
			}
		}
		for (int o = 1; o <= 4; o++) set(l, cx + dx * o, h + climb, cz + dz * o, FLOOR);
		for (int w = -1; w <= 1; w++) {
			set(l, cx + dx * 4 + (dx == 0 ? w : 0), h + climb, cz + dz * 4 + (dz == 0 ? w : 0), FLOOR);
			set(l, cx - dx * 4 + (dx == 0 ? w : 0), h, cz - dz * 4 + (dz == 0 ? w : 0), FLOOR);
		}
		set(l, cx, top + 1, cz, GLOW);
	}

	/**
	 * A stair climbing north from the passage to an 11x11 railed platform, with a flame
	 * on a pillar at the platform's back edge.
	 */
	private static void overlook(ServerLevel l, int i, int j, int cx, int cz, int h, int p) {
		int z0 = cz - p - 1; // the passage edge
		int rise = 14;
		BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
		// the stair: rises from z0 to z0-(rise-1), width +/-3
		for (int t = 0; t < rise; t++) {
			int y = h + t + 1, z = z0 - t;
			for (int w = -3; w <= 3; w++) {
				if (Math.abs(w) == 3) { // side walls with a rail on top
					set(l, cx + w, y, z, WALL_SMOOTH);
					set(l, cx + w, y - 1, z, GOLD);
					set(l, cx + w, y + 1, z, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
				} else { set(l, cx + w, y, z, st); set(l, cx + w, y - 1, z, WALL); set(l, cx + w, y - 2, z, WALL); }
			}
		}
		for (int w = -2; w <= 2; w++) set(l, cx + w, h + 1, z0 + 1, AIR); // clear the foot of the stair
		// the platform: 11x11, deck at h+rise
		int dz = z0 - rise - 5, dh = h + rise, q = 5;
		for (int x = -q; x <= q; x++)
			for (int z = -q; z <= q; z++) {
				int m = Math.max(Math.abs(x), Math.abs(z));
				set(l, cx + x, dh, dz + z, m == q ? WALL_SMOOTH : (x != 0 && z != 0 ? FLOOR : FLOOR_DARK));
				set(l, cx + x, dh - 1, dz + z, m == q ? GOLD : WALL);
				for (int y = 2; y <= 2 + (q - m) * 2; y++) set(l, cx + x, dh - y, dz + z, WALL); // tapered support under the deck
				if (m == q && !(z == q && Math.abs(x) <= 2)) rail(l, cx + x, dh + 1, dz + z, x + z);
				if (m < q && hash(cx + x, dz + z, 63) < 0.08f) litter(l, cx + x, dh + 1, dz + z);
			}
		// flame at the back edge; the rail is open at the front where the stair arrives
		set(l, cx, dh + 1, dz - q, WALL_SMOOTH); set(l, cx, dh + 2, dz - q, GOLD); set(l, cx, dh + 3, dz - q, FIRE);
	}

	/**
	 * Scattered remains around a point: standing columns with a gold top, or broken wall
	 * frames (two posts and a lintel), some of them upside down.
	 */
	private static void ruins(ServerLevel l, int i, int j, int cx, int cz, int h) {
		int n = 3 + Math.round(hash(i, j, 90) * 3); // 3..6 remains
		for (int k = 0; k < n; k++) {
			int ox = cx + Math.round((hash(i, j, 91 + k) * 2 - 1) * 4); // scatter in ±4 around the centre
			int oz = cz + Math.round((hash(i, j, 100 + k) * 2 - 1) * 4);
			int oy = h + Math.round((hash(i, j, 110 + k) * 2 - 1) * 130); // ±130 vertically
			float kind = hash(i, j, 120 + k);
			boolean alongX = hash(i, j, 130 + k) < 0.5f;
			int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1;
			if (kind < 0.4f) { // standing column, 1x1 or 2x2
				int w = hash(i, j, 140 + k) < 0.6f ? 1 : 2;
				int ht = 6 + Math.round(hash(i, j, 150 + k) * 16); // 6..22
				for (int a = 0; a < w; a++) for (int b = 0; b < w; b++)
					for (int y = 0; y < ht; y++) {
						if (y < 3 && hash(ox + a + y, oz + b, 160 + k) < 0.4f) continue; // crumbled base
						set(l, ox + a, oy + y, oz + b, (y == ht - 1 || y == ht - 2) ? GOLD : WALL_SMOOTH);
					}
			} else { // wall frame: two posts and a lintel, hanging downward when flipped
				boolean flipped = kind >= 0.75f;
				int span = 5 + Math.round(hash(i, j, 140 + k) * 4);
				int ht = 7 + Math.round(hash(i, j, 150 + k) * 6); // 7..13
				int sg = flipped ? -1 : 1;
				for (int side = 0; side <= 1; side++) { // the two posts
					int px = ox + dx * side * span, pz = oz + dz * side * span;
					for (int y = 0; y < ht; y++) {
						set(l, px, oy + sg * y, pz, y == 2 ? GOLD : WALL_SMOOTH);
						set(l, px + dz, oy + sg * y, pz + dx, WALL);
					}
				}
				for (int t = 0; t <= span; t++) { // the lintel, with a gold course above it
					set(l, ox + dx * t, oy + sg * ht, oz + dz * t, WALL);
					set(l, ox + dx * t, oy + sg * (ht + 1), oz + dz * t, t == 0 || t == span ? WALL : GOLD);
				}
				if (hash(i, j, 170 + k) < 0.5f)
					set(l, ox + dx * (span / 2), oy + sg * (ht + 2), oz + dz * (span / 2), HEAP);
			}
		}
	}

	/** Horizontal direction of a unit step (dx, dz). */
	private static Direction dir(int dx, int dz) {
		return dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST : dz > 0 ? Direction.SOUTH : Direction.NORTH;
	}

	/**
	 * A stair to nowhere: 7..14 steps going up (60%) or down (40%) along z, whose last three
	 * steps are partly broken away.
	 */
	private static void stub(ServerLevel l, int i, int j, int cx, int z, int h, int sz) {
		int len = 7 + Math.round(hash(i, j, 80) * 7); // 7..14 steps
		int up = hash(i, j, 81) < 0.6f ? 1 : -1;
		BlockState stair = STAIR_BLOCK.setValue(StairBlock.FACING,
			((up > 0) == (sz > 0)) ? Direction.SOUTH : Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
		for (int t = 0; t < len; t++) {
			int y = h + (up > 0 ? t + 1 : -t), bz = z + sz * t;
			boolean broken = t >= len - 3; // the end of the stair crumbles
			for (int w = -4; w <= 4; w++) {
				if (broken && hash(cx + w, bz, 82) < 0.45f) continue;
				if (Math.abs(w) == 4) { set(l, cx + w, y, bz, WALL_SMOOTH); set(l, cx + w, y - 1, bz, GOLD); set(l, cx + w, y + 1, bz, RAIL); }
				else { set(l, cx + w, y, bz, stair); set(l, cx + w, y - 1, bz, WALL); }
			}
		}
		for (int w = -3; w <= 3; w++) set(l, cx + w, h + 1, z - sz, AIR); // clear the entrance
	}

	/**
	 * Grants the guide once its scheduled time has come and a totem can be taken; while the
	 * player is marked, keeps speed and jump boost on them.
	 */
	private static void guideTick(ServerPlayer p, long now) {
		UUID id = p.getUUID();
		Long at = GUIDE_AT.get(id);
		if (at != null && now >= at) {
			GUIDE_AT.remove(id);
			if (!p.entityTags().contains("ronova_al_guide") && takeTotem(p)) {
				AfterlifeDebt.payTotem(p);
				p.addTag("ronova_al_guide");
				GUIDE_SENT.add(id);
				GUIDE_SINCE.put(id, now);
				Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(), new Vec3(1, 0, 0), Vec3.ZERO));
			}
		}
		if (!p.entityTags().contains("ronova_al_guide")) return;
		if (GUIDE_SENT.add(id)) { // already marked but not yet told the client (e.g. after login)
			GUIDE_SINCE.put(id, now);
			Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(), Vec3.ZERO,
				new Vec3(p.entityTags().contains("ronova_al_sphere") ? 1 : 0, 0, 0)));
		}
		// three seconds, refreshed once a second
		if (now % 20 == 0) {
			p.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1, true, false, true));
			p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 60, 1, true, false, true));
		}
	}

    /** Consumes one totem from either hand (none in creative). */
    private static boolean takeTotem(ServerPlayer p) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(hand);
            if (s.is(Items.TOTEM_OF_UNDYING)) {
                if (!p.getAbilities().instabuild) s.shrink(1); return true;
            }
        }
        return false;
    }

    /** Using a totem in the afterlife pays toward the debt and starts the guide. */
    public static boolean useTotem(ServerPlayer p, InteractionHand hand) {
        if (!p.level().dimension().equals(KEY) || p.entityTags().contains("ronova_al_guide")) return false;
        ItemStack s = p.getItemInHand(hand);
        if (!s.is(Items.TOTEM_OF_UNDYING)) return false;
        if (!p.getAbilities().instabuild) s.shrink(1);
        AfterlifeDebt.payTotem(p);
        GUIDE_AT.remove(p.getUUID());
        p.addTag("ronova_al_guide"); GUIDE_SENT.add(p.getUUID());
        GUIDE_SINCE.put(p.getUUID(), p.level().getGameTime());
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(1, 0, 0), Vec3.ZERO));
        return true;
    }

    /** Starts the guide from a sphere, after a short delay. */
    static void sphereGuide(ServerPlayer p) {
        UUID id = p.getUUID();
        GUIDE_AT.remove(id); p.addTag("ronova_al_guide"); GUIDE_SENT.add(id);
        GUIDE_SINCE.put(id, p.level().getGameTime() + 40L);
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(2, 0, 0), new Vec3(1, 0, 0)));
    }

    /** Ends the guide; unless it came from a sphere, a totem is handed back shortly after. */
    static void guideReturned(ServerPlayer p) {
        boolean seal = p.entityTags().contains("ronova_al_sphere");
        guideEnd(p);
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(-1, 0, 0), Vec3.ZERO));
        if (!seal) RETURNS.put(p.getUUID(), p.level().getGameTime() + 20L);
    }

    private static void returnsTick(ServerPlayer p, long now) {
        Long at = RETURNS.get(p.getUUID()); if (at == null || now < at) return;
        RETURNS.remove(p.getUUID()); giveTotem(p);
    }

    private static void giveTotem(ServerPlayer p) {
        ItemStack totem = new ItemStack(Items.TOTEM_OF_UNDYING);
        if (!p.getInventory().add(totem)) p.spawnAtLocation(p.level(), totem);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    static void guideConsumed(ServerPlayer p) { guideEnd(p); }

    /** Ends a sphere-started guide early. */
    static boolean shatterSeal(ServerPlayer p) {
        if (!p.entityTags().contains("ronova_al_guide") || !p.entityTags().contains("ronova_al_sphere")) return false;
        guideEnd(p); dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p,
                new AbilityFxPayload(FX_GUIDE, p.getId(), new Vec3(-3, 0, 0), Vec3.ZERO));
        return true;
    }

    private static void guideEnd(ServerPlayer p) {
        GUIDE_AT.remove(p.getUUID()); GUIDE_SENT.remove(p.getUUID());
        p.removeTag("ronova_al_sphere");
        AfterlifeAltars.forgetShards(p);
        if (p.entityTags().contains("ronova_al_guide")) {
            p.removeTag("ronova_al_guide");
            p.removeEffect(MobEffects.SPEED); p.removeEffect(MobEffects.JUMP_BOOST);
        }
    }

    private static long nkey(int ii, int j) { return ((long) ii << 32) ^ (j & 0xFFFFFFFFL); }

    /** A route between neighbouring plazas. */
    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA, int c1, int c2,
        boolean corridor, boolean broken) {}

    private static List<Vec3> routePoints(Route r) {
        List<Vec3> out = new ArrayList<>();
        out.add(new Vec3(r.sx() + 0.5, r.hA() + 1, r.sz() + 0.5));
        if (r.climb() != 0) {
            int tcx = r.sx() + r.dx() * 4, tcz = r.sz() + r.dz() * 4;
            int[][] ring = new int[24][]; int n = 0;
            for (int k = -3; k < 3; k++) ring[n++] = new int[]{-3, k};
            for (int k = -3; k < 3; k++) ring[n++] = new int[]{k, 3};
            for (int k = 3; k > -3; k--) ring[n++] = new int[]{3, k};
            for (int k = 3; k > -3; k--) ring[n++] = new int[]{k, -3};
            int start = (r.dx() != 0) ? 0 : 18, steps = Math.abs(r.climb());
            int sg = Integer.signum(r.climb());
            for (int s = 0; s <= steps; s++) {
                int[] c = ring[Math.floorMod(start + s, 24)];
                out.add(new Vec3(tcx + c[0] + 0.5, r.hA() + sg * s + 1, tcz + c[1] + 0.5));
            }
            out.add(new Vec3(tcx + r.dx() * 4 + 0.5, r.hA() + r.climb() + 1, tcz + r.dz() * 4 + 0.5));
        }
        for (Step st : r.steps()) out.add(new Vec3(st.x() + 0.5, st.y() + 1, st.z() + 0.5));
        return out;
    }

    /** Walks along the plaza edge from the entry side to the exit side. */
    private static void crossPlaza(List<Vec3> out, int ii, int j, int[] s1, int[] s2) {
        double cx = cx(ii, j) + 0.5, cz = cz(ii, j) + 0.5; int y = height(ii, j) + 1;
        if (kind(ii, j) == 2 && !isExit(ii, j)) {
            int r = half(ii, j) - 2;
            out.add(new Vec3(cx + s1[0] * r, y, cz + s1[1] * r));
            if (s1[0] == s2[0] && s1[1] == s2[1]) return; // re-entry of the same side
            if (s1[0] == -s2[0] && s1[1] == -s2[1]) {     // far side: through two corners
                int qx = -s1[1], qz = s1[0];
                out.add(new Vec3(cx + (s1[0] + qx) * r, y, cz + (s1[1] + qz) * r));
                out.add(new Vec3(cx + (s2[0] + qx) * r, y, cz + (s2[1] + qz) * r));
            }
            else out.add(new Vec3(cx + (s1[0] + s2[0]) * r, y, cz + (s1[1] + s2[1]) * r));
            out.add(new Vec3(cx + s2[0] * r, y, cz + s2[1] * r));
        } else out.add(new Vec3(cx, y, cz));
    }

    private static void exitTail(List<Vec3> out, int ii, int j) {
        int cx = cx(ii, j), cz = cz(ii, j), h = height(ii, j);
        int z0 = cz - 12, top = h + 32, zf = gateFront(cz);
        out.add(new Vec3(cx + 0.5, h + 1, z0 + 1.5));
        for (int t = 0; t < 48; t++) {
            int q = t % 12, flight = t / 12;
            int y = h + flight * 8 + (q < 8 ? q + 1 : 8);
            out.add(new Vec3(cx + 0.5, y + 1, z0 - t + 0.5));
        }
        out.add(new Vec3(cx + 0.5, top + 1, zf + 1.5));
        out.add(new Vec3(cx + 0.5, top + 1, zf - 3.0));
    }

    private record Edge(int ii, int j, int cost, Route r, boolean forward, int[] side) {}

    private static List<Edge> edges(int ii, int j) {
        List<Edge> out = new ArrayList<>(4);
        Route e = route(ii, j, false), w = route(ii - 1, j, false);
        Route s = route(ii, j, true), n = route(ii, j - 1, true);
        if (!e.broken()) out.add(new Edge(ii + 1, j, cost(e), e, true, new int[]{1, 0}));
        if (!w.broken()) out.add(new Edge(ii - 1, j, cost(w), w, false, new int[]{-1, 0}));
        if (s != null) out.add(new Edge(ii, j + 1, cost(s), s, true, new int[]{0, 1}));
        if (n != null) out.add(new Edge(ii, j - 1, cost(n), n, false, new int[]{0, -1}));
        return out;
    }

    private static int cost(Route r) { return r.steps().size() + Math.abs(r.climb()) * 2 + 20; }

    /** Path from the given position to the nearest exit, or null if none is found. */
    public static List<Vec3> guidePath(double x, double y, double z) {
        Map<Long, Object[]> starts = new HashMap<>(); double bestMatch = Double.MAX_VALUE;
        Vec3 me = new Vec3(x, y, z);
        for (int k = 0; k < 4; k++) {
            int g0 = (int) Math.round((x - OX[k]) / 128.0), j0 = (int) Math.round((z - OZ[k]) / 128.0);
            for (int a = g0 - 1; a <= g0 + 1; a++) for (int b = j0 - 1; b <= j0 + 1; b++) {
                int ii = a + k * 1048576, h = height(ii, b), p = half(ii, b);
                double cx = cx(ii, b) + 0.5, cz = cz(ii, b) + 0.5;
                if (isExit(ii, b)) {
                    int zf = gateFront(cz(ii, b));
                    if (Math.abs(x - cx) <= 18 && z < cz - 11.0 && z > zf - 6 && y > h - 4 && y < h + 32 + 8) {
                        List<Vec3> tail = new ArrayList<>(); exitTail(tail, ii, b);
                        List<Vec3> out = new ArrayList<>(); out.add(me);
                        out.addAll(tail.subList(nearest(tail, me), tail.size())); return out;
                    }
                }
                if (Math.abs(x - cx) <= p + 1.5 && Math.abs(z - cz) <= p + 1.5
                        && y > h - 4 && y < h + 10) {
                    double m = Math.abs(y - (h + 1)) * 0.5;
                    if (m < bestMatch) {
                        bestMatch = m; starts.clear(); List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        starts.put(nkey(ii, b), new Object[]{0, pre, sideOf(x - cx, z - cz)});
                    }
                }
                for (int s = 0; s < 2; s++) {
                    Route r = route(ii, b, s == 1); if (r == null) continue;
                    List<Vec3> pts = routePoints(r); int at = -1; double bd = 4.5 * 4.5;
                    for (int t = 0; t < pts.size(); t++) {
                        Vec3 q = pts.get(t); double dx = q.x - x, dz = q.z - z, dy = q.y - y;
                        if (Math.abs(dy) < 4 && dx * dx + dz * dz < bd) { bd = dx * dx + dz * dz; at = t; }
                    }
                    if (at < 0) continue; double m = Math.sqrt(bd) + 0.6;
                    if (m >= bestMatch) continue; bestMatch = m; starts.clear();
                    int i2 = s == 1 ? ii : ii + 1, j2 = s == 1 ? b + 1 : b;
                    int dx = s == 1 ? 0 : 1, dz = s == 1 ? 1 : 0;
                    boolean nearA = at < pts.size() / 2;
                    // A broken route can only be left towards the end it is still attached to.
                    if (!r.broken() || nearA) {
                        List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        for (int t = at; t >= 0; t--) pre.add(pts.get(t));
                        starts.put(nkey(ii, b), new Object[]{at, pre, new int[]{dx, dz}});
                    }
                    if (!r.broken() || !nearA) {
                        List<Vec3> pre = new ArrayList<>(); pre.add(me); pre.addAll(pts.subList(at, pts.size()));
                        starts.put(nkey(i2, j2), new Object[]{pts.size() - at, pre, new int[]{-dx, -dz}});
                    }
                }
            }
        }
        if (starts.isEmpty()) {
            double bd = Double.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                int g0 = (int) Math.round((x - OX[k]) / 128.0), j0 = (int) Math.round((z - OZ[k]) / 128.0);
                for (int a = g0 - 1; a <= g0 + 1; a++) for (int b = j0 - 1; b <= j0 + 1; b++) {
                    int ii = a + k * 1048576;
                    Vec3 c = new Vec3(cx(ii, b) + 0.5, height(ii, b) + 1, cz(ii, b) + 0.5);
                    double d = c.distanceToSqr(me) * (c.y > y + 2 ? 3 : 1);
                    if (d < bd) {
                        bd = d; starts.clear(); List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        starts.put(nkey(ii, b), new Object[]{0, pre, sideOf(x - c.x, z - c.z)});
                    }
                }
            }
        }
        // Dijkstra over plazas until an exit is reached.
        Map<Long, Integer> dist = new HashMap<>(); Map<Long, Object[]> prev = new HashMap<>();
        PriorityQueue<long[]> pq = new PriorityQueue<>((u, v) -> Long.compare(u[0], v[0]));
        for (var e : starts.entrySet()) { dist.put(e.getKey(), (Integer) e.getValue()[0]); pq.add(new long[]{(Integer) e.getValue()[0], e.getKey()}); }
        long goal = Long.MIN_VALUE; int pops = 0;
        while (!pq.isEmpty() && pops++ < 6000) {
            long[] cur = pq.poll(); long key = cur[1];
            if (cur[0] > dist.get(key)) continue;
            int ii = (int) (key >> 32), j = (int) key;
            if (isExit(ii, j)) { goal = key; break; }
            for (Edge e : edges(ii, j)) {
                long nk = nkey(e.ii(), e.j()); int nd = (int) cur[0] + e.cost();
                Integer old = dist.get(nk); if (old != null && nd >= old) continue;
                dist.put(nk, nd); prev.put(nk, new Object[]{key, e}); pq.add(new long[]{nd, nk});
            }
        }
        if (goal == Long.MIN_VALUE) return null;
        List<Long> chain = new ArrayList<>(); List<Edge> via = new ArrayList<>(); long k = goal;
        while (true) {
            chain.add(0, k); Object[] pv = prev.get(k); if (pv == null) break;
            via.add(0, (Edge) pv[1]); k = (Long) pv[0];
        }
        Object[] st = starts.get(chain.get(0));
        List<Vec3> out = new ArrayList<>((List<Vec3>) st[1]); int[] inSide = (int[]) st[2];
        for (int n = 0; n < chain.size(); n++) {
            long k1 = chain.get(n); int ii = (int) (k1 >> 32), j = (int) k1;
            if (n == chain.size() - 1) {
                crossPlaza(out, ii, j, inSide, new int[]{0, -1}); exitTail(out, ii, j); break;
            }
            Edge e = via.get(n); crossPlaza(out, ii, j, inSide, e.side());
            List<Vec3> rp = routePoints(e.r());
            if (!e.forward()) java.util.Collections.reverse(rp);
            out.addAll(rp); inSide = new int[]{-e.side()[0], -e.side()[1]};
        }
        return out;
    }

    private static int[] sideOf(double dx, double dz) {
        return Math.abs(dx) >= Math.abs(dz) ? new int[]{dx >= 0 ? 1 : -1, 0} : new int[]{0, dz >= 0 ? 1 : -1};
    }

    private static int nearest(List<Vec3> pts, Vec3 p) {
        int at = 0; double bd = Double.MAX_VALUE;
        for (int t = 0; t < pts.size(); t++) { double d = pts.get(t).distanceToSqr(p); if (d < bd) { bd = d; at = t; } }
        return at;
    }

}
