/*
 * Draws ambient particles around flames and spider lilies while the player is in the afterlife:
 * rising embers and orbiting moths at flames, and drifting fireflies at lilies. Each client tick
 * rescans at most two nearby chunks for lily blocks and caches a hash-chosen subset of their
 * positions per chunk. Each render pass gathers nearby flame positions from AfterlifeFlameFx and
 * the cached lilies, then submits camera-facing glow quads plus textured wing quads. All motion is
 * computed from block position and FxClock time, so no per-particle state is kept. render stores
 * the camera position and axes in static fields that quad and vtx read.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.SpiderLilyBlock;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AfterlifeMotesFx {

    /**
     * Texture for ember and firefly glows, submitted through FxTypes.glow.
     */
    private static final Identifier SOFT =
            Ronova.id("textures/entity/fx/soft_glow_add.png");
    /**
     * Moth sprite; each wing maps one horizontal half of it.
     */
    private static final Identifier MOTH =
            Ronova.id("textures/entity/fx/afterlife_moth.png");

    /**
     * Chunk radius scanned around the player: 2 gives a 5x5 block of chunks.
     */
    private static final int RADIUS_CH = 2;
    /**
     * Flames farther than this many blocks from the camera get no embers or moths.
     */
    private static final double NEAR_FLAME = 28.0;
    private static final double NEAR_LILY = 22.0;

    /**
     * Chunk key to flat x,y,z triples of the lilies chosen in that chunk; chunks with no chosen
     * lily have no entry.
     */
    private static final Map<Long, int[]> LILIES = new HashMap<>();
    /**
     * Chunk key to the game time of its last scan, used to rescan each chunk about every 60 ticks.
     */
    private static final Map<Long, Long> SCANNED = new HashMap<>();

    /** si es true, aparecen mariposas en cada llama (para previsualizar). */
    public static boolean forceMoths = false;

    /**
     * Camera position and world-space right/up axes, written by render and read by quad and vtx.
     */
    private static Vec3 cam = Vec3.ZERO, camRight = new Vec3(1, 0, 0), camUp = new Vec3(0, 1, 0);

    private AfterlifeMotesFx() {}

    /**
     * Wires render into the level submit pass and tick into the client tick; neither hook does
     * anything outside the afterlife.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeMotesFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeMotesFx::tick);
    }

    /**
     * Deterministic position hash in [0,1): the integer mix keeps its low 24 bits and divides by
     * 2^24, so the same block and salt always give the same value and each effect uses its own
     * salt.
     */
    private static float hash(int x, int y, int z, int salt) {
        int h = x * 374761393 + y * 668265263 + z * 1442695041 + salt * 974634397;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Packs cx into the high 32 bits and cz into the low 32; k >> 32 and (int) k recover them,
     * e.g. cx=-1, cz=2 gives 0xFFFFFFFF00000002, decoding back to -1 and 2.
     */
    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static void tick(Minecraft mc) {
        // Leaving the afterlife or losing the level drops both caches, so re-entering rescans from
        // scratch.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) {
            LILIES.clear();
            SCANNED.clear();
            return;
        }
        long now = mc.level.getGameTime();
        int pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        int done = 0;
        // The done counter caps work at two chunk scans per tick; filling all 25 chunks therefore
        // takes 13 ticks.
        for (int a = -RADIUS_CH; a <= RADIUS_CH && done < 2; a++) {
            for (int b = -RADIUS_CH; b <= RADIUS_CH && done < 2; b++) {
                long k = key(pcx + a, pcz + b);
                Long last = SCANNED.get(k);
                // Scans a chunk never seen or last scanned more than 60 game ticks ago.
                if (last == null || now - last > 60) {
                    scan(mc.level, pcx + a, pcz + b, k);
                    SCANNED.put(k, now);
                    done++;
                }
            }
        }
        // Evicts entries more than RADIUS_CH + 1 chunks away; the one-chunk margin beyond the scan
        // radius keeps entries from being dropped and rescanned when the player moves back and
        // forth across a chunk border.
        LILIES.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);
        SCANNED.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);
    }

    private static boolean lily(BlockState s) { return s.getBlock() instanceof SpiderLilyBlock; }

    /**
     * Rebuilds one chunk's lily list from its block sections, replacing or removing the LILIES
     * entry under key k.
     */
    private static void scan(ClientLevel level, int cx, int cz, long k) {
        // An unloaded chunk clears its entry; SCANNED is still updated by the caller, so it is
        // retried after 60 ticks.
        if (!level.hasChunk(cx, cz)) { LILIES.remove(k); return; }
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        List<Integer> out = new ArrayList<>();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            // Skips empty sections and those whose palette cannot hold a lily before the
            // 4096-block loop.
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifeMotesFx::lily)) continue;
            // Converts the section index to a world Y base, e.g. section Y -1 gives by = -16.
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        if (lily(sec.getBlockState(x, y, z))) {
                            int wx = (cx << 4) + x, wy = by + y, wz = (cz << 4) + z;
                            // Keeps about 40% of lilies, chosen by position so the same lilies
                            // stay lit across rescans.
                            if (hash(wx, wy, wz, 31) < 0.40f) { out.add(wx); out.add(wy); out.add(wz); }
                        }
        }
        if (out.isEmpty()) LILIES.remove(k);
        else LILIES.put(k, out.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Clamps to [0,1] and applies smoothstep, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !AfterlifeSkyFx.in(mc)) return;

        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Rotates the unit X and Y axes by the camera orientation so quad can build quads facing
        // the camera.
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        camRight = new Vec3(r3.x(), r3.y(), r3.z());
        camUp = new Vec3(u3.x(), u3.y(), u3.z());

        float t = FxClock.sec();

        List<int[]> flames = new ArrayList<>();
        for (int[] list : AfterlifeFlameFx.flames())
            for (int i = 0; i + 2 < list.length && flames.size() < 40; i += 3) {
                double dx = list[i] + 0.5 - cam.x, dy = list[i + 1] - cam.y,
                        dz = list[i + 2] + 0.5 - cam.z;
                if (dx * dx + dy * dy + dz * dz < NEAR_FLAME * NEAR_FLAME)
                    flames.add(new int[]{list[i], list[i + 1], list[i + 2]});
            }

        List<int[]> lilies = new ArrayList<>();
        for (int[] list : LILIES.values())
            for (int i = 0; i + 2 < list.length && lilies.size() < 60; i += 3) {
                double dx = list[i] + 0.5 - cam.x, dy = list[i + 1] - cam.y,
                        dz = list[i + 2] + 0.5 - cam.z;
                if (dx * dx + dy * dy + dz * dz < NEAR_LILY * NEAR_LILY)
                    lilies.add(new int[]{list[i], list[i + 1], list[i + 2]});
            }

        if (flames.isEmpty() && lilies.isEmpty()) return;

        // glow: brasas + luciérnagas de las lily spider
        final List<int[]> F = flames, L = lilies;
        // Both layers use order 3; glows draw with the soft texture, and moths go in a separate
        // haze submission with the moth sprite.
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.glow(SOFT),
                (pose, buf) -> {
                    for (int[] f : F) embers(pose, buf, f, t);
                    for (int[] l : L) firefly(pose, buf, l, t);
                });

        // haze: mariposas volando alrededor de la llama
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.haze(MOTH),
                (pose, buf) -> {
                    for (int[] f : F) moths(pose, buf, f, t);
                });
    }

    /**
     * Four embers per flame, each looping on its own life of 2.0 to 2.8 seconds; e.g. h0=h1=h2=0.5
     * at t=3 gives life 2.4, phase 0.75, rise 1.95 blocks.
     */
    private static void embers(PoseStack.Pose pose, VertexConsumer buf, int[] f, float t) {
        for (int i = 0; i < 4; i++) {
            float h0 = hash(f[0], f[1], f[2], 40 + i), h1 = hash(f[0], f[1], f[2], 50 + i),
                    h2 = hash(f[0], f[1], f[2], 60 + i);
            float life = 2.0f + 0.8f * h1, ph = ((t + h0 * life) / life) % 1.0f;
            // sin(ph*pi)^0.7 fades each ember in and out over its life, and the flicker factor
            // ranges from 0.2 to 1.0.
            float a = (float) Math.pow(Math.sin(ph * Math.PI), 0.7) * (0.6f + 0.4f * Mth.sin(t * 20 + i * 2.3f));
            float rise = ph * (2.0f + 1.2f * h2);
            // Sideways drift grows with phase up to 0.28 blocks, so embers start centred and
            // spread as they rise.
            double x = f[0] + 0.5 + Mth.sin(t * 1.3f + h2 * 6) * 0.28 * ph, z = f[2] + 0.5 + Mth.cos(t * 1.1f + h0 * 6) * 0.28 * ph;
            float size = 0.07f * (1 - 0.5f * ph);
            // A wide dim orange halo at 2.4 times the size and half alpha, then a small bright
            // core at the same point.
            glow(pose, buf, new Vec3(x, f[1] + 0.55 + rise, z), size * 2.4f, 1.0f, 0.45f, 0.25f, 0.50f * a);
            glow(pose, buf, new Vec3(x, f[1] + 0.55 + rise, z), size, 1.0f, 0.82f, 0.60f, a);
        }
    }

    /** Mariposas: sprite con textura, batiendo alas y volando alrededor. */
    private static void moths(PoseStack.Pose pose, VertexConsumer buf, int[] f, float t) {
        // The threshold 264/19800 is about 0.0133, so without forceMoths roughly one flame in 75
        // gets moths.
        if (hash(f[0], f[1], f[2], 70) > 264f / 19800f && !forceMoths) return; // 1 de cada 75 llamas
        int n = 1 + (hash(f[0], f[1], f[2], 71) < 0.5f ? 1 : 0);
        for (int i = 0; i < n; i++) {
            // Uses the same salt as mothPos, so the roll sign matches the moth's orbit direction.
            float dir = hash(f[0], f[1], f[2], 90 + i) < 0.5f ? 1f : -1f; // sentido de vuelo
            boolean dark = hash(f[0], f[1], f[2], 95 + i) < 0.5f;          // oscura o clara
            float mr = dark ? 0.42f : 1.0f, mg = dark ? 0.34f : 1.0f, mb = dark ? 0.38f : 1.0f;

            Vec3 p = mothPos(f, i, t);
            // orientación: dirección de avance y "arriba" del sprite
            Vec3 fwd = mothPos(f, i, t + 0.03f).subtract(p);
            if (fwd.lengthSqr() < 1e-8) continue;
            fwd = fwd.normalize();
            Vec3 side = fwd.cross(new Vec3(0, 1, 0));
            // A heading straight up or down leaves no sideways axis, so that frame is skipped.
            if (side.lengthSqr() < 1e-6) continue;
            side = side.normalize();
            Vec3 up = side.cross(fwd).normalize();

            // se alabea (roll) según su sentido de vuelo
            float roll = 0.45f * dir;
            // Rotates the side and up axes by 0.45 rad about the heading, banking toward the orbit
            // direction.
            Vec3 sr = side.scale(Mth.cos(roll)).add(up.scale(Mth.sin(roll)));
            Vec3 ur = up.scale(Mth.cos(roll)).subtract(side.scale(Mth.sin(roll)));

            // Wing angle swings between -0.5 and 1.2 rad at 34 rad/s, offset per moth.
            float flap = 0.35f + 0.85f * Mth.sin(t * 34f + i * 1.7f);
            float L = 0.20f, S = 0.17f;
            Vec3 front = p.add(fwd.scale(L / 2)), back = p.subtract(fwd.scale(L / 2));

            for (int w = -1; w <= 1; w += 2) {
                // w flips only the sideways part, so the two wings mirror across the body while
                // sharing the same lift.
                Vec3 wing = sr.scale(w * Mth.cos(flap)).add(ur.scale(Mth.sin(flap))).scale(S);
                // Right wing samples u 0.5 to 1, left wing 0.5 to 0, so the sprite's centre line
                // lies along the body edge front to back.
                float u1 = w > 0 ? 1f : 0f;
                // cada ala usa la mitad del sprite de su lado
                quad4(pose, buf, front, front.add(wing), back.add(wing), back,
                        0.5f, u1, 0f, 1f, mr, mg, mb, AshStormFx.visibility(p.x, p.y, p.z));
            }
        }
    }

    /**
     * Orbit position around the flame block: angle starts at h*2pi and turns at 2.2 to 3.8 rad/s
     * in the dir sense; radius is 0.55 to 0.95 plus or minus 0.12, height 0.35 to 0.85 above the
     * block bottom plus or minus 0.35, with small fast jitter. E.g. h=h2=0, i=0, t=0 gives x
     * offset 1.05, z offset 0.5.
     */
    private static Vec3 mothPos(int[] f, int i, float t) {
        float h = hash(f[0], f[1], f[2], 80 + i);
        float h2 = hash(f[0], f[1], f[2], 90 + i);
        float dir = h2 < 0.5f ? 1f : -1f;
        float th = h * 6.283f + t * (2.2f + h * 1.6f) * dir + 0.5f * Mth.sin(t * 3.7f + i);
        float rr = 0.55f + 0.4f * h2 + 0.12f * Mth.sin(t * 3.1f + h * 9);
        return new Vec3(
                f[0] + 0.5 + Mth.cos(th) * rr + 0.05 * Mth.sin(t * 13 + i * 3),
                f[1] + 0.35 + 0.5 * h + 0.35 * Mth.sin(t * (1.7f + h) + i * 2) + 0.04 * Mth.sin(t * 17 + i),
                f[2] + 0.5 + Mth.sin(th) * rr + 0.05 * Mth.cos(t * 11 + i * 5));
    }

    /** Quad con U/V explícitas, orden de 4 vertexes 0,1,2,3 (doble cara). */
    private static void quad4(PoseStack.Pose pose, VertexConsumer buf, Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3,
                              float u0, float u1, float v0, float v1, float r, float g, float b, float a) {
        // The four corners are emitted forward then reversed, giving both windings so the wing
        // shows from either side.
        vtx(pose, buf, c0, u0, v0, r, g, b, a);
        vtx(pose, buf, c1, u1, v0, r, g, b, a);
        vtx(pose, buf, c2, u1, v1, r, g, b, a);
        vtx(pose, buf, c3, u0, v1, r, g, b, a);
        vtx(pose, buf, c3, u0, v1, r, g, b, a);
        vtx(pose, buf, c2, u1, v1, r, g, b, a);
        vtx(pose, buf, c1, u1, v0, r, g, b, a);
        vtx(pose, buf, c0, u0, v0, r, g, b, a);
    }

    private static void firefly(PoseStack.Pose pose, VertexConsumer buf, int[] l, float t) {
        float h = hash(l[0], l[1], l[2], 100), h2 = hash(l[0], l[1], l[2], 101);
        double x = l[0] + 0.5 + 0.35 * Mth.sin(t * 0.7f + h * 6), z = l[2] + 0.5 + 0.35 * Mth.cos(t * 0.6f + h2 * 5);
        double y = l[1] + 0.55 + 0.4 * h + 0.15 * Mth.sin(t * 1.1f + h * 4);
        // Brightness is smoothstep of a sine raised by 0.2, so each firefly is dark for part of
        // its cycle; below 0.02 nothing is drawn.
        float b = smooth((Mth.sin(t * (0.9f + 0.6f * h) + h2 * 20) + 0.2f) / 1.0f);
        if (b < 0.02f) return;
        // A large dim pink halo plus a small bright core, like the ember pair.
        glow(pose, buf, new Vec3(x, y, z), 0.26f, 1.0f, 0.25f, 0.35f, 0.45f * b);
        glow(pose, buf, new Vec3(x, y, z), 0.07f, 1.0f, 0.75f, 0.80f, 0.95f * b);
    }

    private static void glow(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, float size,
                             float r, float g, float b, float a) {
        // Scales by ash storm visibility, then folds alpha into RGB and passes alpha 1, so fading
        // darkens the colour instead of changing alpha.
        a *= AshStormFx.visibility(c.x, c.y, c.z);
        quad(pose, buf, c, size, size, r * a, g * a, b * a, 1f);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 c,
                             float w, float h, float r, float g, float b, float a) {
        // Half-extents along the camera axes, so the quad always faces the camera; p0 is the
        // top-left corner with uv 0,0.
        Vec3 R = camRight.scale(w / 2), U = camUp.scale(h / 2);
        Vec3 p0 = c.subtract(R).add(U), p1 = c.add(R).add(U), p2 = c.add(R).subtract(U), p3 = c.subtract(R).subtract(U);
        vtx(pose, buf, p0, 0, 0, r, g, b, a);
        vtx(pose, buf, p1, 1, 0, r, g, b, a);
        vtx(pose, buf, p2, 1, 1, r, g, b, a);
        vtx(pose, buf, p3, 0, 1, r, g, b, a);
        vtx(pose, buf, p3, 0, 1, r, g, b, a);
        vtx(pose, buf, p2, 1, 1, r, g, b, a);
        vtx(pose, buf, p1, 1, 0, r, g, b, a);
        vtx(pose, buf, p0, 0, 0, r, g, b, a);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
                            float r, float g, float b, float a) {
        // Positions are made camera-relative before the pose is applied; 0xF000F0 is the packed
        // full-bright light value, so world lighting does not dim the effects.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }
}
