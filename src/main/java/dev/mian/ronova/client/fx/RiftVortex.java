package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The sky vortex above each open rift: a funnel of textured rings running from the eye
 * (f = 0, high and narrow) out to the rim (f = 1, low and wide). The same footprint is
 * exported as cloud holes so the clouds open up around it.
 */
public final class RiftVortex {
    /**
     * Used only when shaders are on and the Iris sky render type is available; every other case
     * draws TEX.
     */
    static final Identifier TEX =
            Ronova.id("textures/entity/fx/rift_vortex.png");      // without shaders
    static final Identifier TEX_IRIS =
            Ronova.id("textures/entity/fx/rift_vortex_iris.png"); // shaders

    // ─── Geometry ────────────────────────────────
    static final float R0 = 0.5f;        // radius at the eye
    static final float R1 = 500;   // radius at the rim
    static final float THROAT = 0.45f;    // ring fraction where the height reaches CEIL
    static final float EYE_UP = 190; // height of the eye above the rift
    static final float CEIL = 150; // height of the ceiling shelf
    static final float RIM = 45; // height of the rim
    static final float DROOP = 0.7f;    // ring fraction where the drop from CEIL to RIM begins
    static final int SEG = 72;
    static final int RINGS = 24;
    // fade timings in seconds: ring reveal, reveal spread from rim to eye, fade-out
    static final float IN_S = 1.2f, IN_SPREAD = 2.2f, OUT_S = 3.0f;
    // Funnel layers; far one first when drawn from below.
    private static final float[][] LAYERS = {
            // twist spin reps alpha lift
            {3.2f, -0.05f, 3.0f, 1.0f, 0f},
            {4.8f, -0.08f, 5.0f, 0.8f, 12f},
    };
    // radial texture stretch: v runs from V0 to V0 + V_STRETCH across the funnel
    static final float V_STRETCH = 768f / 2112f;

    /** Per-rift funnel state: fades in with the rift and shrinks to 0.3 of its size while closing. */
    private static final class Vol {
        DeathAuthorityFx.Rift rift;
        Vec3 c;
        final long t0 = System.nanoTime();
        long endNs = -1; // when the fade-out started, -1 while open
        float inAge; // age used for the fade-in
        boolean late; // first seen after IN_S seconds of rift age: ages from its own clock instead

        float in() {
            // Zero until inAge reaches 0.7 s. It then rises over IN_SPREAD, so it reaches 1 at
            // inAge 2.9 s.
            return DeathAuthorityFx.smooth((inAge - 0.7f) / IN_SPREAD);
        }

        float out(long now) {
            // Stays 1 while the rift is open. After endNs it falls to 0 over OUT_S, which is 3 s.
            return endNs < 0 ? 1f : 1f - DeathAuthorityFx.smooth((now - endNs) / 1e9f / OUT_S);
        }

        float shrink(long now) { // size of the hole: 0.3 (closed) to 1.0
            return 0.3f + 0.7f * out(now);
        }

        float strength(long now) {
            // The out * 3 cap keeps full strength until out drops below 1/3, so the hole and the
            // fog only give way in the last part of the fade.
            return in() * Math.min(1f, out(now) * 3f);
        }
    }

    private static final List<Vol> VOLS = new ArrayList<>();

    /** How much the clouds are hidden by the nearest vortex, 0..1. */
    private static volatile float cloudHide;

    /** skyFormat: the Iris sky pipeline is in use (position, uv, color only). */
    private static boolean skyFormat, inside, twoSided; // inside: camera is below and within the funnel
    public static volatile int debugCloudColor, cloudRenderCalls; // diagnostics for the debug output

    private static final float NEAR_IRIS = 420.0F;
    private static final float V0 = 0.001953125F;

    public static float cloudHide() {
        return cloudHide;
    }

    /**
     * Holes in the clouds: x, z, radius in blocks, strength 0..1.
     */
    public static float[][] cloudHoles() {
        // Returns an empty array, never null, so callers can always iterate the result.
        if (VOLS.isEmpty() || !RonovaConfig.SKY_VORTEX.get()) return new float[0][];
        long now = System.nanoTime();
        float[][] out = new float[VOLS.size()][];
        for (int i = 0; i < VOLS.size(); i++) {
            Vol v = VOLS.get(i);
            out[i] = new float[] {
                (float) v.c.x, (float) v.c.z,
                R1 * v.shrink(now), v.strength(now)
            };
        }
        return out;
    }

    public static String debug() {
        StringBuilder c = new StringBuilder();
        for (Vol v : VOLS)
            c.append(String.format(Locale.ROOT, " c=%.0f,%.0f,%.0f", v.c.x, v.c.y, v.c.z));
        return String.format(Locale.ROOT, "vortex: vols %d%s hide %.2f cloudColor %08x cloudRenderCalls %d option %s",
                VOLS.size(),
                c,
                cloudHide,
                debugCloudColor,
                cloudRenderCalls,
                net.minecraft.client.Minecraft.getInstance().options.cloudStatus().get());
    }

    private RiftVortex() {
    }

    /** Drops all vortices at once. */
    public static void clear() {
        VOLS.clear();
        cloudHide = 0;
    }

    /**
     * Matches the vortices to the current rifts: adds one for each new simulated rift and
     * starts the fade-out when a rift closes, ages out or disappears.
     */
    static void sync(List<DeathAuthorityFx.Rift> rifts) {
        long now = System.nanoTime();
        for (DeathAuthorityFx.Rift r : rifts) {
            boolean known = false;
            for (Vol v : VOLS) {
                // Matched by reference. An equal but new Rift object gets its own vortex.
                if (v.rift == r) {
                    known = true;
                    break;
                }
            }
            // Rifts without a simulation never get a vortex.
            if (!known && r.sim != null) {
                Vol v = new Vol();
                v.rift = r;
                v.c = r.c;
                // A rift first seen after IN_S would otherwise pop in half revealed. It runs its
                // own fade-in instead.
                v.late = r.age() > IN_S;
                VOLS.add(v);
            }
        }
        // A vortex is removed only once its fade-out has run longer than OUT_S. A rift that
        // vanished keeps fading at its last centre.
        VOLS.removeIf(vol -> {
            boolean alive = rifts.contains(vol.rift);
            if (alive) {
                vol.c = vol.rift.c;
                // A late vortex starts at 0.7, where in() is still 0, so its reveal starts from
                // nothing when it is first seen.
                vol.inAge = vol.late ? 0.7f + (now - vol.t0) / 1e9f : vol.rift.age();
                // endNs is set only once, and a rift that reopens never clears it. Any rift older
                // than 5.6 s starts fading even if it is not closing.
                if (vol.endNs < 0 && (vol.rift.closing || vol.rift.age() > 5.6f))
                    vol.endNs = now;
            } else if (vol.endNs < 0) vol.endNs = now;
            return vol.endNs >= 0 && (now - vol.endNs) / 1e9f > OUT_S;
        });
    }

    static void submit(LevelRenderHooks.Context ctx, Vec3 cam) {
        if (VOLS.isEmpty() || !RonovaConfig.SKY_VORTEX.get()) {
            cloudHide = 0;
            return;
        }
        long now = System.nanoTime();
        boolean iris = FxTypes.shadersOn();
        List<Vol> vols = new ArrayList<>(VOLS); // snapshot: the geometry callback runs later
        float hide = 0;
        for (Vol v : vols) { // clouds fade when the camera is within ~400-650 blocks horizontally
            double d = Math.hypot(cam.x - v.c.x, cam.z - v.c.z);
            // The argument runs from 0 at 400 blocks to 1 at 650 blocks, so near goes from 1 down
            // to 0 across that band.
            float near = 1f - DeathAuthorityFx.smooth((float) ((d - 400) / 250));
            hide = Math.max(hide, v.strength(now) * near);
        }
        cloudHide = hide;
        RenderType tex = iris ? FxTypes.skyIris(TEX_IRIS) : null;
        boolean irisSky = tex != null;
        RenderType type = irisSky ? tex : (iris ? FxTypes.soft(TEX) : FxTypes.skyDepthNoSort(TEX));
        // skyFormat, twoSided and inside are static fields read inside the geometry callback. The
        // callback sees the values set here, and inside is set per vortex just before its funnel
        // is drawn.
        skyFormat = irisSky;
        // shaders without the sky pipeline: draw both windings
        twoSided = iris && !irisSky;
        ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (Vol vol : vols) {
                // t counts from the start of the reveal. A vortex is skipped until the reveal
                // starts, and again once its fade-out is nearly done.
                float t = vol.inAge - 0.7f;
                float out = vol.out(now);
                if (t <= 0 || out <= 0.002f) continue;
                float real = (now - vol.t0) / 1e9f;
                float shrink = vol.shrink(now);
                float fadeOut = Math.min(1f, out * 3f);
                boolean below = cam.y < vol.c.y + 90;
                // Read by horizonFade for this vortex's rings only.
                inside = below && Math.hypot(cam.x - vol.c.x, cam.z - vol.c.z) < R1 * shrink * 0.95;
                // from below the layer order is reversed
                for (int i = 0; i < LAYERS.length; i++)
                    funnel(
                            pose, buf, cam,
                            vol.c, t,
                            real, shrink, fadeOut, LAYERS[below ? LAYERS.length - 1 - i : i],
                            iris);
            }
        });
    }

    /** Radius and height as a function of the ring fraction. {@code shrink} - closing the hole (0.3 to 1). */
    private static float radius(float f, float shrink) {
        // The 1.45 exponent keeps the eye narrow. At full size, f = 0.5 gives 0.5 + 499.5 * 0.366
        // ≈ 183 blocks.
        return (R0 + (R1 - R0) * (float) Math.pow(f, 1.45)) * shrink;
    }

    private static float height(float f, float shrink) {
        // k goes from 0.58 at shrink 0.3 to 1.0 when fully open.
        float k = 0.4f + 0.6f * shrink; // the funnel also flattens while closing
        // eye down to the ceiling shelf by THROAT, then from DROOP down to the rim
        float toCeil = DeathAuthorityFx.smooth(f / THROAT);
        float toRim = DeathAuthorityFx.smooth((f - DROOP) / (1 - DROOP));
        // At full size the eye sits at 190, the shelf between THROAT and DROOP at 150, and the rim
        // at 45.
        return (EYE_UP - (EYE_UP - CEIL) * toCeil - (CEIL - RIM) * toRim) * k;
    }

    /** Precomputed ring directions, SEG + 1 points so the seam closes. */
    private static final float[] COS = new float[SEG + 1], SIN = new float[SEG + 1];

    static {
        for (int j = 0; j <= SEG; j++) {
            COS[j] = (float) Math.cos(2 * Math.PI * j / SEG);
            SIN[j] = (float) Math.sin(2 * Math.PI * j / SEG);
        }
    }

    /** Two ring buffers, camera-relative {@code (x,y,z)·(SEG+1)} plus a horizon fade per point; neighbouring rings alternate. */
    private static final float[][] RING = new float[2][(SEG + 1) * 3];
    private static final float[][] FADE = new float[2][SEG + 1];

    /** Fills a ring buffer with camera-relative points pulled in towards the camera so they stay in range. */
    private static void ring(int slot, Vec3 c, Vec3 cam, float r, float y, boolean iris, float layerK) {
        float[] p = RING[slot];
        float[] h = FADE[slot];
        for (int j = 0; j <= SEG; j++) {
            double dx = c.x + COS[j] * r - cam.x;
            double dy = c.y + y - cam.y;
            double dz = c.z + SIN[j] * r - cam.z;
            // Keeps the divisions below finite when a point coincides with the camera.
            double d = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
            // With shaders, points beyond NEAR_IRIS * layerK are pulled along their own direction.
            // A point 1000 blocks away lands at 420 blocks and looks the same from the camera.
            float k = iris ? (float) Math.min(1.0, NEAR_IRIS * layerK / d) : FarClamp.k(dx, dy, dz) * layerK;
            p[j * 3] = (float) (dx * k);
            p[j * 3 + 1] = (float) (dy * k);
            p[j * 3 + 2] = (float) (dz * k);
            // dy / d is the sine of the point's elevation seen from the camera.
            h[j] = horizonFade((float) (dy / d));
        }
    }

    /** Inside the funnel, points near or below the horizon fade out. {@code sinElev} - elevation of the point seen from the camera. */
    private static float horizonFade(float sinElev) {
        if (!inside) return 1f;
        // Fully hidden at sinElev 0.05 or below, about 3° above the horizon, and fully shown from
        // 0.15, about 9°.
        return DeathAuthorityFx.smooth((sinElev - 0.05f) / 0.1f);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer buf, float[] p, int j, float u, float v, float a) {
        // The sky pipeline format takes only position, uv and colour, in this order.
        if (skyFormat) {
            buf.addVertex(pose, p[j * 3], p[j * 3 + 1], p[j * 3 + 2]).setUv(u, v)
                    .setColor(1f, 1f, 1f, a);
        } else {
            buf.addVertex(pose, p[j * 3], p[j * 3 + 1], p[j * 3 + 2]).setColor(1f, 1f, 1f, a)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880) // full bright
                    .setNormal(pose, 0, 1, 0);
        }
    }

    /**
     * One funnel layer: RINGS bands of SEG quads from the eye out to the rim, the texture
     * twisted along the radius and spinning over time.
     */
    private static void funnel(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, float t, float real, float shrink,
            float fadeOut, float[] L, boolean iris) {
        float twist = L[0], rep = L[2], alpha = L[3] * fadeOut;
        float lift = L[4], spin = real * L[1];
        // lifted layers are pulled slightly closer for parallax
        float layerK = 1f - lift * 0.0008f;
        // the sky pipeline draws the whole funnel with one alpha
        float flatA = alpha * DeathAuthorityFx.smooth(t / 2.3000002f);
        // Nothing is drawn for a faint layer, since every vertex would carry flatA.
        if (skyFormat && flatA <= 0.004f) return;

        // Only the eye ring is filled up front. Each band computes its outer ring, and that ring
        // becomes the inner ring of the next band.
        ring(0, c, cam, radius(0, shrink), height(0, shrink) + lift, iris, layerK);
        for (int i = 0; i < RINGS; i++) {
            float f0 = i / (float) RINGS, f1 = (i + 1) / (float) RINGS;
            int sa = i & 1, sb = sa ^ 1; // inner ring in sa, outer ring in sb
            // Must run before the continue below, or the next band would read a stale inner ring.
            ring(sb, c, cam, radius(f1, shrink), height(f1, shrink) + lift, iris, layerK);
            float a0 = alpha * vis(f0, t) * edge(f0), a1 = alpha * vis(f1, t) * edge(f1);
            if (!skyFormat && a0 <= 0.004f && a1 <= 0.004f) continue;
            float[] pa = RING[sa], pb = RING[sb], ha = FADE[sa], hb = FADE[sb];
            // The eye gets the full twist and the rim none, which spirals the texture. spin
            // scrolls it over time.
            float u0 = twist * (1 - f0) + spin;
            float u1 = twist * (1 - f1) + spin;
            float v0 = V0 + f0 * V_STRETCH;
            float v1 = V0 + f1 * V_STRETCH;
            for (int j = 0; j < SEG; j++) {
                // rep is how many times the texture wraps around one ring.
                float ua = rep * j / (float) SEG, ub = rep * (j + 1) / (float) SEG;
                float q0 = skyFormat ? flatA : a0 * ha[j];
                float q1 = skyFormat ? flatA : a0 * ha[j + 1];
                float q2 = skyFormat ? flatA : a1 * hb[j + 1];
                float q3 = skyFormat ? flatA : a1 * hb[j];
                if (Math.max(Math.max(q0, q1), Math.max(q2, q3)) <= 0.004f) continue;
                vert(pose, buf, pa, j, ua + u0, v0, q0);
                vert(pose, buf, pa, j + 1, ub + u0, v0, q1);
                vert(pose, buf, pb, j + 1, ub + u1, v1, q2);
                vert(pose, buf, pb, j, ua + u1, v1, q3);
                if (twoSided) { // the same quad with reversed winding
                    vert(pose, buf, pb, j, ua + u1, v1, q3);
                    vert(pose, buf, pb, j + 1, ub + u1, v1, q2);
                    vert(pose, buf, pa, j + 1, ub + u0, v0, q1);
                    vert(pose, buf, pa, j, ua + u0, v0, q0);
                }
            }
        }
    }

    /** Reveal of ring fraction f at time t: the rim appears first, the eye last. */
    private static float vis(float f, float t) {
        // The rim (f = 1) starts revealing at t = 0 and the eye at t = 2.2 s, each over 1.2 s. f =
        // 0.5 starts at 1.1 s.
        return DeathAuthorityFx.smooth((t - (1 - f) * IN_SPREAD) / IN_S);
    }

    /** Fades the outermost rings towards the rim. */
    private static float edge(float f) {
        // f = 0.9 keeps 0.34 of the alpha, and f = 1 keeps none.
        return 1 - (float) Math.pow(f, 4);
    }
}
