package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.ReplayCompat;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Phrases that appear in the dark ahead of the player: each one types
 * itself in letter by letter from the translation file, holds a while,
 * then crumbles — its letters jitter, spin, shrink and fade apart.
 * They stand in world space and fade out when seen edge-on or from afar.
 */
public final class AfterlifePhrasesFx {
    private AfterlifePhrasesFx() {}

    // Phrase keys ronova.afterlife.phrase.0 .. PHRASES-1.
    private static final int PHRASES = 12;
    private static final float CPS = 17f;            // letters revealed per second
    private static final float LETTER_IN = 0.32f;    // per-letter settle-in duration
    private static final float HOLD = 3.2f;          // word alight before it breaks
    private static final float CRUMBLE = 0.75f;      // the break-apart duration
    private static final Random RND = new Random();

    /** One phrase standing in space. */
    private static final class Phrase {
        Vec3 at;
        Vec3 right;    // line axis (yaw-only, so it reads from the side)
        Vec3 normal;   // face normal, turned back toward the viewer
        String text;
        float t0;      // age origin (s)
        long seed;     // per-phrase break fingerprint

        float typed() { return text.length() / CPS; }                   // type end
        /**
         * The break comes later for longer text, 20 ms per letter. With 17 letters: typed = 1.0 s
         * and end = 1.0 + 3.2 + 0.34 = 4.54 s.
         */
        float end() { return typed() + HOLD + text.length() * 0.020f; } // break start
    }

    private static final List<Phrase> LIVE = new ArrayList<>();

    private static int next = -1;
    private static float nextAt = -1f;
    private static float guideSince = -1f;
    private static boolean stage;       // dev flag "phrases" — test here
    private static Vec3 stageAt;        // free-standing test stage (no guide needed)

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifePhrasesFx::frame);
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_phrases"), AfterlifePhrasesFx::hud);
        Services.Client.HOOKS.onClientTick(AfterlifePhrasesFx::tick);
    }

    private static final long T_START = System.nanoTime();

    private static float now() { return (System.nanoTime() - T_START) / 1e9f; }

    private static void tick(Minecraft mc) {
        final float t = now();
        // Keep a phrase for CRUMBLE plus a 0.2 s margin past its break start, so removal never
        // cuts a letter short.
        LIVE.removeIf(p -> t - p.t0 > p.end() + CRUMBLE + 0.2f);

        Vec3 guide = AfterlifeGuideFx.leading();
        // The free-standing "phrases" test stage: no guide needed to preview
        // the text — anchored a few blocks ahead, a little below eye height,
        // so the player can walk around it.
        // Polled every 10 ticks rather than every tick.
        if (mc.level != null && mc.level.getGameTime() % 10L == 0L) {
            // Read only every 10 game ticks, so toggling the flag takes up to half a second to
            // show.
            stage = DevHooks.get().flag("phrases");
        }
        if (guide == null && stage && ReplayCompat.self(mc) != null) {
            if (stageAt == null) {
                Vec3 l = ReplayCompat.self(mc).getLookAngle();
                stageAt = ReplayCompat.self(mc).getEyePosition()
                        .add(new Vec3(l.x, 0, l.z).normalize().scale(6.0)).add(0, -0.6, 0);
            }
            guide = stageAt;
        } else if (!stage) {
            stageAt = null;
        }
        if (guide == null || ReplayCompat.self(mc) == null) {
            // The next time a guide appears, the 3.5 s grace starts again.
            guideSince = -1f; // re-arm so a first-ever phrase can't pop instantly
            return;
        }
        if (guideSince < 0) {
            guideSince = t;
            nextAt = t + 3.5f;                       // grace: let it actually form first
            // nextInt(6) * 2 gives an even key from 0 to 10. Even keys open a pair and the odd key
            // after them closes it.
            if (next < 0) next = RND.nextInt(6) * 2; // start on the first line of a random pair
        }
        if (t < nextAt) return;
        // Hold the queue while one is still alive.
        if (!LIVE.isEmpty() && t - LIVE.get(LIVE.size() - 1).t0 < LIVE.get(LIVE.size() - 1).end()) return;

        Phrase p = new Phrase();
        p.text = Component.translatable("ronova.afterlife.phrase." + next).getString();

        Vec3 eye = ReplayCompat.self(mc).getEyePosition();
        // Dev-show always anchors on the staging point ahead, so it lands
        // exactly where you look even when the live guide is far behind.
        Vec3[] ahead = stage ? null : AfterlifeGuideFx.ahead(7f + RND.nextFloat() * 5f, eye);
        Vec3 base, fwd;
        if (ahead != null) {
            base = ahead[0];
            fwd = ahead[1];
        } else {
            Vec3 to = guide.subtract(eye);
            fwd = new Vec3(to.x, 0, to.z);
            // Falls back to +Z when the guide is straight above or below the eye, because
            // normalising a zero vector is undefined.
            fwd = fwd.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fwd.normalize();
            base = guide;
        }
        // fwd turned 90° in the horizontal plane.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Offset 1.5-3.5m to either side of the anchor; face turned up to ±50°.
        float sd = (RND.nextBoolean() ? 1f : -1f) * (1.5f + RND.nextFloat() * 2f);
        p.at = base.add(side.scale(sd)).add(0, 0.6 + RND.nextFloat() * 2.0, 0);
        float rot = (RND.nextFloat() * 2f - 1f) * 50f * Mth.DEG_TO_RAD;
        float cs = Mth.cos(rot), sn = Mth.sin(rot);
        Vec3 nrm = fwd.scale(-1);
        // Turns the face normal about the vertical axis by rot.
        nrm = new Vec3(nrm.x * cs - nrm.z * sn, 0, nrm.x * sn + nrm.z * cs);
        p.normal = nrm;
        p.right = new Vec3(-p.normal.z, 0, p.normal.x).scale(-1);
        p.t0 = t;
        p.seed = RND.nextLong();
        LIVE.add(p);

        // Phrases come in pairs: the second line of a pair follows shortly
        // after the first, then an irregular pause before the next pair.
        boolean wasFirstPair = next % 2 == 0;
        next = (next + 1) % PHRASES;
        nextAt = t + p.end() + (wasFirstPair ? 0.6f : AfterlifeMistFx.iv(6f + RND.nextFloat() * 4f, 2f));
    }

    /** 0..1 per (phrase, letter, lane) — fixed for the whole crumble so a
     * letter flies the same direction instead of re-rolling every frame. */
    private static float hash(long seed, int i, int k) {
        long h = seed ^ (i * 0x9E3779B97F4A7C15L) ^ (k * 0xC2B2AE3D27D4EB4FL);
        h ^= (h >>> 31);
        h *= 0x94D049BB133111EBL;
        h ^= (h >>> 29);
        // The top 24 bits fit a float mantissa exactly, so dividing by 2^24 gives a value in [0,
        // 1) that never rounds up to 1.
        return (h >>> 40) / (float) (1 << 24);
    }

    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    private static final Identifier GLOW =
            Ronova.id("textures/gui/death/glow.png");

    // Camera position and view-projection, captured each frame so the HUD
    // layer can project phrase points onto the screen.
    private static Vec3 camPos;
    private static final double PX = 0.045; // world size of one glyph-local px

    private static void frame(LevelRenderHooks.Context ctx) {
        CameraRenderState cs = ctx.levelState().cameraRenderState;
        camPos = cs.pos;
        VIEW_PROJ.set(cs.projectionMatrix).mul(cs.viewRotationMatrix);
    }

    /** World point → {screen x, y, w}, or null when behind the camera. */
    private static float[] project(Vec3 p, int w, int h) {
        if (camPos == null) return null;
        // The view matrix is rotation only, so points are made camera-relative before projecting.
        Vector4f v = new Vector4f(
                (float) (p.x - camPos.x), (float) (p.y - camPos.y), (float) (p.z - camPos.z), 1f);
        VIEW_PROJ.transform(v);
        // A small or negative w means the point is behind the camera or almost on its plane.
        // Dividing by it would blow the result up or mirror it.
        if (v.w < 0.1f) return null;
        return new float[]{
                (v.x / v.w * 0.5f + 0.5f) * w,
                (0.5f - v.y / v.w * 0.5f) * h,
                v.w};
    }

    public static void hud(GuiGraphicsExtractor g, DeltaTracker tick) {
        Minecraft mc = Minecraft.getInstance();
        if (LIVE.isEmpty() || !AfterlifeSkyFx.in(mc) || camPos == null) return;
        Font font = mc.font;
        int gw = g.guiWidth(), gh = g.guiHeight();
        float t = now();

        for (Phrase p : LIVE) {
            // Fade by how squarely the phrase faces the camera, and by distance.
            Vec3 toCam = camPos.subtract(p.at);
            double d = toCam.length();
            // The cosine between the face normal and the camera, tripled. Full opacity holds up to
            // about 70° off-axis and fades to zero edge-on and from behind.
            float facing = (float) Mth.clamp(toCam.dot(p.normal)
                    / Math.max(d, 0.001) * 3.0, 0.0, 1.0);
            // Fully visible within 40 blocks, gone beyond 48.
            float near = (float) Mth.clamp((48.0 - d) / 8.0, 0.0, 1.0);
            if (facing * near < 0.02f) continue;

            float age = t - p.t0;
            int len = p.text.length();
            // Pen advances of every prefix, in glyph-local px, centered
            // on the anchor: slot i spans [x[i] - half, x[i+1] - half].
            float[] x = new float[len + 1];
            for (int i = 0; i < len; i++)
                x[i + 1] = x[i] + font.width(String.valueOf(p.text.charAt(i)));
            float half = x[len] / 2f;
            float ageOut = age - p.end();

            // ── GLOW (under everything): blooms as the type arrives, dies
            // as the word breaks.
            float typed = Mth.clamp(age * CPS / Math.max(1, len), 0f, 1f);
            float blow = Mth.clamp(age / 0.5f, 0f, 1f)
                    * (ageOut > 0f ? Mth.clamp(1f - ageOut / 0.5f, 0f, 1f) : 1f)
                    * facing * near;
            if (blow > 0.02f
                    && affine(g, p, -half + x[len] * typed / 2f, 0f, gw, gh)) {
                // At least 8 px wide so the glow shows before the first letter.
                float px = Math.max(8f, x[len] * typed * 1.25f);
                // The 256-px texture becomes px wide and 14 px tall (256 × 0.0546875 = 14).
                g.pose().scale(px / 256f, 0.0546875f);
                g.blit(RenderPipelines.GUI_TEXTURED, GLOW,
                        -128, -128, 0f, 0f, 256, 256, 256, 256,
                        ARGB.color((int) (blow * 70f), 255, 230, 225));
                g.pose().popMatrix();
            }

            for (int i = 0; i < len; i++) {
                char c = p.text.charAt(i);
                if (c == ' ') continue; // spaces carry the tracking via x[]
                float li = age - i / CPS; // this letter's own life
                // Later letters start later, so once one hasn't started, none after it has.
                if (li <= 0f) break;

                // Settle in from above with a small bump and a
                // micro-scale up.
                float e = Mth.clamp(li / LETTER_IN, 0f, 1f);
                // Cubic ease-out, e.g. e = 0.5 gives ip = 0.875.
                float ip = 1f - (1f - e) * (1f - e) * (1f - e);
                float dx = (1f - ip) * 3.5f;
                float dy = -(1f - ip) * 11f + (float) Math.sin(e * Math.PI) * 0.6f;
                float a = Math.min(1f, e * 1.6f) * facing * near;
                float rot = (1f - ip) * -18f;
                float s = 0.7f + 0.3f * ip;
                float sx = 1f;           // horizontal squash
                dy += Mth.sin(age * 1.7f + i * 0.45f) * 0.45f; // breathing

                // Stage 2 — the crumble: a staggered fall, a nervous jitter,
                // then a drift apart (scale-down, spin, fade).
                float c2 = 0f; // crumb amount, cached for the trail below
                if (ageOut > 0f) {
                    // Each letter waits up to 0.35 s (its own hash) and then falls for 0.4 s, so
                    // the last letter is gone at most 0.75 s after the break, which matches
                    // CRUMBLE.
                    c2 = Mth.clamp((ageOut - hash(p.seed, i, 1) * 0.35f) / 0.4f, 0f, 1f);
                    if (c2 >= 1f) continue; // gone to dust
                    float jit = c2 * 2.2f;
                    dx += (hash(p.seed, i, 2) - 0.5f) * 4.0f * c2
                            + Mth.sin(age * 47f + i) * jit * 0.4f;
                    dy += (hash(p.seed, i, 3) - 0.6f) * 5.0f * c2
                            + Mth.cos(age * 53f + i) * jit * 0.4f;
                    rot += (hash(p.seed, i, 4) - 0.5f) * 70f * c2;
                    s *= 1f - 0.35f * c2;
                    sx = 1f - 0.5f * c2; // the stroke squeezes thin
                    // Once past 5 % crumble, alpha also flickers between 0.3 and 1.0 of its value.
                    a *= (1f - c2) * (c2 > 0.05f
                            ? 0.65f + 0.35f * Mth.sin(age * 60f + i * 7) : 1f);
                }
                if (a < 0.02f) continue;

                float cw = x[i + 1] - x[i];
                // Every pose pushed by affine must be popped at the end of this iteration, so no
                // continue may come after this call.
                if (!affine(g, p, x[i] - half + dx + cw / 2f, dy, gw, gh)) continue;

                String ch = String.valueOf(c);
                g.pose().rotate(rot * Mth.DEG_TO_RAD);
                g.pose().scale(s * sx, s);
                g.text(font, ch, (int) (-cw / 2f), -4,
                        ARGB.color((int) (a * 255f), 250, 244, 240), true);
                // INK SMEAR: a faint carbon-copy trailing the crumble.
                if (c2 > 0f && hash(p.seed, i, 5) > 0.45f) {
                    g.pose().translate((hash(p.seed, i, 6) - 0.5f) * 6f * c2, -3f * c2);
                    g.pose().rotate((hash(p.seed, i, 7) - 0.5f) * 50f * c2 * Mth.DEG_TO_RAD);
                    g.text(font, ch, (int) (-cw / 2f), -4,
                            ARGB.color((int) (a * 120f), 250, 244, 240), false);
                }
                g.pose().popMatrix();
            }
        }
    }

    /** Pushes a pose that maps glyph-local px at (lx, ly) on the phrase onto
     * the screen; false (nothing pushed) when it can't be projected or is too near. */
    private static boolean affine(GuiGraphicsExtractor g, Phrase p, float lx, float ly,
                                  int gw, int gh) {
        // Local y grows downward like GUI y, so it is negated to move down in world space.
        Vec3 o = p.at.add(p.right.scale(lx * PX)).add(0, -ly * PX, 0);
        float[] sO = project(o, gw, gh);
        float[] sR = project(o.add(p.right.scale(PX)), gw, gh);
        float[] sU = project(o.add(0, -PX, 0), gw, gh); // screen-down axis
        // Points closer than 0.4 in clip w are dropped so glyphs don't balloon across the screen.
        if (sO == null || sR == null || sU == null || sO[2] < 0.4f) return false;
        g.pose().pushMatrix();
        // The projection is linearised around o using one-PX steps along the phrase's right and
        // down axes. This holds for a single glyph but would skew over long spans.
        g.pose().mul(new Matrix3x2f(
                sR[0] - sO[0], sR[1] - sO[1],   // where local (1,0) lands
                sU[0] - sO[0], sU[1] - sO[1],   // where local (0,1) lands
                sO[0], sO[1]));                 // where local (0,0) lands
        return true;
    }
}
