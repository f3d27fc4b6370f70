/*
 * Seeds a burst of feathers around the screen centre and draws them as a title-screen effect. play
 * clears the shared list and gives each feather a screen anchor, scale, outward launch velocity,
 * gust, kick and staggered start time. render advances all started feathers in fixed 240 Hz steps,
 * then draws each one three times with different tints. draw gets a bent shape from FeatherFx and
 * blits it as NL matrix-warped slices, reusing the static P and M buffers on every call.
 */
package dev.mian.ronova.client.fx;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

// feathers seeded at the centre, flung outward and fanned, each kicked once, then stepped under a light wind.
final class TitleFeathers {

    private static final net.minecraft.resources.Identifier TEX =
            dev.mian.ronova.Ronova.id("textures/entity/fx/feather.png");
    /**
     * Each feather is cut into NL slices, so P holds NL + 1 rows of points; columns 0 and 2 are
     * the slice edges that draw reads.
     */
    private static final int NL = 8, COUNT = 28;
    private static final class Feather { FeatherSim.Body body; float t0, scale, x0, y0; }

    private static final java.util.List<Feather> LIST = new java.util.ArrayList<>();
    /**
     * simT is the last time render saw, and acc is the elapsed time not yet consumed by fixed
     * steps.
     */
    private static float simT, acc;
    private static final org.joml.Vector3f WIND = new org.joml.Vector3f();
    private static final org.joml.Vector3f[][] P = new org.joml.Vector3f[NL + 1][3];
    static { for (var r : P) for (int j = 0; j < 3; j++) r[j] = new org.joml.Vector3f(); }
    private static final org.joml.Matrix3x2f M = new org.joml.Matrix3x2f();

    private TitleFeathers() {}

    /** Reset + seed a fresh burst. */
    static void play(float from) {
        LIST.clear(); simT = 0f; acc = 0f;
        java.util.Random r = new java.util.Random();
        int variants = FeatherFx.variants();
        for (int i = 0; i < COUNT; i++) {
            Feather f = new Feather();
            f.x0 = 560f + r.nextFloat() * 800f;
            f.y0 = 330f + r.nextFloat() * 370f;
            f.scale = 290f + r.nextFloat() * 230f;
            // The direction points away from the screen centre (960, 540), e.g. x0 = 1360 gives px
            // = 1; py flips screen y and adds an upward bias of 0.35 to 0.75.
            float px = (f.x0 - 960f) / 400f;                // outward off screen centre
            float py = -(f.y0 - 540f) / 400f + 0.35f + r.nextFloat() * 0.4f;
            float pz = (r.nextFloat() * 2f - 1f) * 0.4f;
            float v0 = 2.6f * (0.7f + 0.6f * r.nextFloat());
            // m normalises the direction, so the launch speed is v0 * s, half of v0, before the
            // gust adds more.
            float m = (float) Math.sqrt(px * px + py * py + pz * pz);
            float s = 0.5f;
            f.body = FeatherSim.spawn(r, variants, 0, 0, 0, px / m * v0 * s, py / m * v0 * s, pz / m * v0 * s);
            FeatherSim.gust(f.body, px, py, pz, v0, 0.7f, 0.1f, 1.8f);
            f.body.kick(r, 6f);
            // Multiplying two uniforms bunches the delays near zero, up to at most 1.2 s after
            // from.
            f.t0 = from + r.nextFloat() * r.nextFloat() * 1.2f;
            LIST.add(f);
        }
    }

    /** @param t shared elapsed seconds. */
    static void render(GuiGraphicsExtractor g, float t, float fade) {
        // Clamping dt to 0..0.1 s caps a frame at 24 steps and ignores time running backwards.
        float dt = Math.max(0f, Math.min(0.1f, t - simT)); simT = t;
        acc += dt;
        while (acc >= 1f / 240f) {
            acc -= 1f / 240f;
            for (Feather f : LIST) {
                // Feathers that haven't started stay frozen at their spawn state.
                if (t < f.t0) continue;
                float sd = f.body.seed;
                WIND.set(0.14f * (float) Math.sin(t * 0.8 + sd), 0f, 0.10f * (float) Math.cos(t * 0.6 + sd * 1.7));
                FeatherSim.step(f.body, WIND);
            }
        }
        for (Feather f : LIST) {
            float age = t - f.t0;
            if (age <= 0f) continue;
            // Alpha eases to full 0.25 s after the start; at age 0.125, x = 0.5 gives 0.5.
            float a = smooth(age / 0.25f) * fade;           // soft ease-in
            if (a <= 0.01f) continue;
            float shine = 0.35f + 0.15f * (float) Math.sin(age * 3.1 + f.body.seed);
            draw(g, f, t, 1, 0xE01018, a * 0.55f);          // underglow
            draw(g, f, t, 0, 0xFFFFFF, a);                  // white
            draw(g, f, t, 2, 0xFF2A1A, a * shine);          // dyn reddish accents
        }
    }

    private static void draw(GuiGraphicsExtractor g, Feather f, float t, int layer, int rgb, float alpha) {
        FeatherFx.Frame fr = FeatherFx.frame(f.body, layer);
        FeatherFx.shape(f.body, t, fr, NL, 2, P);
        int[] as = FeatherFx.atlasSize();
        int aw = as[0], ah = as[1];
        int pu0 = Math.round(fr.u0() * aw), pu1 = Math.round(fr.u1() * aw);
        int pvT = Math.round(fr.vTop() * ah), pvB = Math.round(fr.vBot() * ah);
        int a8 = Mth.clamp((int) (alpha * 255f), 0, 255);
        int col = ARGB.color(a8, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        for (int i = 0; i < NL; i++) {
            // Slice i takes the texture rows from pvB toward pvT; a slice rounding to zero height
            // is skipped.
            int py0 = pvB + Math.round((pvT - pvB) * (i + 1) / (float) NL);
            int py1 = pvB + Math.round((pvT - pvB) * i / (float) NL);
            int dph = py1 - py0; if (dph <= 0) continue;
            float lx0 = sx(f, P[i + 1][0]), ly0 = sy(f, P[i + 1][0]);
            float rx0 = sx(f, P[i + 1][2]), ry0 = sy(f, P[i + 1][2]);
            float lx1 = sx(f, P[i][0]), ly1 = sy(f, P[i][0]);
            float rx1 = sx(f, P[i][2]), ry1 = sy(f, P[i][2]);
            float XX = (rx0 - lx0 + (rx1 - lx1)) * 0.5f, XY = (ry0 - ly0 + (ry1 - ly1)) * 0.5f;
            // The averaged height vector is stretched by 6% so neighbouring slices overlap and
            // hide seams.
            float YX = (lx1 - lx0 + (rx1 - rx0)) * 0.5f * 1.06f, YY = (ly1 - ly0 + (ry1 - ry0)) * 0.5f * 1.06f;
            float cx = (lx0 + lx1 + rx0 + rx1) * 0.25f, cy = (ly0 + ly1 + ry0 + ry1) * 0.25f;
            // The origin is moved back by half of both edge vectors, so the quad is centred on the
            // slice centre.
            float ox = cx - (XX + YX) * 0.5f, oy = cy - (XY + YY) * 0.5f;
            int qw = 64, qh = 64;
            // Scales the 64 x 64 blit square onto the slice's parallelogram.
            M.set(XX / qw, XY / qw, YX / qh, YY / qh, ox, oy);
            g.pose().pushMatrix();                          // one matrix-warped blit per slice
            g.pose().mul(M);
            g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, TEX,
                    0, 0, pu0, py0, qw, qh, pu1 - pu0, dph, aw, ah, col);
            g.pose().popMatrix();
        }
    }

    private static float sx(Feather f, org.joml.Vector3f p) { return f.x0 + p.x * f.scale; }
    /**
     * Simulation y points up, while screen y grows downward.
     */
    private static float sy(Feather f, org.joml.Vector3f p) { return f.y0 - p.y * f.scale; }

    private static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }
}
