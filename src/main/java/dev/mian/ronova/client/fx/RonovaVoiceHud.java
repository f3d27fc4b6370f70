/*
 * Keeps one voice line on screen at a time. The marked component's text, start time, seed and
 * lifetime are stored in static fields by intercept. The HUD layer added in register reads them
 * every frame. render turns the elapsed time into a fade-in/fade-out factor and draws, in order,
 * the glow backdrop, the underline, the eye, the embers, the feathers and the letters. A later
 * intercept overwrites the current line. Once the lifetime passes, render sets t0 back to -1 and
 * stops drawing. Particle positions come from hash, so they stay stable for a given seed.
 */
package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Ronova's voice lines. A chat component whose insertion is {@code ronova:voice} is taken out of
 * chat by {@link #intercept} and shown on the HUD instead: a glowing text line with an eye above
 * it, rising embers and drifting feathers.
 */
public final class RonovaVoiceHud {
    public static final String MARK = "ronova:voice"; // insertion marking a voice line

    private static final Identifier GLOW = Ronova.id("textures/gui/death/glow.png");
    private static final Identifier FRAMES = Ronova.id("textures/gui/death/ae_frames.png");
    private static final Identifier FEATHER = Ronova.id("textures/entity/fx/feather.png");
    private static final Identifier DOT = Ronova.id("textures/gui/title/title_dot.png");

    /**
     * -1 means no line is showing; render does nothing until intercept sets it and clears it again
     * when the line expires.
     */
    private static long t0 = -1;
    private static String text = "";
    private static float life;
    private static int seed;

    private RonovaVoiceHud() {
    }

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("ronova_voice"), RonovaVoiceHud::render);
    }

    /** Starts showing a marked line and plays its sounds; returns true when the component was consumed. */
    public static boolean intercept(Component c) {
        if (c == null || !MARK.equals(c.getStyle().getInsertion())) return false;
        text = c.getString();
        t0 = System.nanoTime();
        // The low 31 bits of the start time seed the particle layout and the eye's gaze, so each
        // line looks different.
        seed = (int) (t0 & 0x7fffffff);
        // Lifetime grows 0.07 s per character: 10 characters give 2.6 + 0.7 = 3.3 s. Eight or
        // fewer characters hit the 3.2 s floor, and 92 or more hit the 9 s cap.
        life = Mth.clamp(2.6f + text.length() * 0.07f, 3.2f, 9f);
        Minecraft mc = Minecraft.getInstance();
        // Sounds play only with a player and level present; the line is still stored either way.
        if (mc.player != null && mc.level != null) {
            double x = mc.player.getX(), y = mc.player.getEyeY(), z = mc.player.getZ();
            mc.level.playLocalSound(x, y, z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2f, 0.6f, false);
            mc.level.playLocalSound(x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.6f, 0.55f, false);
        }
        return true;
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (t0 < 0) return;
        float t = (System.nanoTime() - t0) / 1e9f;
        // A missing level also ends the line, so it does not reappear when the next world loads.
        if (t > life || Minecraft.getInstance().level == null) {
            t0 = -1;
            return;
        }
        Font font = Minecraft.getInstance().font;
        float in = smooth(t / 0.4f);
        // The fade-out covers the last 0.9 s: with life 3.3 it starts at 2.4 s and reaches zero at
        // 3.3 s.
        float out = 1f - smooth((t - (life - 0.9f)) / 0.9f);
        float a = in * out;
        int w = g.guiWidth(), h = g.guiHeight();
        float cy = h * 0.32f; // y: center of the line
        float sc = 1.6f; // text scale

        int tw = font.width(text);
        float bw = tw * sc + 160, bh = 40; // backdrop size around the text

        // backdrop: red glow, then a dark core behind the text
        tex(g, GLOW, 0, 0, 256, 256, 256, 256, w / 2f, cy, bw * 1.4f, bh * 2.8f, 0, ARGB.color((int) (150 * a), 190, 10, 30));
        tex(g, GLOW, 0, 0, 256, 256, 256, 256, w / 2f, cy, bw * 0.9f, bh * 1.3f, 0, ARGB.color((int) (210 * a), 10, 0, 4));

        // underline: a thin crimson line growing from the center, with a dot at each end
        float line = smooth((t - 0.15f) / 0.8f) * out;
        if (line > 0.01f) {
            float lw = (tw * sc / 2 + 40) * line;
            // With sc = 1.6 the underline sits 14 + 6 = 20 pixels below the text center.
            tex(g, GLOW, 0, 120, 256, 16, 256, 256, w / 2f, cy + 14 * sc / 1.6f + 6, lw * 2, 3, 0,
                ARGB.color((int) (230 * a), 255, 70, 80));
            tex(g, DOT, 0, 0, 16, 16, 16, 16, w / 2f - lw, cy + 14 * sc / 1.6f + 6, 7, 7, 0, ARGB.color((int) (230 * a), 255, 140, 140));
            tex(g, DOT, 0, 0, 16, 16, 16, 16, w / 2f + lw, cy + 14 * sc / 1.6f + 6, 7, 7, 0, ARGB.color((int) (230 * a), 255, 140, 140));
        }

        // eye above the text: opens, looks around, closes after at most 2.4 s
        float eo = smooth((t - 0.1f) / 0.35f) * (1f - smooth((t - Math.min(2.4f, life - 1.2f)) / 0.4f));
        // The eye starts closing at min(2.4, life - 1.2), so a 3.2 s line closes it from 2.0 s.
        if (eo > 0.02f) {
            float ew = 46, eh = ew * 0.5f; // 512x256 sheet cell
            float[] gz = RonovaTitle.gaze(t * 2.2f, seed);
            // The sheet is 7 columns by 3 rows (3584/512, 768/256); a centered gaze of 0,0 picks
            // column 3, row 1.
            int fx = Mth.clamp(Math.round((gz[0] * 1.05f + 1) * 3), 0, 6);
            int fy = Mth.clamp(Math.round(-gz[1] * 1.2f + 1), 0, 2);
            float ey = cy - 26;
            tex(g, GLOW, 0, 0, 256, 256, 256, 256, w / 2f, ey, ew * 1.8f, eh * 2.0f, 0, ARGB.color((int) (170 * a * eo), 230, 20, 50));
            g.pose().pushMatrix();
            g.pose().translate(w / 2f, ey);
            // Multiplying the vertical scale by eo squashes the eye shut instead of only fading
            // it.
            g.pose().scale(ew / 512f, eh / 256f * eo);
            g.blit(RenderPipelines.GUI_TEXTURED, FRAMES, -256, -128, fx * 512, fy * 256, 512, 256, 3584, 768,
                ARGB.color((int) (255 * a), 255, 255, 255));
            g.pose().popMatrix();
        }

        // rising embers
        for (int k = 0; k < 34; k++) {
            float h0 = hash(k, 1), h1 = hash(k, 2), h2 = hash(k, 3);
            float lf = 1.4f + h1 * 1.6f;
            // Each ember repeats over its own period lf (1.4 to 3.0 s), offset by h2 so the embers
            // do not move in step; ph runs through [0, 1).
            float ph = ((t + h2 * lf) % lf) / lf;
            float x = w / 2f + (h0 - 0.5f) * bw * 1.05f + 8 * Mth.sin(t * (1 + h1) + k);
            float y = cy + bh * 0.6f - ph * bh * 2.6f;
            // sin(ph·π) is zero at both ends of the cycle, so embers appear and vanish without
            // popping.
            float al = Mth.sin(ph * 3.1415927f) * (0.6f + 0.4f * Mth.sin(t * 9 + k)) * a;
            float sz = 1.6f + h1 * 3.0f;
            tex(g, DOT, 0, 0, 16, 16, 16, 16, x, y, sz, sz, 0, ARGB.color((int) (230 * al), 255, 60 + (int) (110 * h2), 50));
        }

        // feathers drifting down at both sides (red frame untinted, the other tinted dark)
        for (int k = 0; k < 10; k++) {
            float h0 = hash(k, 11), h1 = hash(k, 12), h2 = hash(k, 13);
            float lf = 2.6f + h1 * 2.0f;
            float ph = ((t + h2 * lf) % lf) / lf;
            float side = h0 < 0.5f ? -1 : 1;
            float x = w / 2f + side * (tw * sc / 2 + 30 + 60 * hash(k, 14)) + 18 * Mth.sin(t * 1.6f + k * 2);
            float y = cy - bh * 1.2f + ph * bh * 3.2f;
            float rot = side * (0.6f + 0.5f * Mth.sin(t * 2.2f + k));
            float al = Mth.sin(ph * 3.1415927f) * a;
            float fs = 9 + 7 * h1;
            boolean red = hash(k, 15) < 0.35f;
            int col = red ? ARGB.color((int) (235 * al), 255, 255, 255) : ARGB.color((int) (235 * al), 22, 6, 10);
            // The feather sheet holds four 256-high frames (1024/256); rows 0 and 3 are used.
            int frame = red ? 0 : 3;
            tex(g, FEATHER, 0, frame * 256, 128, 256, 128, 1024, x, y, fs, fs * 2.0f, rot, col);
        }

        // text: letters appear one by one, hot at first, with a slight tremble
        float jx = 0.4f * Mth.sin(t * 31 + 1.3f) * Mth.sin(t * 7), jy = 0.35f * Mth.sin(t * 23 + 0.4f);
        g.pose().pushMatrix();
        g.pose().translate(w / 2f + jx, cy + jy);
        g.pose().scale(sc, sc);
        float cx = -tw / 2f;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            // Letter i starts at 0.08 + 0.035·i s: letter 10 starts at 0.43 s and is fully settled
            // by 0.78 s.
            float at = 0.08f + i * 0.035f;
            float k = Mth.clamp((t - at) / 0.35f, 0, 1);
            // Start times only increase with i, so the first hidden letter means every later
            // letter is hidden too.
            if (k <= 0) break;
            float hot = 1f - k;
            float wave = 0.5f + 0.5f * Mth.sin(t * 4 - i * 0.4f);
            // Green can reach 40 + 190 + 40 = 270, hence the clamp to 255 when the color is built.
            int r = 255, gg = (int) (40 + 190 * hot + 40 * wave), b = (int) (50 + 170 * hot + 30 * wave);
            float dy = -2.5f * hot - 0.8f * wave * Mth.sin(t * 2.5f + i);
            g.text(font, ch, (int) cx, (int) (-4 + dy),
                ARGB.color((int) (255 * a * smooth(k * 2)), r, Math.min(255, gg), Math.min(255, b)), true);
            // Widths are unscaled because the pose already applies sc.
            cx += font.width(ch);
        }
        g.pose().popMatrix();
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private static float hash(int k, int salt) {
        // Mixes index, seed and salt with large odd multipliers, then applies a 64-bit finalizer
        // so nearby inputs spread out.
        long hh = k * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779B9L;
        hh ^= hh >>> 33;
        hh *= 0xFF51AFD7ED558CCDL;
        hh ^= hh >>> 33;
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (hh >>> 40) / (float) (1 << 24);
    }

    private static void tex(GuiGraphicsExtractor g, Identifier tex, int u, int v, int uw, int vh, int tw, int th,
            float x, float y, float w, float h, float rot, int col) {
        // Skips drawing when alpha is below 2, which covers fully faded particles.
        if ((col >>> 24) < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(rot);
        g.pose().scale(w / uw, h / vh);
        // Drawing from -uw/2, -vh/2 makes x, y the center, and the earlier scale turns the source
        // region into w by h pixels.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -uw / 2, -vh / 2, u, v, uw, vh, tw, th, col);
        g.pose().popMatrix();
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep on the clamped input: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
        return x * x * (3f - 2f * x);
    }
}
