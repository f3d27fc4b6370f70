package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client visuals for the afterlife exits: the door glass (unlit and lit), its sheen
 * and light spill, and, once an exit opens, the rising beam, expanding rings, sparks,
 * sparkles and drifting motes. All motion is {@link System#nanoTime}-driven.
 */
public final class AfterlifeExitFx {

    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier STAR  = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier WISP  = Ronova.id("textures/entity/fx/flame_soft.png");
    private static final float BEAM_H = 260f;

    private AfterlifeExitFx() {}

    /** Registers the render submits and the client tick. */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeExitFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeExitFx::tick);
    }

    /** Exit mirrors near the given position, as returned by {@link RonovaAfterlife#exitMirror}. */
    private static List<double[]> mirrorsNear(double px, double pz) {
        List<double[]> out = new ArrayList<>();
        for (int[] e : RonovaAfterlife.exitsNear(px, pz, 4)) {
            out.add(RonovaAfterlife.exitMirror(e[0], e[1]));
        }
        return out;
    }

    // ───────────────────────────────── Pane shape ─────────────────────────────────

    /** Half-width, in blocks, of the pane at height {@code y}. */
    private static float halfW(float y) {
        return y < 16f ? 3.49f
             : y < 18f ? 2.49f
             : y < 20f ? 1.49f
             : 0.49f;
    }

    /** Half-width for a row spanning [y0,y1), taken at its middle. */
    private static float rowW(float y0, float y1) { return halfW((y0 + y1) / 2f); }

    /** Squared distance from the camera to a wall. */
    private static double dist2(Vec3 c, double[] m) {
        double dx = m[0] - c.x, dy = m[1] - c.y, dz = m[2] - c.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void tick(net.minecraft.client.Minecraft mc) {
        long nowNs = System.nanoTime();
        // A new level clears the open state, since door keys are only block coordinates.
        if (mc.level != LAST) { LAST = mc.level; OPENED.clear(); }
        // Expiry runs before the early return, so sparks still age out while outside the afterlife
        // sky, paused or without a player.
        SPARKS.removeIf(sp -> (nowNs - (long) sp[6]) / 1e9 > sp[7]);
        if (!AfterlifeSkyFx.in(mc) || mc.player == null || mc.isPaused()) return;
        RandomSource rnd = mc.player.getRandom();
        for (double[] m : mirrorsNear(mc.player.getX(), mc.player.getZ())) {
            double cx = m[0], y0 = m[1], zf = m[4];
            // Sparks spawn only for doors within 48 blocks of the player.
            if (mc.player.distanceToSqr(cx, y0, zf) > 48 * 48) continue;
            // Lit exits nearby emit slow drifting sparks around their base.
            if (litOf(m) < 0.5f || rnd.nextInt(2) != 0) continue;
            float[] c = PAL[rnd.nextInt(PAL.length)];
            SPARKS.add(new double[]{
                cx + (rnd.nextDouble() * 2 - 1) * 3.0,
                y0 + rnd.nextDouble() * 2.0, zf + rnd.nextDouble() * 4.0,
                (rnd.nextDouble() - 0.5) * 0.01, 0.02 + rnd.nextDouble() * 0.04, (rnd.nextDouble() - 0.5) * 0.01,
                System.nanoTime(), 1.5 + rnd.nextDouble() * 1.5,
                c[0], c[1], c[2], 0.05 + rnd.nextDouble() * 0.06});
        }
    }

    /**
     * Submits the door glass (an unlit pass, plus a separate lit pass when available),
     * the additive beam, sheen, rings and spill, then the sparks, sparkles and motes.
     */
    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!AfterlifeSkyFx.in(mc)) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        List<double[]> mirrors = mirrorsNear(cam.x, cam.z);
        if (mirrors.isEmpty()) return;
        // Wraps nanoTime at 1000 s before converting, so t stays small enough for float precision
        // in the sin and noise phases. The animations jump once at each wrap.
        float t = (System.nanoTime() % 1_000_000_000_000L) / 1e9f;

        RenderType single   = FxTypes.softNoSortNoCull(WHITE);
        // Fallback chain: the no-sort no-cull type, else transIris, else softNoSort. When the
        // first exists, open stays null and every door, lit or not, is drawn in this single pass.
        RenderType base     = single != null ? single
                            : FxTypes.transIris(WHITE) != null ? FxTypes.transIris(WHITE)
                            : FxTypes.softNoSort(WHITE);
        RenderType open     = (single == null && FxTypes.additiveIris()) ? FxTypes.lit(WHITE) : null;
        glowBoost = FxTypes.glowBoost();

        // Emit both windings when the render type culls back faces.
        boolean baseBoth = single == null && !FxTypes.noCull(base);
        RenderType add  = FxTypes.glow(WHITE);
        RenderType star = FxTypes.glow(STAR);
        RenderType wisp = FxTypes.glow(WISP);
        boolean addBoth = !FxTypes.noCull(add);

        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(), base, (pose, buf) -> {
            for (double[] m : mirrors) {
                // Glass and its layers are drawn within 200 blocks. The beam reaches 600 blocks,
                // and sparkles and motes 120.
                if (dist2(cam, m) >= 200.0 * 200.0) continue;
                // Lit doors are left to the lit pass so they are not drawn twice.
                if (open != null && litOf(m) >= 0.5f) continue; // drawn by the lit pass instead
                lit = litOf(m); glow = false;
                glass(pose, buf, cam, m, t, baseBoth);
            }
        });
        if (open != null) ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(), open, (pose, buf) -> {
            for (double[] m : mirrors) {
                if (dist2(cam, m) >= 200.0 * 200.0 || litOf(m) < 0.5f) continue;
                lit = litOf(m); glow = true;
                glass(pose, buf, cam, m, t, true);
            }
        });
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), add, (pose, buf) -> {
            for (double[] m : mirrors) {
                Long opened = OPENED.get(key(m[0], m[2]));
                if (opened == null || dist2(cam, m) >= 600.0 * 600.0) continue;
                beam(pose, buf, cam, m, t, (System.nanoTime() - opened) / 1e9f, addBoth);
            }
            for (double[] m : mirrors) {
                if (dist2(cam, m) >= 200.0 * 200.0) continue;
                // lit and flare are static fields read inside glass, sheen and spill. They must be
                // set for each door before its calls. The glass passes also set glow the same way.
                lit = litOf(m); flare = flareOf(m);    // per-door shared state
                sheen(pose, buf, cam, m, t, addBoth);
                Long op = OPENED.get(key(m[0], m[2]));
                if (op != null) {
                    float ft = (System.nanoTime() - op) / 1e9f;
                    if (ft < 2.6f) {
                        openRings(pose, buf, cam, m, ft, addBoth);
                    }
                }
                spill(pose, buf, cam, m, t, addBoth);
            }
        });
        // Loose sparks, then the per-door sparkles of lit doors.
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), star, (pose, buf) -> {
            long nowNs = System.nanoTime();
            for (double[] sp : SPARKS) {
                float age = (nowNs - (long) sp[6]) / 1e9f, life = (float) sp[7];
                if (age > life) continue;
                float tick = age * 20f;
                // Velocities are per tick (age × 20), with a fixed 0.004 per tick² drop. At age 1
                // s (tick 20) the spark has fallen 1.6 blocks below its straight path.
                Vec3 c = new Vec3(sp[0] + sp[3] * tick, sp[1] + sp[4] * tick - 0.004 * tick * tick, sp[2] + sp[5] * tick);
                float k = 1 - age / life;                              // fade
                float tw = 0.6f + 0.4f * Mth.sin(age * 18f + (float) sp[11] * 50f); // twinkle
                double sz = sp[11] * (0.6 + 0.4 * k);
                float[] col = {(float) sp[8], (float) sp[9], (float) sp[10], k * tw};
                Vec3 view = c.subtract(cam).normalize();
                // Horizontal right vector perpendicular to the view, then up from right × view.
                // The size shrinks to 60% as the spark fades.
                Vec3 r = new Vec3(-view.z, 0, view.x).normalize().scale(sz);
                Vec3 u = r.cross(view).normalize().scale(sz);
                quadUv(pose, buf, cam, c.subtract(r).subtract(u), c.add(r).subtract(u), c.add(r).add(u), c.subtract(r).add(u),
                    col, addBoth);
            }
            for (double[] m : mirrors) {
                if (dist2(cam, m) >= 120 * 120 || litOf(m) <= 0.5f) continue;
                sparkles(pose, buf, cam, m, t, addBoth);
            }
        });
        // Soft motes around lit doors.
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), wisp, (pose, buf) -> {
            for (double[] m : mirrors) {
                if (dist2(cam, m) >= 120 * 120 || litOf(m) <= 0.5f) continue;
                motes(pose, buf, cam, m, t, addBoth);
            }
        });
    }

    // ───────────────── Server-driven open state (client side) ─────────────────

    private static Object LAST;
    private static final Map<Long, Long> OPENED = new HashMap<>();
    private static float lit = 1f, flare;      // per-door emissive + flare (read by glass, sheen and spill)
    private static boolean glow;               // drawing in the lit pass?

    private static long key(double x, double z) {
        // Packs the block-floored x into the high 32 bits and z into the low 32. The mask stops a
        // negative z from sign-extending over x. Example: x=3.7, z=-2.1 gives 0x00000003_FFFFFFFE.
        // Doors in the same block column share one entry. The payload position and the mirror's
        // m[0]/m[2] must floor to the same block, or the open state is not found.
        return ((long) Math.floor(x) << 32) ^ ((long) Math.floor(z) & 0xffffffffL);
    }

    /**
     * Marks an exit open. A payload with {@code aux().x > 0.5} syncs an exit that is
     * already open: it is backdated so it shows settled, without the burst. Otherwise
     * the exit is marked open now and a burst of sparks is spawned.
     */
    public static void onOpen(ClientLevel level, AbilityFxPayload p) {
        if (level != LAST) { LAST = level; OPENED.clear(); }
        if (p.aux().x > 0.5) {
            // putIfAbsent keeps an open time that is already known, so a sync never restarts or
            // replaces a live burst. Backdating by 60 s puts every timer past its end: lit ramp
            // 1.2 s, beam growth 1.1 s, rings 2.6 s, flares 2.5 s and 4 s.
            OPENED.putIfAbsent(key(p.pos().x, p.pos().z), System.nanoTime() - 60_000_000_000L);
            return;
        }
        OPENED.put(key(p.pos().x, p.pos().z), System.nanoTime());
        // Burst of 160 sparks thrown out from the exit.
        Random rnd = new Random();
        long now = System.nanoTime();
        for (int i = 0; i < 160; i++) {
            double a = rnd.nextDouble() * Math.PI * 2, sp = 0.08 + rnd.nextDouble() * 0.32;
            float[] c = PAL[rnd.nextInt(PAL.length)];
            SPARKS.add(new double[]{
                p.pos().x + (rnd.nextDouble() - 0.5) * 5, p.pos().y + (rnd.nextDouble() - 0.5) * 7, p.pos().z + 0.3,
                Math.cos(a) * sp, Math.sin(a) * sp + 0.05, 0.08 + rnd.nextDouble() * 0.25,
                now, 1.2 + rnd.nextDouble() * 1.6, c[0], c[1], c[2], 0.08 + rnd.nextDouble() * 0.16});
        }
    }

    /** Drops the open state of an exit. */
    public static void onClose(ClientLevel level, AbilityFxPayload p) {
        OPENED.remove(key(p.pos().x, p.pos().z));
    }

    /** The palette sparks and sheen draw from (pink, amber, blue, violet). */
    private static final float[][] PAL = {{1f, .45f, .82f}, {1f, .85f, .35f}, {.45f, .85f, 1f}, {.75f, .5f, 1f}};

    /** Live sparks: {x, y, z, vx, vy, vz, birthNs, lifeSec, r, g, b, size}. */
    private static final List<double[]> SPARKS = new ArrayList<>();

    /**
     * The light column after an exit opens: concentric camera-facing sheets that grow
     * to full height over about a second, wider and brighter while young.
     */
    private static void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, float age, boolean both) {
        double bx = m[0], bz = m[4] - 4.5, y0 = m[3] + 46.5;
        float g = Mth.clamp(age / 1.1f, 0, 1);
        // Cubic ease-out. At age 0.55 s the raw g is 0.5 and the eased g is 0.875, so the top is
        // already 227.5 of 260 blocks up.
        g = 1 - (1 - g) * (1 - g) * (1 - g);                    // ease-out growth
        double top = y0 + BEAM_H * g;
        Vec3 toCam = new Vec3(cam.x - bx, 0, cam.z - bz);
        // Horizontal direction perpendicular to the camera, so the sheets face it. Falls back to
        // the x axis when the camera is straight above or below the beam.
        Vec3 side = toCam.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-toCam.z, 0, toCam.x).normalize();
        float pulse = 0.85f + 0.15f * Mth.sin(t * 2.2f);
        // Extra width and brightness that decays exponentially after opening.
        float flare = age < 4.0f ? (float) Math.exp(-age * 1.2f) : 0f;
        // Concentric sheets, outer to core (width, r, g, b, alpha).
        float[][] layers = {
            {10f, 1.00f, 0.60f, 0.90f, 0.40f},    // rose
            { 3.4f, 1.00f, 0.86f, 0.55f, 0.70f},  // cream
            { 1.1f, 1.00f, 0.97f, 0.90f, 1.00f},  // near-white core
        };
        int seg = 16;
        for (float[] layer : layers) {
            // At age 0 the flare is 1, so the outer sheet is 19 blocks wide and alpha is 2.5×
            // higher. From 4 s it is zero; exp(-4.8) ≈ 0.008 was all that was left.
            double w = layer[0] * (1.0 + flare * 0.9);
            for (int s = 0; s < seg; s++) {
                double ya = y0 + (top - y0) * s / seg, yb = y0 + (top - y0) * (s + 1) / seg;
                float fa = beamFade(ya - y0), fb = beamFade(yb - y0);
                float k = layer[4] * pulse * (1f + flare * 1.5f);
                float[] ca = {layer[1], layer[2], layer[3], k * fa};
                float[] cb = {layer[1], layer[2], layer[3], k * fb};
                float[] ea = {layer[1], layer[2], layer[3], 0f};
                Vec3 a0 = new Vec3(bx, ya, bz), b0 = new Vec3(bx, yb, bz);
                Vec3 sw = side.scale(w);
                // Each layer is two halves with full alpha on the axis and zero at the outer
                // edges, a soft falloff across the width.
                quad(pose, buf, cam, a0.subtract(sw), a0, b0, b0.subtract(sw), ea, ca, cb, ea, both, false);
                quad(pose, buf, cam, a0, a0.add(sw), b0.add(sw), b0, ca, ea, ea, cb, both, false);
            }
        }
    }

    /** Alpha along the beam: ramps in over the first 4 blocks and fades toward the top. */
    private static float beamFade(double h) {
        float in = (float) Mth.clamp(h / 4.0, 0, 1);
        // Example: at h=2, in=0.5; at h=130, out=0.5^1.3 ≈ 0.41. Both factors reach zero at the
        // ends, 0 and 260.
        float out = (float) Math.pow(Math.max(0, 1 - h / BEAM_H), 1.3);
        return in * out;
    }

    /** Interpolates through the palette by a phase wrapped to 0..1. */
    private static float[] pal(float ph) {
        // Wraps into [0,1), negatives included: -0.25 becomes 0.75.
        ph -= Math.floor(ph);
        float f = ph * PAL.length; int i = (int) f; float k = f - i;
        // The modulo keeps i valid when float rounding makes ph exactly 1 (f=4). It also wraps the
        // last colour back to the first.
        float[] a = PAL[i % PAL.length], b = PAL[(i + 1) % PAL.length];
        return new float[]{ Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2]) };
    }

    /** Four staggered coloured rings expanding over the door right after it opens. */
    private static void openRings(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float flareT, boolean both) {
        for (int k = 0; k < 4; k++) {
            // Rings start 0.28 s apart and each lasts 1.6 s. The last ends at 2.44 s, inside the
            // 2.6 s window render allows.
            float u = (flareT - k * 0.28f) / 1.6f;
            if (u <= 0 || u >= 1) continue;
            float[] c = PAL[k % PAL.length];
            float a = (1 - u) * (1 - u) * 0.9f;                  // hot birth, squared tail
            // sqrt makes a ring expand fast, then slow: u=0.25 gives R=5.
            double R = 0.5 + 9.0 * Math.sqrt(u);                 // ring radius (blocks)
            double w = 0.35 + 0.5 * u;                           // ring width, widens as it grows
            double cx = m[0], cy = m[1] + 9, z = m[2] + 0.08;
            int n = 48;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                // x is scaled by 0.45, so rings are tall ellipses over the narrow pane. Inner edge
                // alpha 0, outer edge a.
                Vec3 o0 = new Vec3(cx + Math.cos(a0) * R * 0.45, cy + Math.sin(a0) * R, z);
                Vec3 o1 = new Vec3(cx + Math.cos(a1) * R * 0.45, cy + Math.sin(a1) * R, z);
                Vec3 i0 = new Vec3(cx + Math.cos(a0) * (R - w) * 0.45, cy + Math.sin(a0) * (R - w), z);
                Vec3 i1 = new Vec3(cx + Math.cos(a1) * (R - w) * 0.45, cy + Math.sin(a1) * (R - w), z);
                float[] in = {c[0], c[1], c[2], 0f}, out = {c[0], c[1], c[2], a};
                quad(pose, buf, cam, i0, o0, o1, i1, in, out, out, in, both, false);
            }
        }
    }

    /** Emissive for this door: full when the local player has Ronova status, else ramps in over 1.2 s after it opened. */
    private static float litOf(double[] m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Ronova status forces full emissive even for doors never opened.
        if (mc.player != null && ClientRonovaStatus.is(mc.player)) return 1f;
        Long at = OPENED.get(key(m[0], m[2]));
        // Reaches 0.5 at 0.6 s after opening. That is the threshold for the lit pass, sparkles,
        // motes and spark spawning.
        return at == null ? 0f : Math.min(1f, (System.nanoTime() - at) / 1e9f / 1.2f);
    }

    /** Transient flare in [0,1] that decays over the first 2.5 s after the door opened. */
    private static float flareOf(double[] m) {
        Long at = OPENED.get(key(m[0], m[2]));
        if (at == null) return 0f;
        float t = (System.nanoTime() - at) / 1e9f;
        // Cut to zero after 2.5 s, where exp(-4) ≈ 0.018.
        return t > 2.5f ? 0f : (float) Math.exp(-t * 1.6f);
    }

    // ───────────────────────────────── Door glass ─────────────────────────────────

    /** Point on the pane at normalized {@code u} (-1..1), height {@code y}, using the width at that height. */
    private static Vec3 at(double[] m, float u, float y, double dz) {
        return at(m, u, halfW(y), y, dz);
    }
    /** Same, with an explicit half-width {@code w}. */
    private static Vec3 at(double[] m, float u, float w, float y, double dz) {
        return new Vec3(m[0] + u * w, m[1] + y, m[2] + dz);
    }

    /**
     * The pane's base pass: a grid of noise-tinted vertex colours, dark when unlit and
     * bright toward the centre as {@code lit} rises.
     */
    private static void glass(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        // Dimmer in the lit pass.
        float gk = glow ? 0.60f : 1.0f;
        // Colours are computed once per grid vertex and shared by the quads that touch it, so the
        // noise field stays continuous.
        float[][] col = new float[(BATCH_ROWS + 1) * (BATCH_COLS + 1)][];
        for (int iy = 0; iy <= BATCH_ROWS; iy++) {
            float y = iy * BATCH_Y / BATCH_ROWS;
            for (int ix = 0; ix <= BATCH_COLS; ix++) {
                float u = ix * BATCH_U / BATCH_COLS - 1f;          // -1..+1
                float n  = noise(u * 1.6f + t * 0.07f, y * 0.22f - t * 0.11f, t * 0.05f);
                float n2 = noise(u * 3.1f - t * 0.13f, y * 0.45f + t * 0.06f, 3.7f);
                // Falls off toward the sides and away from height 9.
                float centre = 1f - 0.18f * (u * u) - 0.10f * Math.abs(y - 9f) / 12f;
                float b = (0.80f + 0.14f * n + 0.06f * n2) * centre;
                float lb = 0.22f + 0.06f * n;
                col[iy * (BATCH_COLS + 1) + ix] = new float[]{
                    Mth.lerp(lit, lb * 1.05f, Math.min(1f, b + 0.05f)) * gk,
                    Mth.lerp(lit, lb * 0.85f, Math.min(1f, b * 0.90f)) * gk,
                    Mth.lerp(lit, lb * 1.15f, Math.min(1f, b * 0.95f + 0.02f)) * gk, 1f };
            }
        }
        for (int iy = 0; iy < BATCH_ROWS; iy++) {
            float y0 = iy * BATCH_Y / BATCH_ROWS, y1 = (iy + 1) * BATCH_Y / BATCH_ROWS;   // all four verts of a row share one width
            for (int ix = 0; ix < BATCH_COLS; ix++) {
                float u0 = ix * BATCH_U / BATCH_COLS - 1f, u1 = (ix + 1) * BATCH_U / BATCH_COLS - 1f;
                // Width is taken at the row middle, so quad sides are vertical and the steps stay
                // sharp.
                float w = rowW(y0, y1);
                // opaque=true: colours are written as they are, not folded with alpha, and never
                // skipped as transparent.
                quad(pose, buf, cam, at(m, u0, w, y0, 0), at(m, u1, w, y0, 0), at(m, u1, w, y1, 0), at(m, u0, w, y1, 0),
                    col[iy * (BATCH_COLS + 1) + ix], col[iy * (BATCH_COLS + 1) + ix + 1],
                    col[(iy + 1) * (BATCH_COLS + 1) + ix + 1], col[(iy + 1) * (BATCH_COLS + 1) + ix],
                    both, true);
            }
        }
    }

    /**
     * Additive shimmer over the same grid: diagonal bands sweeping the face, rings
     * pulsing out from the centre and a slow spiral, tinted through the palette and
     * whitened by {@code flare}.
     */
    private static void sheen(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        float[][] col = new float[(BATCH_ROWS + 1) * (BATCH_COLS + 1)][];
        // Two travelling bands at different speeds and angles.
        float b1 = (t * 0.18f) % 1.6f - 0.3f, b2 = (t * 0.11f + 0.8f) % 1.6f - 0.3f;
        // Baseline alpha for the whole face, higher when shaders are on.
        float fill = FxTypes.shadersOn() ? 0.55f : 0.20f;
        for (int iy = 0; iy <= BATCH_ROWS; iy++) {
            float y = iy * BATCH_Y / BATCH_ROWS;
            for (int ix = 0; ix <= BATCH_COLS; ix++) {
                float u = ix * BATCH_U / BATCH_COLS - 1f;
                // In centred pane-x so the bands keep a constant angle as the pane narrows.
                float x = u * halfW(y);
                // b1 and b2 run from -0.3 to 1.3, so each band enters and leaves the face before
                // it wraps.
                float d1 = x / 7f + y / 21f * 0.6f - b1 * 1.3f;
                float d2 = x / 7f - y / 21f * 0.4f - b2 * 1.3f + 0.3f;
                float sheen = (float) Math.exp(-d1 * d1 / 0.004f) * 0.55f
                            + (float) Math.exp(-d2 * d2 / 0.012f) * 0.30f;
                // Three rings expanding from the centre, fading as they grow.
                float r = Mth.sqrt(x * x + (y - 9f) * (y - 9f) * 0.6f);
                float ring = 0f;
                for (int k = 0; k < 3; k++) {
                    // Each ring grows to 10 and restarts, and the (1 - rr/10) fade hides the
                    // restart. The three rings are 3.3 apart.
                    float rr = (t * 1.4f + k * 3.3f) % 10f;
                    float d = r - rr;
                    ring += (float) Math.exp(-d * d / 0.08f) * (1f - rr / 10f) * 0.35f;
                }
                float ang = (float) Math.atan2(y - 9f, x);        // spiral swirl
                float spiral = Math.max(0f, Mth.cos(ang * 3f - r * 0.9f + t * 1.2f)) * Math.max(0f, 1f - r / 9f) * 0.18f;
                float a = Math.min(1f, fill + sheen + ring + spiral);
                float[] pc = pal(x / 9f + y / 30f + t * 0.6f);
                col[iy * (BATCH_COLS + 1) + ix] = new float[]{
                    Mth.lerp(flare, 1.0f, pc[0]), Mth.lerp(flare, 0.90f, pc[1]), Mth.lerp(flare, 0.96f, pc[2]),
                    Math.min(1f, a * Mth.lerp(lit, 0.12f, 1f) + flare * 0.8f) };
            }
        }
        for (int iy = 0; iy < BATCH_ROWS; iy++) {
            float y0 = iy * BATCH_Y / BATCH_ROWS, y1 = (iy + 1) * BATCH_Y / BATCH_ROWS;
            for (int ix = 0; ix < BATCH_COLS; ix++) {
                float u0 = ix * BATCH_U / BATCH_COLS - 1f, u1 = (ix + 1) * BATCH_U / BATCH_COLS - 1f;
                float w = rowW(y0, y1);
                // Offset 0.03 in front of the glass plane so the two layers do not coincide.
                quad(pose, buf, cam, at(m, u0, w, y0, 0.030), at(m, u1, w, y0, 0.030), at(m, u1, w, y1, 0.030), at(m, u0, w, y1, 0.030),
                    col[iy * (BATCH_COLS + 1) + ix], col[iy * (BATCH_COLS + 1) + ix + 1],
                    col[(iy + 1) * (BATCH_COLS + 1) + ix + 1], col[(iy + 1) * (BATCH_COLS + 1) + ix],
                    both, false);
            }
        }
    }

    // ───────────────────────────────── Light spill ─────────────────────────────────

    /** Glow spilling sideways off the pane's stepped edges and above its top, fading outward. */
    private static void spill(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        float breathe = 0.85f + 0.15f * Mth.sin(t * 1.1f);
        double zf = m[4] + 0.04, cx = m[0], y0 = m[1];
        float[] in  = {1.0f, 0.85f, 0.93f, 0.50f * breathe * Mth.lerp(lit, 0.25f, 1f)};
        float[] out = {1.0f, 0.60f, 0.80f, 0.00f};
        final float SPREAD = 2.4f, MAXW = 6.4f;
        // {bottom, top, half-width} of each step of the pane.
        float[][] bands = {{0, 16, 3.5f}, {16, 18, 2.5f}, {18, 20, 1.5f}, {20, 21, 0.5f}};
        for (float[] b : bands) {
            // The widest band reaches 3.5 + 2.4 = 5.9, under MAXW.
            float w = b[2], w2 = Math.min(MAXW, w + SPREAD);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a  = new Vec3(cx + side * w,  y0 + b[0], zf), c  = new Vec3(cx + side * w,  y0 + b[1], zf);
                Vec3 a2 = new Vec3(cx + side * w2, y0 + b[0], zf), c2 = new Vec3(cx + side * w2, y0 + b[1], zf);
                quad(pose, buf, cam, a, a2, c2, c, in, out, out, in, both, false);         // full at the pane edge, zero outward
            }
        }
        // Upward glow above the top of the pane.
        quad(pose, buf, cam, new Vec3(cx - 0.5, y0 + 21f, zf), new Vec3(cx + 0.5, y0 + 21f, zf),
            new Vec3(cx + 0.5, y0 + 21f + SPREAD, zf), new Vec3(cx - 0.5, y0 + 21f + SPREAD, zf),
            in, in, out, out, both, false);
        // Upward glow on the ledges where the pane steps in.
        for (int k = 0; k < 3; k++) {
            // Ledge k spans from the narrower step's width to the wider step below. For k=0 that
            // is 2.5 to 3.5 at height 16.
            float yk = 16 + 2 * k, wl = 2.5f - k, wr = 3.5f - k;
            for (int side = -1; side <= 1; side += 2) {
                quad(pose, buf, cam, new Vec3(cx + side * wl, y0 + yk, zf), new Vec3(cx + side * wr, y0 + yk, zf),
                    new Vec3(cx + side * wr, y0 + yk + 1.44f, zf), new Vec3(cx + side * wl, y0 + yk + 1.44f, zf),
                    in, in, out, out, both, false);
            }
        }
    }

    // ─────────────────────────────────────── Glitter ───────────────────────────────────────

    /**
     * Twinkling star sprites at fixed hashed spots on the pane, each blinking on its
     * own phase and hidden while its twinkle is low.
     */
    private static void sparkles(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        for (int k = 0; k < 26; k++) {
            float h0 = hash(k, 1), h1 = hash(k, 2), h2 = hash(k, 3);
            // Hashes are fixed per k, so sparkle spots do not move. y stays in 1..19 and |u| ≤
            // 0.8, which keeps them on the pane.
            float y = 1 + h0 * 18f, u = (h1 * 2 - 1) * 0.8f;
            float tw = Mth.sin(t * (1.5f + h2 * 2.5f) + k * 1.7f);                 // twinkle/blink
            if (tw <= 0.2f) continue;                                           // off phase
            float s = 0.18f + 0.32f * tw * (0.5f + h2);
            Vec3 c = at(m, u, y, 0.06);
            float[] col = {1f, 1f, 1f, tw};
            quadUv(pose, buf, cam, c.add(-s, -s, 0), c.add(s, -s, 0), c.add(s, s, 0), c.add(-s, s, 0), col, both);
        }
    }

    /**
     * Soft glowing orbs drifting up and around in front of the door. Each orb rises
     * with a hashed phase, speed and orbit, fading in then out as it climbs.
     */
    private static void motes(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        Vec3 base = new Vec3(m[0], m[1], m[4] + 1.5);
        // The basis is computed once from the door base, so all motes share one orientation.
        Vec3 view = base.subtract(cam).normalize();
        Vec3 right = new Vec3(-view.z, 0, view.x).normalize();
        Vec3 up = right.cross(view).normalize();
        for (int k = 0; k < 50; k++) {
            float h0 = hash(k, 11), h1 = hash(k, 12), h2 = hash(k, 13), h3 = hash(k, 14);
            float life = 5f + h0 * 5f;                         // 5..10s cycle
            // h2 offsets each mote's phase so they do not rise together.
            float ph = ((t + h2 * life) % life) / life;        // 0..1 through its life
            float y = ph * (14f + h3 * 10f);                   // rises 14..24 blocks
            float ang = h1 * 6.2831853f + t * (0.4f + h0 * 0.5f) * (h2 < 0.5f ? 1 : -1); // slow orbit
            float r = 1.5f + h3 * 3.5f;                        // orbit radius
            Vec3 p = base.add(Math.cos(ang) * r, y, Math.sin(ang) * r * 0.6 + h1 * 2f);
            float tw = 0.6f + 0.4f * Mth.sin(t * (3f + h2 * 4f) + k);  // each orb pulses
            // sin(π·ph) is 0 at both ends, hiding the jump when ph wraps.
            float a = Mth.sin(ph * 3.1415927f) * tw;           // fade in, fade out
            float sz = (0.12f + h0 * 0.14f) * (0.7f + 0.3f * tw);
            Vec3 rx = right.scale(sz), uy = up.scale(sz);
            float[] col = {1.0f, 0.95f, 1.0f, a};
            quadUv(pose, buf, cam, p.subtract(rx).subtract(uy), p.add(rx).subtract(uy),
                p.add(rx).add(uy), p.subtract(rx).add(uy), col, both);
        }
    }

    /** A fixed tapering column above the door, two crossed ribbons with a pulse running up it. */
    private static void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, double[] m, float t, boolean both) {
        int segs = 26;
        double bx = m[0], bz = m[2] - 1.5;
        float y0 = (float) m[3] + 47f;
        for (int s = 0; s < segs; s++) {
            float q0 = (float) s / segs, q1 = (float) (s + 1) / segs;
            float h0 = y0 + q0 * 260f, h1 = y0 + q1 * 260f;
            float w0 = Mth.lerp(q0, 2.4f, 0.7f), w1 = Mth.lerp(q1, 2.4f, 0.7f);
            float a0 = (1 - q0) * (1 - q0) * 0.85f * (0.75f + 0.25f * Mth.sin(q0 * 18f - t * 4f));
            float a1 = (1 - q1) * (1 - q1) * 0.85f * (0.75f + 0.25f * Mth.sin(q1 * 18f - t * 4f));
            float[] c0 = {1.0f, 0.95f, 0.98f, a0}, c1 = {1.0f, 0.95f, 0.98f, a1};
            float[] e0 = {1.0f, 0.80f, 0.90f, 0f}, e1 = {1.0f, 0.80f, 0.90f, 0f};
            for (int axis = 0; axis < 2; axis++) {
                double dx = axis == 0 ? 1 : 0, dz = axis == 0 ? 0 : 1;
                Vec3 l0 = new Vec3(bx - dx * w0, h0, bz - dz * w0), r0 = new Vec3(bx + dx * w0, h0, bz + dz * w0);
                Vec3 l1 = new Vec3(bx - dx * w1, h1, bz - dz * w1), r1 = new Vec3(bx + dx * w1, h1, bz + dz * w1);
                Vec3 m0 = new Vec3(bx, h0, bz), m1 = new Vec3(bx, h1, bz);
                quad(pose, buf, cam, l0, m0, m1, l1, e0, c0, c1, e1, both, false);
                quad(pose, buf, cam, m0, r0, r1, m1, c0, e0, e1, c1, both, false);
            }
        }
    }

    /** Emit {p0..p3} as a vertex-coloured, camera-relative quad; {@code both} adds the reverse winding. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float[] c0, float[] c1, float[] c2, float[] c3, boolean both, boolean opaque) {
        // A transparent quad whose four alphas are all ≤ 0.004 is skipped. Opaque quads always
        // draw.
        if (!opaque && Math.max(Math.max(c0[3], c1[3]), Math.max(c2[3], c3[3])) <= 0.004f) return;
        vtx(pose, buf, cam, p0, c0, .5f, .5f, opaque); vtx(pose, buf, cam, p1, c1, .5f, .5f, opaque);
        vtx(pose, buf, cam, p2, c2, .5f, .5f, opaque); vtx(pose, buf, cam, p3, c3, .5f, .5f, opaque);
        if (both) {
            // Emitting p3..p0 gives the reverse winding, visible from behind.
            vtx(pose, buf, cam, p3, c3, .5f, .5f, opaque); vtx(pose, buf, cam, p2, c2, .5f, .5f, opaque);
            vtx(pose, buf, cam, p1, c1, .5f, .5f, opaque); vtx(pose, buf, cam, p0, c0, .5f, .5f, opaque); }
    }

    /** Same, with full-texture UVs and one colour (sprite quads). */
    private static void quadUv(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                               Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float[] c, boolean both) {
        if (c[3] <= 0.004f) return;
        vtx(pose, buf, cam, p0, c, 0, 1, false); vtx(pose, buf, cam, p1, c, 1, 1, false);
        vtx(pose, buf, cam, p2, c, 1, 0, false); vtx(pose, buf, cam, p3, c, 0, 0, false);
        if (both) { vtx(pose, buf, cam, p3, c, 0, 0, false); vtx(pose, buf, cam, p2, c, 1, 0, false);
            vtx(pose, buf, cam, p1, c, 1, 1, false); vtx(pose, buf, cam, p0, c, 0, 1, false); }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
                            float[] c, float u, float v, boolean opaque) {
        // Non-opaque vertices fold alpha (times the boost) into the colour and write alpha 1.
        float k = opaque ? 1f : c[3] * glowBoost;
        // Each channel is clamped to 1 after the fold. Light 0xF000F0 is full brightness, so world
        // lighting does not dim the effect.
        buf.addVertex(pose, (float)(p.x - cam.x), (float)(p.y - cam.y), (float)(p.z - cam.z))
            .setColor(Math.min(1f, c[0] * k), Math.min(1f, c[1] * k), Math.min(1f, c[2] * k), 1f)
            .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
            .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Set at the start of each render and read by vtx.
     */
    private static float glowBoost = 1f;                 // from FxTypes.glowBoost(), set each frame

    /** Grid size and extent of the pane mesh (columns across -1..1, rows up 21 blocks). */
    private static final int BATCH_COLS = 12, BATCH_ROWS = 42;
    private static final float BATCH_U = 2.0f, BATCH_Y = 21.0f;

    private static float hash(int k, int salt) {
        // Integer products wrap. The result is the low 16 bits scaled to [0,1].
        int h = k * 374761393 + salt * 668265263; h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffff) / 65535f;
    }
    private static float h3(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Same mixing with a third axis, keeping 24 bits, scaled to [0,1].
        return ((h ^ (h >>> 16)) & 0xffffff) / 16777215f;
    }
    private static float noise(float x, float y, float z) {
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        // Smoothstep fade (3f² − 2f³), so the value noise has no creases at cell borders.
        fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy); fz = fz * fz * (3 - 2 * fz);
        float c00 = Mth.lerp(fx, h3(ix, iy, iz), h3(ix + 1, iy, iz));
        float c10 = Mth.lerp(fx, h3(ix, iy + 1, iz), h3(ix + 1, iy + 1, iz));
        float c01 = Mth.lerp(fx, h3(ix, iy, iz + 1), h3(ix + 1, iy, iz + 1));
        float c11 = Mth.lerp(fx, h3(ix, iy + 1, iz + 1), h3(ix + 1, iy + 1, iz + 1));
        // Trilinear blend of the eight corner hashes; the output stays in [0,1].
        return Mth.lerp(fz, Mth.lerp(fy, c00, c10), Mth.lerp(fy, c01, c11));
    }
}
