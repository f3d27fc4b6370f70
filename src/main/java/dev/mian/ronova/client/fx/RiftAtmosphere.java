package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Dark, tinted sphere shells drawn around rifts and short blast events.
 * Each volume is a stack of concentric latitude/longitude spheres; per node the
 * dark and tint weights fade with the view angle, and the shells are composited
 * either as a multiply chain or, with shaders on, as one alpha pass.
 */
public final class RiftAtmosphere {
    /** Outer shell radius in blocks. */
    static final float R_DARK = 450f, R_TINT = 210f;

    /** Dark sub-shell count. */
    static final int N_DARK = 20;

    /** Tint sub-shell count (the innermost shells of the dark stack). */
    static final int N_TINT = 10;

    /** Leading shells left out when solving the per-shell extinction. */
    static final int SKIP_DARK = 0, SKIP_TINT = 0;

    /** Intensity kept at the shell center by the dark and tint stacks. */
    static final float CORE_BRIGHT = 0.22f, CORE_TINT = 0.35f;

    /** Fade-in over IN_S seconds, fade-out over OUT_S seconds. */
    static final float IN_S = 1.0f, OUT_S = 3.0f;
    /** Rift age at which the fade-in starts. */
    static final float START_AT = 0.2f;

    /** Red/blue channel gains of the tint (greens neutral). */
    static final float RED_BOOST = 1.0f, RED_DARK = 0.5f, BLUE_CUT = 1.35f;

    private static final int LAT = 12, LON = 24, FULL = 15_728_880;

    /** Per-shell extinction: bisection on k so that the CENTER keeps `core`
     *  intensity after passing all shells. 'linear': linear weight by index;
     *  otherwise squared. */
    private static float solve(int n, int skip, float core, boolean linear) {
        // Bisection works because the product p only falls as k rises (all weights are positive).
        // With skip 0, weight(0) is 1, so k = 1 zeroes p and any core in [0,1) is bracketed. Sixty
        // halvings go past float precision.
        float lo = 0, hi = 1;
        for (int it = 0; it < 60; it++) {
            float k = (lo + hi) / 2, p = 1;
            for (int i = skip; i < n; i++) {
                float f = 1 - k * weight(i, n, linear);
                p *= f * f;     // each shell is crossed twice
            }
            if (p > core) lo = k; else hi = k;
        }
        return (lo + hi) / 2;
    }
    /** Shell weight falling off with index, linear or squared. */
    private static float weight(int i, int n, boolean linear) {
        // Index 0, the innermost shell, weighs 1. With n = 20, the last shell weighs 0.05, or
        // 0.0025 when squared.
        float x = 1 - (float) i / n;
        return linear ? x : x * x;
    }
    /** Curve 2x^2 - x^3 and its inverse by bisection. */
    private static float pow15(float x) { float s=1-x; return x-x*s*s; }
    private static float pow15Inv(float y) {
        float lo=0, hi=1; y = Math.max(0, Math.min(1, y));
        for (int i=0;i<24;i++) { float m=(lo+hi)/2; if (pow15(m)<y) lo=m; else hi=m; }
        return (lo+hi)/2;
    }
    static final int N_DARK_OLD = 20, N_TINT_OLD = 10;
    /** Per-shell extinction, solved once. */
    private static final float K_DARK    = solve(N_DARK, SKIP_DARK, CORE_BRIGHT, true);
    private static final float K_TINT    = solve(N_TINT, SKIP_TINT, CORE_TINT, false);
    private static final float K_DARK_OLD = solve(N_DARK_OLD, SKIP_DARK, CORE_BRIGHT, true);
    private static final float K_TINT_OLD = solve(N_TINT_OLD, SKIP_TINT, CORE_TINT, false);

    /**
     * This is the midpoint of the GLOW UV rectangle.
     */
    private static final float U_WHITE = (DeathAuthorityFx.GLOW[0] + DeathAuthorityFx.GLOW[2]) / 2f;
    private static final float V_WHITE = (DeathAuthorityFx.GLOW[1] + DeathAuthorityFx.GLOW[3]) / 2f;
    /**
     * Solves 2m² − m³ = 2/3 for m, so this red level is the input that the curve maps to two
     * thirds.
     */
    private static final float R_IRIS = pow15Inv(2f / 3f);   // red level of the shader-pack tint

    private static final class Vol {
        DeathAuthorityFx.Rift rift;
        Vec3 c; final long t0 = System.nanoTime(); long endNs = -1; float inAge;
    }
    private static final List<Vol> VOLS = new ArrayList<>();

    /** Short-lived dome for blast events: grows over BL_IN seconds, holds for
     *  BL_HOLD, then fades over BL_OUT. */
    static final int N_BL_DARK = 8, N_BL_TINT = 8;
    static final float BL_CORE_BRIGHT = 0.55f, BL_CORE_TINT = 0.25f, BL_IN = 0.4f, BL_HOLD = 0.25f, BL_OUT = 0.7f;
    private static final float K_BL_DARK = solve(N_BL_DARK, 0, BL_CORE_BRIGHT, true);
    private static final float K_BL_TINT = solve(N_BL_TINT, 0, BL_CORE_TINT, false);
    private static final class Blast {
        Vec3 c; long t0; float r;
    }
    private static final List<Blast> BLASTS = new ArrayList<>();

    /** Schedule a blast dome at c with radius r, starting after delayS seconds. */
    public static void blast(Vec3 c, float r, float delayS) {
        Blast b = new Blast(); b.c = c; b.r = r; b.t0 = System.nanoTime() + (long)(delayS * 1e9);
        BLASTS.add(b);
    }
    private RiftAtmosphere() {}
    public static boolean active() { return !VOLS.isEmpty() || !BLASTS.isEmpty(); }
    public static void clear() { VOLS.clear(); BLASTS.clear(); }

    static void sync(List<DeathAuthorityFx.Rift> rifts) {
        long now = System.nanoTime();
        for (DeathAuthorityFx.Rift r : rifts) {
            boolean known = false;
            // Rifts are matched by identity. A volume is only created once the rift's sim is set.
            for (Vol v : VOLS) if (v.rift == r) { known = true; break; }
            if (!known && r.sim != null) { Vol v = new Vol(); v.rift = r; v.c = r.c; VOLS.add(v); }
        }
        // A rift that leaves the list keeps its first endNs, and its age stops updating. The
        // volume is dropped once OUT_S seconds of fade-out have passed.
        VOLS.removeIf(v -> {
            boolean alive = rifts.contains(v.rift);
            if (alive) { v.c = v.rift.c; v.inAge = v.rift.age(); }
            else if (v.endNs < 0) v.endNs = now;
            // Start the fade-out when the rift closes or gets old.
            if (v.endNs < 0 && (v.rift.closing || v.inAge > 5.6f)) v.endNs = now;
            return v.endNs >= 0 && (now - v.endNs) / 1e9f > OUT_S;
        });
    }

    static void submit(LevelRenderHooks.Context ctx, Vec3 cam) {
        if (VOLS.isEmpty() && BLASTS.isEmpty()) return;
        long now = System.nanoTime();
        // iris = shader pack active
        boolean iris = FxTypes.shadersOn();
        List<float[]> vols = new ArrayList<>();            // {cx,cy,cz, s(visibility), blotMul, R, blast?}
        // A blast lives BL_IN + BL_HOLD + BL_OUT = 1.35 s from its start.
        BLASTS.removeIf(b -> (now - b.t0) / 1e9f > BL_IN + BL_HOLD + BL_OUT);
        for (Blast b : BLASTS) {
            float t = (now - b.t0) / 1e9f;
            // A delayed blast stays queued with negative t until its start time.
            if (t < 0) continue;
            float gx = Math.min(1, t / BL_IN);
            // For example, halfway through the grow phase gives 1 − 0.5^2.5 ≈ 0.82.
            float grow = 1 - (float) Math.pow(1 - gx, 2.5);    // explodes out, decelerates
            float out = t < BL_IN + BL_HOLD ? 1 : 1 - DeathAuthorityFx.smooth((t - BL_IN - BL_HOLD) / BL_OUT);
            // Visibility stays full until out drops below 0.25, then falls with it.
            float s = grow * Math.min(1, out * 4f);            // quick crossfade
            if (s <= 0.002f || out <= 0.002f) continue;
            vols.add(new float[]{(float) b.c.x, (float) b.c.y, (float) b.c.z, s, 1, grow * out * b.r, 1});
        }
        for (Vol v : VOLS) {
            // The fade-in begins at rift age 0.2 s and spans one second.
            float in = DeathAuthorityFx.smooth((v.inAge - START_AT) / IN_S);
            float out = v.endNs < 0 ? 1 : 1 - DeathAuthorityFx.smooth((now - v.endNs) / 1e9f / OUT_S);
            float s = in * Math.min(1, out * 4f);
            if (s <= 0.002f || out <= 0.002f) continue;
            float t = (now - v.t0) / 1e9f;
            // ~0.9..1.0 slow shimmer of the tint.
            float pulse = 0.9f + 0.1f * (float) Math.sin(t * 2 * Math.PI / 1.6);
            // Slot 5 holds the fade-out factor for rifts but the radius for blasts. Line 171
            // multiplies it into the shell radius, so a closing rift's shells shrink as they fade.
            vols.add(new float[]{(float) v.c.x, (float) v.c.y, (float) v.c.z, s, pulse, out, 0});
        }
        if (vols.isEmpty()) return;
        ctx.submitNodeCollector().order(-3).submitCustomGeometry(new PoseStack(),
                iris ? FxTypes.volumeIris(DeathAuthorityFx.TEX) : FxTypes.volumeMul(DeathAuthorityFx.TEX), (pose, buf) -> {
            for (float[] vol : vols) {
                // Slot 6 is 1 for blasts and 0 for rifts.
                if (vol[6] > 0.5f) {   // blast dome
                    for (int i = 0; i < N_BL_DARK; i++) {
                        float k = K_BL_DARK * weight(i, N_BL_DARK, true) * vol[3];
                        // Dark blast shells span 0.2 to 1.6 times the radius, while tint shells
                        // span 1/8 to 1 times it.
                        shell(pose, buf, cam, vol[0], vol[1], vol[2], vol[5] * 1.6f * (i+1) / N_BL_DARK, k, 0, iris);
                    }
                    for (int i = 0; i < N_BL_TINT; i++) {
                        float k = K_BL_TINT * weight(i, N_BL_TINT, false) * vol[3];
                        shell(pose, buf, cam, vol[0], vol[1], vol[2], vol[5] * (i+1) / N_BL_TINT, 0, k, iris);
                    }
                    continue;
                }
                for (int i = 0; i < N_DARK; i++) {
                    float k1 = K_DARK * weight(i, N_DARK, true) * vol[3];   // dye weights mul with visibility
                    // Tint rides only on the first N_TINT dark shells, the smallest ones. For
                    // example, 20 dark shells step from 22.5 to 450 blocks, so the tint reaches
                    // 225 blocks.
                    float k2 = i < N_TINT ? K_TINT * weight(i, N_TINT, false) * vol[3] * vol[4] : 0;
                    shell(pose, buf, cam, vol[0], vol[1], vol[2], R_DARK * (i + 1) / N_DARK * vol[5], k1, k2, iris);
                }
            }
        });
    }

    /** Unit-sphere grid nodes, (LAT+1) x (LON+1). */
    private static final float[] UNIT = new float[(LAT + 1) * (LON + 1) * 3];
    static {
        for (int i = 0; i <= LAT; i++) {
            double th = Math.PI * i / LAT;
            for (int j = 0; j <= LON; j++) {
                // Column LON repeats column 0 (φ = 2π), which closes the seam with its own
                // vertices.
                double ph = 2 * Math.PI * j / LON;
                int o = (i * (LON + 1) + j) * 3;
                UNIT[o]     = (float)(Math.sin(th) * Math.cos(ph));
                UNIT[o + 1] = (float) Math.cos(th);
                UNIT[o + 2] = (float)(Math.sin(th) * Math.sin(ph));
            }
        }
    }
    private static final int ST = 8;
    // Per grid node: camera-relative position, color, alpha and a faces-the-camera flag.
    private static final float[] V = new float[(LAT+1)*(LON+1)*8];   // {rel x,y,z, r, g, b, a, facing}

    private static void shell(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, float cx, float cy, float cz, float rad, float kd, float kt, boolean iris) {
        float ox = (float)(cam.x - cx), oy = (float)(cam.y - cy), oz = (float)(cam.z - cz);
        boolean outside = ox*ox + oy*oy + oz*oz > rad*rad * 1.0404f;   // > (rad*1.02)^2: is the camera outside the shell
        int n = (LAT+1)*(LON+1);
        for (int q = 0; q < n; q++) {
            float nx = UNIT[q*3], ny = UNIT[q*3+1], nz = UNIT[q*3+2];
            float px = nx * rad, py = ny * rad, pz = nz * rad;   // node on the shell (center = origin)
            float vx = ox - px, vy = oy - py, vz = oz - pz;
            float vl = (float) Math.sqrt(vx*vx + vy*vy + vz*vz);
            // |cos| of the angle between the node normal and the view ray.
            float dot = nx*vx + ny*vy + nz*vz;
            // When the camera sits on the node, the view direction is undefined, so full weight is
            // used.
            float rim = vl < 1e-4f ? 1 : Math.abs(dot / vl);
            float wd = kd * rim, wt = kt * rim;   // rim fade, per dye
            if (outside) {
                // Seen from outside, the ray crosses the shell twice.
                wd = 1 - (1 - wd) * (1 - wd);
                wt = 1 - (1 - wt) * (1 - wt);
            }
            int o = q * 8;
            V[o]   = px - ox; V[o+1] = py - oy; V[o+2] = pz - oz;   // relative to the camera
            if (iris) {   // shader pack: one alpha pass, tint as red
                float a = 1 - (1 - wd) * (1 - wt);
                // Red carries the tint's share of the combined alpha. The threshold keeps a zero
                // alpha from dividing.
                V[o+3] = a > 1e-5f ? R_IRIS * wt / a : 0f;
                V[o+4] = 0; V[o+5] = 0; V[o+6] = a;
            } else {      // mul chain: 0.5 grey is neutral, tint shifts to red, dye pushes it to black
                // With no dye, each channel is 0.5, the neutral grey. A full tint with no dark
                // gives red 1, green 0 and blue max(0, 1 − 1.35) = 0.
                V[o+3] = Math.min(1, (1 - wd*RED_DARK) * (1 + wt*RED_BOOST) / 2);
                V[o+4] = (1 - wd) * (1 - wt) / 2;
                V[o+5] = (1 - wd) * Math.max(0, 1 - wt*BLUE_CUT) / 2;
                V[o+6] = 1;
            }
            V[o+7] = dot > 0 ? 1 : 0;   // 1 = node faces the camera
        }
        for (int i = 0; i < LAT; i++) for (int j = 0; j < LON; j++) {
            // Corners a, b, c and d walk the cell (i,j) → (i,j+1) → (i+1,j+1) → (i+1,j) as one
            // quad.
            int a = i*(LON+1)+j, b = a+1, c = a+(LON+1)+1, d = a+(LON+1);
            // Camera outside: drop quads whose corners all face away from the camera.
            if (outside && V[a*8+7]+V[b*8+7]+V[c*8+7]+V[d*8+7] == 0) continue;
            emit(pose, buf, a); emit(pose, buf, b); emit(pose, buf, c); emit(pose, buf, d);
        }
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, int q) {
        int o = q * 8;
        buf.addVertex(pose, V[o], V[o+1], V[o+2]).setColor(V[o+3], V[o+4], V[o+5], V[o+6])
                .setUv(U_WHITE, V_WHITE * 0.36363637f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
