package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Living flames on the architecture: the server places light-15 blocks
 * (the light block shines, renders nothing) where the fire should be; this
 * draws billboard flames over them, fading out with distance.
 *
 * The coordinates of light-15 blocks are cached per chunk; chunks around the
 * player are rescanned a few per tick, nearest first.
 */
public final class AfterlifeFlameFx {
    private static final Identifier WISP = Ronova.id("textures/entity/fx/flame_soft.png");

    private static final int RADIUS_CH = 4;
    /** Only the MAX nearest flames are drawn. */
    private static final int MAX = 140;
    /** Distance fade: full at 46, gone by 62. */
    private static final float FAR0 = 46, FAR1 = 62;

    private static float vis = 1f;
    /** chunk key (x<<32 ^ z) -> flame voxels {x,y,z,...}. */
    private static final Map<Long, int[]> FOUND = new HashMap<>();
    /** chunk -> the time it was scanned (the scanning is scattered over the ticks). */
    private static final Map<Long, Long> SCANNED = new HashMap<>();
    /** the moment each flame voxel was seen: the anchor of the ignition animation. */
    private static final Map<Long, Long> LIT = new HashMap<>();
    private static ClientLevel lastLevel;

    /** Ignition duration in seconds. */
    private static final float IGNITE = 0.9f;

    private AfterlifeFlameFx() {}

    /** The known flame blocks: one packed {x, y, z, x, y, z, ...} array per scanned chunk. */
    static Collection<int[]> flames() { return FOUND.values(); }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeFlameFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeFlameFx::tick);
    }

    private static void tick(Minecraft mc) {
        // This runs before the dimension check, so every level change clears all three caches,
        // even when the new level is not the afterlife.
        if (mc.level != lastLevel) { FOUND.clear(); SCANNED.clear(); LIT.clear(); lastLevel = mc.level; }
        if (!AfterlifeSkyFx.in(mc) || mc.player == null) return;
        long now = mc.level.getGameTime();

        // forget ignition times of flames that are far away
        if (now % 40 == 0) {
            BlockPos me = mc.player.blockPosition();
            LIT.keySet().removeIf(k -> BlockPos.of(k).distManhattan(me) > 200);
        }
        // scan a few stale chunks per tick, nearest first
        int pcx = mc.player.chunkPosition().x(), pcz = mc.player.chunkPosition().z();
        java.util.List<long[]> todo = new java.util.ArrayList<>();
        for (int dx = -RADIUS_CH; dx <= RADIUS_CH; dx++)
            for (int dz = -RADIUS_CH; dz <= RADIUS_CH; dz++) {
                long key = key(pcx + dx, pcz + dz);
                Long at = SCANNED.get(key);
                // Each entry holds {key, squared chunk distance, cx, cz}. A chunk becomes stale
                // 200 ticks after its last scan.
                if (at == null || now - at > 200) todo.add(new long[]{key, dx * dx + dz * dz, pcx + dx, pcz + dz});
            }
        todo.sort((a, b) -> Long.compare(a[1], b[1]));
        // At most 3 chunks are scanned per tick. The 9x9 = 81 chunks around the player take at
        // least 27 ticks for a full first pass.
        for (int k = 0; k < Math.min(3, todo.size()); k++) {
            long[] c = todo.get(k);
            scan(mc.level, (int) c[2], (int) c[3], c[0]);
            SCANNED.put(c[0], now);
        }
        // drop chunks more than two chunks beyond the scan radius
        FOUND.keySet().removeIf(key -> Math.abs((int) (key >> 32) - pcx) > RADIUS_CH + 2
                || Math.abs((int) (long) key - pcz) > RADIUS_CH + 2);
        // FOUND was pruned by the same bounds just above. Scan times of chunks the player has left
        // are dropped too, so a chunk is rescanned as soon as it comes back in range.
        SCANNED.keySet().removeIf(key -> !FOUND.containsKey(key)
                && (Math.abs((int) (key >> 32) - pcx) > RADIUS_CH + 2
                || Math.abs((int) (long) key - pcz) > RADIUS_CH + 2));

        RandomSource rnd = mc.player.getRandom();
        // Scanning and pruning go on while paused; only the particles stop.
        if (mc.isPaused()) return;
        for (var fl : FOUND.values())
            for (int i = 0; i + 2 < fl.length; i += 3) {
                // Each flame has a 1 in 40 chance per tick, within 24 blocks of the player.
                if (rnd.nextInt(40) != 0) continue;
                if (mc.player.distanceToSqr(fl[i] + 0.5, fl[i + 1], fl[i + 2] + 0.5) >= 24 * 24) continue;
                // The cached voxels can be up to 200 ticks old, so the block is checked again
                // before a particle is spawned.
                if (!isFlame(mc.level.getBlockState(new BlockPos(fl[i], fl[i + 1], fl[i + 2])))) continue;
                mc.level.addParticle(ParticleTypes.END_ROD,
                        fl[i] + 0.5 + (rnd.nextDouble() - 0.5) * 0.4, fl[i + 1] + 0.9,
                        fl[i + 2] + 0.5 + (rnd.nextDouble() - 0.5) * 0.4,
                        0, 0.04 + rnd.nextDouble() * 0.04, 0);
            }
    }

    private static boolean isFlame(BlockState s) {
        return s.is(Blocks.LIGHT) && s.getValue(LightBlock.LEVEL) == 15;
    }

    private static long key(int cx, int cz) {
        // Masking cz keeps a negative z from sign-extending into the x half; the checks below
        // split the key back with (int) (key >> 32) and (int) key. For example, cx = -1, cz = -1
        // packs to all ones and splits back to -1, -1.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    // collects the light-15 voxels of a chunk, or drops the chunk when it has none or isn't loaded
    private static void scan(ClientLevel level, int cx, int cz, long key) {
        if (!level.hasChunk(cx, cz)) { FOUND.remove(key); return; }
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            // The palette test lets sections with no light-15 state skip the 4096-block loop.
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifeFlameFx::isFlame)) continue;
            // Section Y times 16 gives the bottom block Y of the section.
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        if (isFlame(sec.getBlockState(x, y, z))) {
                            // Voxels are stored in world coordinates as flat x, y, z triples.
                            out.add((cx << 4) + x);
                            out.add(by + y);
                            out.add((cz << 4) + z);
                        }
        }
        // A chunk without flames gets no entry, so render can stop early when FOUND is empty.
        if (out.isEmpty()) { FOUND.remove(key); return; }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        FOUND.put(key, arr);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!AfterlifeSkyFx.in(mc) || FOUND.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;

        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        java.util.List<double[]> flames = new java.util.ArrayList<>();
        for (var fl : FOUND.values())
            for (int i = 0; i + 2 < fl.length; i += 3) {
                double x = fl[i] + 0.5, y = fl[i + 1] + 0.02, z = fl[i + 2] + 0.5;
                double d2 = cam.distanceToSqr(x, y, z);
                if (d2 >= FAR1 * FAR1) continue;
                BlockState bs = mc.level.getBlockState(q.set(fl[i], fl[i + 1], fl[i + 2]));
                if (!isFlame(bs)) continue;
                // a flame with nothing beneath it is not drawn
                if (mc.level.getBlockState(q.set(fl[i], fl[i + 1] - 1, fl[i + 2])).isAir()) continue;
                long key = BlockPos.asLong(fl[i], fl[i + 1], fl[i + 2]);
                Long lit = LIT.get(key);
                // The ignition clock starts the first time a flame is drawn, in wall-clock
                // nanoseconds rather than game ticks. Tick forgets these times every 40 ticks once
                // they are more than 200 blocks away (Manhattan distance).
                if (lit == null) { lit = System.nanoTime(); LIT.put(key, lit); }
                // Layout: {x, y, z, squared distance, seed, age in seconds, visibility}.
                flames.add(new double[]{x, y, z, d2, fl[i] * 31 + fl[i + 1] * 17 + fl[i + 2],
                        (System.nanoTime() - lit) / 1.0e9, 1});
            }
        if (flames.isEmpty()) return;
        // nearest first; fade by distance and softly near the MAX cap
        flames.sort((a, b) -> Double.compare(a[3], b[3]));
        var draw = flames.subList(0, Math.min(MAX, flames.size()));
        for (int i = 0; i < draw.size(); i++) {
            double[] e = draw.get(i);
            // The value is 1 up to 46 blocks and 0 from 62. At 54 blocks it is 0.5, and the
            // smoothstep below keeps 0.5.
            float byDist = (float) Mth.clamp((FAR1 - Math.sqrt(e[3])) / (FAR1 - FAR0), 0, 1);
            // Ranks 0 to 116 are at full strength. Rank 139, the last, gets 1/24, so flames near
            // the cap fade out instead of popping.
            float byRank = Mth.clamp((MAX - i) / 24f, 0, 1);
            e[6] = byDist * byDist * (3 - 2 * byDist) * byRank;
        }

        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());
        // Time wraps every 1000 s, so the float keeps fine precision.
        float t = (System.nanoTime() % 1_000_000_000_000L) / 1e9f;

        // additive glow; both windings when the type culls back faces
        RenderType type = FxTypes.glowAdd(WISP);
        boolean both = !FxTypes.noCull(type);
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (double[] e : draw) {
                // The flame's visibility is passed to blob through this static field. It must be
                // set before the flame's quads are emitted.
                vis = (float) e[6];
                flame(pose, buf, cam, right, up, e[0], e[1], e[2], (int) e[4], t, (float) e[5], both);
            }
        });
    }

    private static void flame(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 right, Vec3 up,
                              double x, double y, double z, int seed, float t, float age, boolean both) {
        // ignition progress
        float ig = Mth.clamp(age / IGNITE, 0, 1);
        // the flame shoots up (eased out with a slight overshoot) and then settles
        float grow = ig < 1 ? (float) (1 - Math.pow(1 - ig, 3)
                + 0.25 * Math.sin(ig * Math.PI) * (1 - ig)) : 1;
        if (ig < 1) {
            // ignition flash: a widening halo and a fading white core
            float fade = (float) Math.exp(-ig * 4.5f);
            blob(pose, buf, cam, right, up, x, y + 0.5, z, 0.4f + 3.2f * ig,
                    1.0f, 0.85f, 0.9f, 0.9f * fade, both);
            blob(pose, buf, cam, right, up, x, y + 0.4, z, 0.2f + 1.1f * fade,
                    1, 1, 1, fade, both);
        }
        // In the first frames of ignition only the flash is drawn.
        if (grow < 0.02f) return;
        // flicker: the product of two sines, offset per flame
        float flick = (0.85f + 0.15f * Mth.sin(t * 9f + seed) * Mth.sin(t * 5.3f + seed * 0.7f)) * grow;
        // the glow around the flame
        blob(pose, buf, cam, right, up, x, y + 0.35, z, 2.6f * flick,
                1.0f, 0.6f, 0.82f, 0.45f, both);
        // rising tongues of flame, each with its own speed and phase
        int n = 9;
        for (int k = 0; k < n; k++) {
            float speed = 0.9f + 0.25f * hash(seed, k);
            // The k/n term spaces the nine tongues evenly through the cycle. Every term is
            // non-negative, so ph stays in [0, 1).
            float ph = (t * speed + (float) k / n + hash(seed, k + 20)) % 1f;
            float hgt = ph * 2.2f;
            float rad = (1.25f * (float) Math.pow(1 - ph, 0.8) + 0.2f) * flick; // wider at the base
            double sway = 0.13f * ph * Mth.sin(t * 3.1f + k * 1.7f + seed);
            double swz = 0.1f * ph * Mth.cos(t * 2.6f + k * 2.3f + seed);
            // A tongue fades in over the first 12% of its rise.
            float fadeIn = Mth.clamp(ph / 0.12f, 0, 1);
            float alpha = (1 - ph) * fadeIn;
            // the colour shifts as the tongue rises
            float g = Mth.lerp(ph, 0.95f, 0.62f);
            float b = Mth.lerp(ph, 0.98f, 0.82f);
            blob(pose, buf, cam, right, up, x + sway, y + 0.15 + hgt, z + swz, rad,
                    1.0f, g, b, alpha, both);
        }
        // the white core at the base of the flame
        blob(pose, buf, cam, right, up, x, y + 0.45, z, 0.95f * flick,
                1, 1, 1, 1, both);
        // a spark rising from the tip now and then
        {
            float ph = (t * 0.45f + hash(seed, 50)) % 1f;
            if (ph < 0.6f) {
                // The spark shows for 60% of its cycle, and ph is rescaled to 0 to 1 over that
                // span.
                ph /= 0.6f;
                float alpha = Mth.sin(ph * (float) Math.PI) * 0.8f;
                blob(pose, buf, cam, right, up, x + 0.12 * Mth.sin(t * 2 + seed), y + 2.1 + ph * 1.3,
                        z, 0.6f * (1 - ph * 0.5f), 1.0f, 0.75f, 0.9f, alpha, both);
            }
        }
    }

    /** One camera-facing textured quad, colour premultiplied by alpha. */
    private static void blob(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 right, Vec3 up,
                             double x, double y, double z, float r, float cr, float cg, float cb, float alpha,
                             boolean both) {
        alpha *= vis;
        // Quads that would add almost nothing are skipped.
        if (alpha <= 0.004f) return;
        Vec3 c = new Vec3(x, y, z);
        Vec3 rx = right.scale(r), uy = up.scale(r);
        Vec3 bl = c.subtract(rx).subtract(uy);
        Vec3 br = c.add(rx).subtract(uy);
        Vec3 tr = c.add(rx).add(uy);
        Vec3 tl = c.subtract(rx).add(uy);
        vtx(pose, buf, cam, bl, 0, 1, cr, cg, cb, alpha);
        vtx(pose, buf, cam, br, 1, 1, cr, cg, cb, alpha);
        vtx(pose, buf, cam, tr, 1, 0, cr, cg, cb, alpha);
        vtx(pose, buf, cam, tl, 0, 0, cr, cg, cb, alpha);
        if (both) { // reverse winding, visible from either side
            vtx(pose, buf, cam, tl, 0, 0, cr, cg, cb, alpha);
            vtx(pose, buf, cam, tr, 1, 0, cr, cg, cb, alpha);
            vtx(pose, buf, cam, br, 1, 1, cr, cg, cb, alpha);
            vtx(pose, buf, cam, bl, 0, 1, cr, cg, cb, alpha);
        }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
                            float u, float v, float r, float g, float b, float a) {
        // Positions are relative to the camera. Colour is premultiplied with alpha fixed at 1 for
        // additive blending, and the light value is full block and sky brightness.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r * a, g * a, b * a, 1F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    /** Deterministic pseudo-random value in [0, 1] per seed and salt. */
    private static float hash(int k, int salt) {
        int h = k * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The result includes both 0 and 1, since 0xFFFF / 65535 = 1.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }
}
