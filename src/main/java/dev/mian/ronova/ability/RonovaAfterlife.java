package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * The afterlife dimension: a grid of plateau cells spread over four layers,
 * whose terrain is deterministic math built lazily around the players in it.
 */
public final class RonovaAfterlife {
    private static Job job;
    public static final Identifier FX_GUIDE;
    private static final Map<UUID, Long> GUIDE_AT;
    private static final Set<UUID> GUIDE_SENT;
    private static final Map<UUID, Long> GUIDE_SINCE;
    private static final Map<UUID, Long> RETURNS;

    public static final ResourceKey<Level> KEY =
        ResourceKey.create(Registries.DIMENSION, Ronova.id("afterlife"));

    /** Size of one cell in blocks. */
    public static final int S = 128;
    /** Stride of the cell index i between two layers. */
    static final int LK = 1 << 20;
    static final int LAYERS = 4;

    // Each layer has its own offset and its own base height.
    static final int[] OX = {0, 64, 32, 96};
    static final int[] OZ = {0, 32, 96, 64};
    static final int[] BASE = {30, 90, 150, 210};

    private static final String FROM_DIM = "ronova_al_dim:";
    private static final String FROM_POS = "ronova_al_pos:";

    /**
     * A cell index i packs the layer and the grid column: i = layer * LK + gi, with gi in [-LK/2,
     * LK/2). Adding LK/2 before the floor division centres each layer on a multiple of LK, so
     * negative columns stay in their own layer. For example, i = LK - 3 gives layer 1, gi -3, and
     * i = 2 * LK + 5 gives layer 2, gi 5. A layer outside 0..3 indexes past OX, OZ and BASE and
     * throws.
     */
    static int layer(int i) {
        return Math.floorDiv(i + LK / 2, LK);
    }

    static int gi(int i) {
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
    /**
     * This is above the highest cell top of 315, so a wrapped player re-enters above all terrain.
     */
    private static final double WRAP_Y = 560.0;
    private static final Map<Long, Long> RESEND = new HashMap<>();
    private static final int RESEND_DELAY = 60;
    private static final Map<UUID, Long> ARRIVED = new HashMap<>();
    static final int EXIT_PERIOD = 24;

    private RonovaAfterlife() {}

    public static boolean isIn(ServerPlayer player) {
        return player.level().dimension().equals(KEY);
    }

    /**
     * The multiplications wrap on overflow like any Java int arithmetic. Only the low 24 bits are
     * kept, so the result lies in [0, 1] and is the same for the same inputs on every run.
     */
    private static float hash(int i, int j, int salt) {
        int h = i * 374761393 + j * 668265263 + salt * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffffff) / (float) 0xffffff;
    }

    /**
     * This is value noise: the four lattice hashes around (x, y) are mixed bilinearly with a
     * smoothstep fade, so the result stays in [0, 1]. Math.floor keeps negative coordinates on the
     * correct lattice cell.
     */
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
        // Each tier adds 26 blocks, and the noise term adds -1, 0 or +1. For example, layer 1 at
        // tier 3 gives 90 + 78 = 168, so 167 to 169. Tops range from 29 (layer 0, tier 0) to 315
        // (layer 3, tier 4).
        return BASE[layer(i)] + tier(i, j) * 26
            + Math.round(vnoise(gi(i) * 0.55f, j * 0.55f,
                2 + layer(i) * 7) * 2f - 1f);
    }

    /** Exit cells repeat every EXIT_PERIOD cells, shifted per layer. */
    public static boolean isExit(int i, int j) {
        // floorMod keeps negative cells on the same 24-cell pattern. Exits sit where gi ≡ 5 - 3k
        // and j ≡ 5 - 7k (mod 24); for layer 1 that is gi ≡ 2 and j ≡ 22.
        int k = layer(i);
        return Math.floorMod(gi(i) + 3 * k, EXIT_PERIOD) == 5 && Math.floorMod(j + 7 * k, EXIT_PERIOD) == 5;
    }

    static int kind(int i, int j) {
        // Exit cells always report kind 0, whatever their hash.
        if (isExit(i, j)) {
            return 0;
        }
        float h = hash(i, j, 4);
        return h < 0.22f ? 0 : h < 0.42f ? 1 : h < 0.55f ? 2 : 3;
    }

    static int half(int i, int j) {
        // Exit cells get 11, kind 3 gets 3, kind 2 gets 8, and the rest get 9, 10 or 11.
        return isExit(i, j) ? 11 : kind(i, j) == 3 ? 3 : kind(i, j) == 2 ? 8 : 9 + Math.round(hash(i, j, 3) * 2f);
    }

    static boolean southEdge(int i) {
        // This marks every third column, with the start shifted by layer: layers 0 and 3 use gi ≡
        // 0, layer 1 uses gi ≡ 1 and layer 2 uses gi ≡ 2 (mod 3).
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
        // The player's position is read as a grid column in the chosen layer's frame. It must stay
        // within ±LK/2 columns (about ±67 million blocks), or the packed index decodes into
        // another layer.
        int i0 = (int) Math.round((p.getX() - OX[layer]) / S);
        int j0 = (int) Math.round((p.getZ() - OZ[layer]) / S);
        int ei = i0;
        int ej = j0;
        double best = Double.MAX_VALUE;
        // The window spans 49 columns and 49 rows, more than one EXIT_PERIOD on each axis, so it
        // always contains an exit and the i0/j0 starting values are always replaced. On a tie, the
        // first cell in scan order wins.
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
        // The arrival cell is 3 or 4 cells from the exit along one axis and at most 1 along the
        // other. The swap picks which axis takes the long offset.
        int di = (3 + rnd.nextInt(2)) * (rnd.nextBoolean() ? 1 : -1);
        int dj = rnd.nextInt(3) - 1;
        if (rnd.nextBoolean()) {
            int tmp = di;
            di = dj;
            dj = tmp;
        }
        int[] tgt = {ei + di + layer * LK, ej + dj};
        // Stored so that send uses the same cell that prepare returned; send removes it again.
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
        // position. Looping over a copy lets tags be removed during the loop.
        for (String t : new ArrayList<>(p.entityTags())) {
            if (!t.startsWith(FROM_DIM) && !t.startsWith(FROM_POS)) {
                continue;
            }
            p.removeTag(t);
        }
        if (!isIn(p)) {
            p.addTag(FROM_DIM + p.level().dimension().identifier());
            // Locale.ROOT keeps '.' as the decimal mark. A comma decimal would break the comma
            // split in release.
            p.addTag(FROM_POS + String.format(Locale.ROOT, "%.2f,%.2f,%.2f", p.getX(), p.getY(), p.getZ()));
        }
        int[] tgt = TARGET.remove(p.getUUID());
        if (tgt == null) {
            tgt = prepare(p);
        }
        int i = tgt[0];
        int j = tgt[1];
        // The cell is queued with the current game time, so it is built on a later tick, after the
        // teleport.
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
        // Sixty ticks of slow falling cover the arrival while the queued cell is still being
        // built.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        if (!RonovaStatus.is(p)) {
            p.setHealth(p.getMaxHealth());
        }
        p.sendSystemMessage(Component.translatable("ronova.afterlife.arrive")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        // The arrival message lasts 200 ticks, and arriveMsgTick repeats it during that time.
        ARRIVE_MSG.put(p.getUUID(), al.getGameTime() + 200L);
    }

    private static final Map<UUID, Long> SCARE_TP = new HashMap<>();

    /** Blinds the player and, at most once per 300 ticks, throws them far away in the afterlife. */
    public static void scareTeleport(ServerPlayer p) {
        if (isIn(p) && RonovaConfig.SCARES.get()) {
            ServerLevel al = p.level();
            long now = al.getGameTime();
            // Darkness is applied on every call, including during the 300-tick cooldown; only the
            // throw is rate-limited.
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, false, false, false));
            Long last = SCARE_TP.get(p.getUUID());
            if (last != null && now - last < 300L) {
                return;
            }
            SCARE_TP.put(p.getUUID(), now);
            RandomSource rnd = p.getRandom();
            int layer = rnd.nextInt(LAYERS);
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The throw goes 460 to 540 blocks in a random direction from the current position,
            // then is rounded to a cell of a random layer.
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
        // The debt is cleared before the player is released.
        AfterlifeDebt.clearDebt(p);
        release(p);
        return true;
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
                // An unknown dimension, or one pointing back to the afterlife, leaves the
                // overworld as the destination. The tag is removed either way.
                if (l != null && !l.dimension().equals(KEY)) {
                    to = l;
                }
                p.removeTag(t);
                continue;
            }
            if (t.startsWith(FROM_POS)) {
                String[] xyz = t.substring(FROM_POS.length()).split(",");
                // A position with fewer than three parts or unparsable numbers throws here and
                // leaves pos null.
                try {
                    pos = new Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                } catch (RuntimeException e) {
                    // malformed tag: fall back to the respawn point
                }
                p.removeTag(t);
            }
        }
        // The respawn point comes from the destination level, which the dimension tag may have
        // chosen.
        if (pos == null) {
            BlockPos sp = to.getRespawnData().pos();
            pos = new Vec3(sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5);
        }
        // A totem still being returned is handed over here, before the player leaves.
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
    }

    /** Runs one afterlife tick and logs a breakdown when it was slow. */
    public static void tick(MinecraftServer server) {
        long t0 = System.nanoTime();
        int phase0 = job == null ? -1 : job.phase;
        try {
            tickInner(server);
        } finally {
            // This runs in finally, so a slow tick is logged even when tickInner throws. The step
            // figures are PT converted to milliseconds.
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
                // The comparison is strictly greater, so a cell queued this tick waits at least
                // one more tick. Pending cells are built even when no player is in the afterlife.
                if (al.getGameTime() > n[2]) {
                    it.remove();
                    ensureBuilt(al, (int) n[0], (int) n[1], true);
                }
            }
        }
        PT[0] = System.nanoTime() - pt;
        if (al != null && !al.players().isEmpty()) {
            long now = al.getGameTime();
            pt = System.nanoTime();
            resend(al, now);
            PT[1] = System.nanoTime() - pt;
            pt = System.nanoTime();
            jobTick(al);
            PT[2] = System.nanoTime() - pt;
            if (now % 10L == 0L) {
                AfterlifeGates.ronovaSync(al, now);
            }
            // The loop runs over a copy because release moves players out of this level during it.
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
                            // One passable exit is enough to release the player, even if another
                            // touched exit is sealed.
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
                returnsTick(p, now);
                // LAST_SAFE is updated only while the player is on the ground.
                if (p.onGround()) {
                    LAST_SAFE.put(p.getUUID(), p.position());
                } else if (p.getY() < -40.0 && !p.isSpectator()) {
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
                    // The times are added rather than assigned because they accumulate over all
                    // players in this tick.
                    PT[3] += t2 - t1;
                    PT[4] += System.nanoTime() - t2;
                }
                guideTick(p, now);
                arriveMsgTick(p, now);
                AfterlifeDebt.tick(p);
                // Food and saturation are kept full on every tick in the afterlife.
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
            // A due entry is removed even when its chunk is not ready, so it is not retried.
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
        // Only a light block at level 15 counts as a flame.
        return s.is(Blocks.LIGHT) && s.getValue(LightBlock.LEVEL) == 15;
    }
}
