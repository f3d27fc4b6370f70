package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Flame tongues spiralling around a pair of feet: crimson layered strands and black smoke
 *  ribbons, drawn as camera-facing ribbons along a helix with the flame_tongue texture. */
public final class FlameTongueFx {

    /**
     * Texture shared by every ribbon of every tongue.
     */
    private static final Identifier TEX = Ronova.id("textures/entity/fx/flame_tongue.png");

    private static final Random RND = new Random();

    /**
     * Segments per ribbon: 19 helix samples, so up to 18 double-sided quads (144 vertices) per
     * ribbon call.
     */
    private static final int SEG = 18;

    // Packed full-bright light (0x00F000F0).
    private static final int FULL = 15_728_880;
    // One tongue; its shape is set right after creation.
    private static final class Tongue {
        Vec3 axis;       // helix axis position (world feet)
        long t0;         // start time (System.nanoTime), delay included
        float life;      // lifetime in seconds
        float a0;        // start angle around axis
        float turns;     // full turns over the tongue's life
        float r0, r1;    // radius at start / end
        float y0, y1;    // height above the feet at start / end
        float arc;       // angular lag along the ribbon length
        float width;     // base ribbon width
        float scroll;    // random 0..1, seeds the phase and UV scroll offset
        float rise;      // height drop along the ribbon length
        int sign;        // spiral direction shared per burst
        boolean crimson; // true = layered red strands; false = black smoke
        boolean gather;  // false = outward eruption; true = inward gather

        /**
         * Negative until the start delay has passed; render skips a tongue while this is below
         * zero.
         */
        float age() { return (System.nanoTime() - t0) / 1e9f; }
    }

    /**
     * Live tongues, appended by unwrap and wrap; render drops those whose age exceeds life.
     */
    private static final List<Tongue> LIST = new ArrayList<>();
    /**
     * Camera position for the current frame; vtx subtracts it so vertices are camera-relative.
     */
    private static Vec3 cam = Vec3.ZERO;

    private FlameTongueFx() {}

    public static void register() { LevelRenderHooks.onCollectSubmits(FlameTongueFx::render); }

    public static void clear() { LIST.clear(); }

    // Creates a tongue that starts after delay seconds.
    private static Tongue make(Vec3 feet, float delay, float life, int sign, boolean crimson) {
        Tongue g = new Tongue();
        // t0 lies delay seconds ahead, so a tongue can sit in the list before it shows.
        g.axis = feet; g.t0 = System.nanoTime() + (long) (delay * 1e9); g.life = life;
        g.sign = sign; g.crimson = crimson;
        g.scroll = RND.nextFloat();
        return g;
    }

    /** Outward burst: 14 tongues spiral up and out from the feet, staggered from startS. */
    public static void unwrap(Vec3 feet, float startS) {
        int sign = RND.nextBoolean() ? 1 : -1;
        float base = RND.nextFloat() * 6.283f;
        for (int i = 0; i < 14; i++) {
            // Picks i = 0, 1, 5, 6, 10, 11: six crimson and eight smoke tongues.
            boolean crimson = (i % 5) < 2; // two of every five are crimson
            Tongue g = make(feet, startS + 0.030f * i, 0.9f + 0.3f * RND.nextFloat(), sign, crimson);
            // 2.4 rad is close to the golden angle, which spreads successive tongues evenly around
            // the feet.
            g.a0 = base + i * 2.4f;
            g.turns = 1.2f + 0.4f * RND.nextFloat();
            g.r0 = 0.32f + 0.08f * RND.nextFloat();
            g.r1 = 1.3f + 0.8f * RND.nextFloat();      // reach up to ~2.1 blocks
            g.y0 = 0.10f + 1.5f * RND.nextFloat();
            g.y1 = g.y0 + 1.0f + 0.8f * RND.nextFloat(); // keep climbing ~1-1.8 blocks as they flare
            g.arc = 0.9f + 0.4f * RND.nextFloat();
            g.rise = 1.0f + 0.4f * RND.nextFloat();
            g.width = crimson ? 0.62f + 0.22f * RND.nextFloat() : 0.78f + 0.30f * RND.nextFloat();
            LIST.add(g);
        }
    }

    /** Inward gather, the reverse of unwrap: 14 tongues spiral in from wide radii to a narrow
     *  neck at the feet, staggered from startS and all ending at endS. */
    public static void wrap(Vec3 feet, float startS, float endS) {
        int sign = RND.nextBoolean() ? 1 : -1;
        float base = RND.nextFloat() * 6.283f;
        for (int i = 0; i < 14; i++) {
            boolean crimson = (i % 5) < 2;
            float delay = startS + 0.025f * i;
            // Life is endS minus this tongue's delay, so every tongue finishes at endS. If endS is
            // not past startS + 0.325, the last tongues get no positive life and are dropped
            // before they are drawn.
            Tongue g = make(feet, delay, endS - delay, sign, crimson); // ends at endS
            g.gather = true;
            g.a0 = base + i * 2.4f;
            g.turns = 1.4f + 0.4f * RND.nextFloat();
            g.r0 = 1.4f + 0.6f * RND.nextFloat();      // start wide...
            g.r1 = 0.30f;                              // ...pulled in to a narrow neck
            g.y1 = 0.15f + 1.5f * RND.nextFloat();     // end height
            // The offset spans -0.48 to +1.12 blocks, so most tongues start above their end
            // height.
            g.y0 = g.y1 + (RND.nextFloat() - 0.3f) * 1.6f; // start height, above or below the end
            g.arc = 0.8f + 0.3f * RND.nextFloat();
            g.rise = 0.8f + 0.4f * RND.nextFloat();
            g.width = crimson ? 0.62f + 0.22f * RND.nextFloat() : 0.78f + 0.30f * RND.nextFloat();
            LIST.add(g);
        }
    }

    // -------------------------------------------------------- render

    private static float smooth(float x) { x = Math.max(0, Math.min(1, x)); return x*x*(3-2*x); }

    // helix point at u (life) / s (0 root-side -> 1 head), base phase aOff.
    private static Vec3 point(Tongue g, float u, float s, float aOff) {
        // The head side trails the root in time. At u = 0.1 the head (s = 1) sits at uu = 0, still
        // in the start pose. The clamp stops the easing from running before the start.
        float uu = Math.max(0, u - 0.18f * s);
        // Gather uses smoothstep. Eruption uses ease-out, which is fast at first: uu = 0.5 gives
        // 0.75.
        float e = g.gather ? smooth(uu) : 1 - (1 - uu) * (1 - uu);
        float rad = g.r0 + (g.r1 - g.r0) * e;
        // Height drops by rise along the ribbon, so the head hangs below the root.
        float y = g.y0 + (g.y1 - g.y0) * e - g.rise * s;
        // sign flips the spin for the whole burst; arc bends the ribbon back against the spin.
        double an = g.a0 + g.sign * (g.turns * 6.283f * e - g.arc * s + aOff);
        return g.axis.add(Math.cos(an) * rad, y, Math.sin(an) * rad);
    }

    // palette: tip and tail colours per strand.
    private static final float[] BLACK = {0.03f, 0.010f, 0.020f}; // near-black
    private static final float[] RED_TIP = {0.95f, 0.08f, 0.20f};
    private static final float[] RED_TAIL = {0.38f, 0.01f, 0.07f};
    private static final float[] CORE_TIP = {1.0f, 0.62f, 0.70f};
    private static final float[] CORE_TAIL = {0.82f, 0.06f, 0.18f};
    private static final float[] SMOKE_TIP = {0.07f, 0.010f, 0.020f}; // black smoke tendrils
    private static final float[] SMOKE_TAIL = {0.02f, 0.010f, 0.020f};

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || LIST.isEmpty()) return;
        // Tongues still waiting on their delay have negative age and stay in the list.
        LIST.removeIf(g -> g.age() > g.life);
        if (LIST.isEmpty()) return;
        cam = ctx.levelState().cameraRenderState.pos;
        // Copy so the geometry callback sees a fixed list even if unwrap, wrap or clear change
        // LIST before it runs.
        List<Tongue> snap = new ArrayList<>(LIST);
        // Wrapped to keep sine arguments small; the animation jumps once every 10000 s.
        float time = (float) ((System.nanoTime() / 1e9) % 10000.0);

        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(),
                FxTypes.softNoDepth(TEX), (pose, buf) -> {
            for (Tongue g : snap) {
                float t = g.age();
                if (t < 0) continue;
                // u is the life fraction, clamped to 1. The eruption fade-in below runs on raw
                // seconds (0.08 s), while gather's runs on u.
                float u = Math.min(1f, t / g.life);
                // fade: quick fade-in, fading out over the second half of life;
                // gather fades in over the first quarter and out at the very end.
                float a = g.gather ? smooth(u / 0.25f) * (1 - smooth((u - 0.82f) / 0.18f))
                        : smooth(t / 0.08f) * (1 - smooth((u - 0.45f) / 0.55f));
                if (a < 0.01f) continue;
                // scroll is 0..1, so the phase spans 0..40 rad and tongues wiggle out of step.
                float ph = g.scroll * 40f; // per-tongue phase
                float scroll = g.scroll + time * 3.2f;         // UV scroll along the length
                if (g.crimson) {
                    // dark halo, red body, bright core and two offset red lobes, each with its
                    // own phase and scroll rate.
                    ribbon(pose, buf, g, u, time, g.width * 1.3f, scroll,        0f,   0f,    1.0f, ph,             BLACK,    BLACK,     a * 0.45f);
                    ribbon(pose, buf, g, u, time, g.width,        scroll,        0f,   0f,    1.0f, ph,             RED_TIP,  RED_TAIL,  a * 0.95f);
                    ribbon(pose, buf, g, u, time, g.width * 0.40f, scroll * 1.3f,   0f,   0f,    0.80f, ph + 1.7f,     CORE_TIP, CORE_TAIL, a * 0.85f);
                    ribbon(pose, buf, g, u, time, g.width * 0.55f, scroll * 1.7f,   0.25f, 0.22f, 0.45f, ph + 3.1f,    RED_TIP,  RED_TAIL,  a * 0.80f);
                    ribbon(pose, buf, g, u, time, g.width * 0.45f, scroll * 2.1f,   0.40f, -0.20f, 0.38f, ph + 5.3f,   RED_TIP,  RED_TAIL,  a * 0.70f);
                } else {
                    ribbon(pose, buf, g, u, time, g.width, scroll,        0f,   0f,    1.0f, ph,         SMOKE_TIP, SMOKE_TAIL, a * 0.88f);
                    ribbon(pose, buf, g, u, time, g.width * 0.6f, scroll * 1.6f, 0.28f, 0.24f, 0.45f, ph + 2.3f, SMOKE_TIP, SMOKE_TAIL, a * 0.70f);
                }
            }
        });
    }

    private static float[] lerp(float[] x, float[] y, float k) {
        return new float[]{x[0] + (y[0] - x[0]) * k, x[1] + (y[1] - x[1]) * k, x[2] + (y[2] - x[2]) * k};
    }

    // One camera-facing ribbon along the helix. sFrom/aOff/len place it on the helix,
    // ph shifts its wiggle, colours run from tipC (root) to tailC (head).
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Tongue g, float u, float time,
                               float maxW, float scroll, float sFrom, float aOff, float len, float ph,
                               float[] tipC, float[] tailC, float the) {
        // root lick: ribbons starting at the root slide back and forth along the helix.
        float lick = 0.10f * (0.5f + 0.5f * (float) Math.sin(time * 9.5f + ph))
                + 0.05f * (float) Math.sin(time * 23.0f + ph * 1.3f);
        Vec3 prevL = null, prevR = null; float prevV = scroll, prevA = 0; float[] prevC = tipC;
        Vec3 prev = null;
        for (int i = 0; i <= SEG; i++) {
            float s = i / (float) SEG;
            // Only root-anchored ribbons lick. lick spans -0.05 to 0.15, so the root can slide
            // slightly past s = 0.
            float sl = sFrom + s * len - (sFrom == 0f ? lick : 0f);
            // The angular offset shrinks to zero at the head, so offset lobes rejoin the main
            // strand there.
            Vec3 p = point(g, u, sl, aOff * (1 - s));
            // The first sample only seeds prev; quads start from the second.
            if (prev == null) { prev = p; continue; }
            Vec3 tan = p.subtract(prev);
            Vec3 toCam = cam.subtract(p);
            Vec3 side = tan.cross(toCam);
            // Skip a sample whose tangent points at the camera: the cross product vanishes and no
            // side direction exists. The last edge is kept, so the next quad bridges the gap.
            if (side.lengthSqr() < 1.0e-8) { prev = p; continue; }
            Vec3 sideN = side.normalize();
            // side-to-side travelling wave, zero at the root and growing toward the head.
            float wav = (float) (Math.sin(s * 8.0f - time * 13f + ph) * 0.070
                    + Math.sin(s * 15.0f - time * 21f + ph * 0.7) * 0.030) * (float) Math.sqrt(s);
            // Sway grows with width: amplitude is scaled by 0.6 + maxW.
            Vec3 pc = p.add(sideN.scale(wav * (0.6 + maxW)));
            // The envelope is zero at both ends and peaks near s = 0.3: 1 × 0.7^0.9 × 1.3 ≈ 0.94.
            float env = (float) (Math.pow(Math.min(1, s / 0.30f), 0.6) * Math.pow(1 - s, 0.9)) * 1.3f;
            // Ranges from 0.44 to 1.12 times the envelope width.
            float flick = 0.78f + 0.22f * (float) Math.sin(s * 11f - time * 17f + ph)
                    + 0.12f * (float) Math.sin(s * 5f + time * 7f + ph);
            float w = maxW * env * flick;
            Vec3 half = sideN.scale(w / 2f);
            // Alpha halves toward the head.
            float va = the * (1 - s * 0.5f);
            float[] col = lerp(tipC, tailC, (float) Math.pow(s, 0.8));
            Vec3 l = pc.add(half), rr = pc.subtract(half);
            float vv = scroll + s * 1.4f * len;        // texture scrolls 1.4 per unit length
            // The first quad starts from a single point, so the root end tapers to a tip in tipC.
            if (prevL == null) { prevL = prev; prevR = prev; prevA = va; prevC = tipC; }
            quad(pose, buf, prevL, prevR, rr, l, prevV, vv, prevC, col, prevA, va);
            prevL = l; prevR = rr; prevV = vv; prevA = va; prevC = col; prev = p;
        }
    }
    /**
     * Emits each quad in both windings so ribbons show from either side whatever the culling
     * state.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf,
                             Vec3 l0, Vec3 r0, Vec3 r1, Vec3 l1, float v0, float v1,
                             float[] c0, float[] c1, float a0, float a1) {
        vtx(pose, buf, l0, v0, 0, c0[0], c0[1], c0[2], a0);
        vtx(pose, buf, r0, v0, 1, c0[0], c0[1], c0[2], a0);
        vtx(pose, buf, r1, v1, 1, c1[0], c1[1], c1[2], a1);
        vtx(pose, buf, l1, v1, 0, c1[0], c1[1], c1[2], a1);
        vtx(pose, buf, l1, v1, 0, c1[0], c1[1], c1[2], a1);
        vtx(pose, buf, r1, v1, 1, c1[0], c1[1], c1[2], a1);
        vtx(pose, buf, r0, v0, 1, c0[0], c0[1], c0[2], a0);
        vtx(pose, buf, l0, v0, 0, c0[0], c0[1], c0[2], a0);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
                            float r, float g, float b, float a) {
        // Camera-relative coordinates keep float values small; the fresh PoseStack adds no
        // transform of its own.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
