package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * HUD layer for the seal's blast. Draws {@link SealingFx#blast()} while it runs; once
 * {@link #carry(long, float[][])} has taken the blast over, it keeps drawing that carried blast on
 * its own clock until a loading screen has been gone long enough, then fades the held dark out.
 */
public final class SealBlastHud {
    private SealBlastHud() {}

    /** Blast time at which the seal shatters. */
    private static final float SHATTER = 7.75f;

    static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("seal_blast"), SealBlastHud::hud);
    }

    /** Start time of the carried blast; -1 while nothing is carried. */
    private static long carryT0 = -1;
    private static long readyNs;
    private static float[][] carryShards;

    /** Hold the dark an instant, then fade it out. */
    private static final float HOLD = 0.35f;
    private static final float FADE = 1.1f;

    /**
     * Take the blast over from {@link SealingFx} and keep drawing it. Repeated calls with the same
     * start time do nothing.
     */
    static void carry(long t0, float[][] shards) {
        // Only a new start time resets the hold clock, so calling this every frame with the same
        // blast leaves readyNs where it was.
        if (carryT0 == t0) return;
        carryT0 = t0;
        carryShards = shards;
        readyNs = System.nanoTime();
    }

    /** Whether a carried blast is being drawn. */
    public static boolean carrying() { return carryT0 >= 0; }

    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Times come from System.nanoTime so they keep running even when the frame rate drops.
        SealingFx.Blast b = carryT0 >= 0 ? null : SealingFx.blast();
        float hold = 0;
        if (carryT0 >= 0) {
            long now = System.nanoTime();
            Minecraft mc = Minecraft.getInstance();
            // While a loading screen is open the hold timer keeps restarting, so it only runs
            // once that screen has gone.
            if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().contains("Loading")) readyNs = now;
            float t = (now - carryT0) / 1e9f;
            float since = (now - readyNs) / 1e9f;
            // Drop the carried blast once hold and fade are over and either the shards have
            // finished or enough time has passed since the loading screen went.
            if (since > HOLD + FADE && (t > SHATTER + 3.2f || since > 4.45f)) {
                // The carry lasts at least HOLD + FADE = 1.45 s after the loading screen goes. The
                // shards end at 7.75 + 3.2 = 10.95 s of blast time.
                carryT0 = -1;
                carryShards = null;
                return;
            }
            b = new SealingFx.Blast(t, carryShards);
            // Hold stays 1 until since passes HOLD, then eases to 0 over FADE. At since 0.9 the
            // input is (0.9 - 0.35) / 1.1 = 0.5, which gives 0.5. While a loading screen is up,
            // since is 0 and hold stays 1.
            hold = 1 - smooth((since - HOLD) / FADE);
        }
        if (b == null) return;
        float t = b.t();
        int w = g.guiWidth(), h = g.guiHeight();
        // Age counts from 0.45 s before the shatter, which is 7.3 s of blast time.
        float age = t - (SHATTER - 0.45f);
        float kh = SealFloor.blastHit(t, SHATTER);
        if (kh > 0.01f) sheet(g, SealFloor.BLAST_HIT, 1024, 576, w, h, 0, 0, kh, 1);
        float kb = SealFloor.blastBase(t, SHATTER);
        if (kb > 0.01f) {
            float burst = age < 0 ? 0 : (float) Math.pow(Math.min(1, age / 0.12f), 0.7);
            // Brightness stays 0.4 before age 0, then ramps to 1 between ages 0.02 and 0.16.
            float dark = age < 0 ? 0.4f : 0.4f + 0.6f * smooth((age - 0.02f) / 0.14f);
            // Sheets start 0.95 of the screen height low and rise into place as burst reaches 1,
            // after 0.12 s.
            float dy = (1 - burst) * 0.95f;
            sheet(g, SealFloor.BLAST, 2048, 1152, w, h, run(age, 0.30f, 4f), dy, kb, dark);
            // A second layer scrolling at a different speed.
            sheet(g, SealFloor.BLAST_TORN, 2048, 1152, w, h, run(age, 0.60f, 8f), dy, kb, dark);
            // The bottom strip is 512 of the sheet's 1152 pixels tall.
            int hb = Math.round(h * 512 / 1152f);
            g.blit(RenderPipelines.GUI_TEXTURED, SealFloor.BLAST_BOTTOM,
                    0, Math.round(dy * h) + h - hb, 0, 0, w, hb, 2048, 512, 2048, 512,
                    ARGB.color((int) (255 * kb), (int) (255 * dark), (int) (255 * dark), (int) (255 * dark)));
            sheet(g, SealFloor.BLAST_STREAKS, 1024, 2048, w, h, run(age, 2.2f, 4), dy, kb * 0.55f, 1);
        }
        // The hold keeps the dark up after the blast's own dark has faded.
        float kd = Math.max(SealFloor.blastDark(t, SHATTER), hold);
        if (kd > 0.01f) {
            sheet(g, SealFloor.BLAST_DARK, 2048, 1152, w, h, t * 0.7f, 0, kd, 1);
            sheet(g, SealFloor.BLAST_STREAKS, 1024, 2048, w, h, t * 2.0f, 0, kd * 0.4f, 1);
        }
        if (t > SHATTER && t < SHATTER + 3.2f) shards(g, b.shards(), t - SHATTER, w, h);
    }

    /** Scroll distance after {@code age} seconds: steady speed plus an easing-out kick. */
    private static float run(float age, float v, float kick) {
        if (age < 0) return 0;
        // The kick adds at most v * kick * 0.25 and has covered about 63% of that by age 0.25. For
        // v 0.30 and kick 4 that is up to 0.30 extra.
        return age * v + v * kick * 0.25f * (1 - (float) Math.exp(-age / 0.25f));
    }

    /**
     * One sheet, scrolling down on a loop. Drawn in two pieces so the loop can wrap around the
     * sheet's edge.
     */
    private static void sheet(GuiGraphicsExtractor g, Identifier tex, int tw, int th,
                              int w, int h, float scroll, float dy, float a, float br) {
        int c = ARGB.color((int) (255 * a), (int) (255 * br), (int) (255 * br), (int) (255 * br));
        int y = Math.round(dy * h);
        // Wraps any scroll into [0, 1), including negative ones: -0.25 gives 0.75.
        float off = (scroll % 1 + 1) % 1;
        // The top piece shows the sheet from off downward and the second piece shows its start.
        // With off 0.25 and h 400 that is 300 px, then 100 px.
        int hA = Math.round((1 - off) * h);
        if (hA > 0) g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, y, 0, off * th,
                w, hA, tw, Math.round((1 - off) * th), tw, th, c);
        if (h - hA > 0) g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, y + hA, 0, 0,
                w, h - hA, tw, Math.round(off * th), tw, th, c);
    }

    private static void shards(GuiGraphicsExtractor g, float[][] sh, float age, int w, int h) {
        for (float[] q : sh) {
            float a = age - 0.08f - q[9];
            if (a < 0 || a > q[10]) continue;
            // Fades in over 0.05 s and out over the last 0.1 s of the shard's q[10] lifetime.
            float fade = smooth(a / 0.05f) * (1 - smooth((a - (q[10] - 0.1f)) / 0.1f));
            if (fade < 0.01f) continue;
            // The origin is the screen centre, units are half the screen, and y grows upward.
            float x = w / 2f + (q[0] + q[2] * a) * w / 2f;
            float y = h / 2f - (q[1] + q[3] * a * (1 - q[11] * a)) * h / 2f;
            float sz = q[4] * (1 + q[5] * a) * h / 2f;
            // Only shards with a flip rate squash horizontally as cos(rate * a + phase).
            float flip = q[12] == 0 ? 1 : 0.3f + 0.7f * Math.abs((float) Math.cos(q[12] * a + q[13]));
            // f picks a 512-pixel cell in a 4 by 4 grid: f 5 reads from (512, 512).
            int f = (int) q[8];
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().rotate(q[6] + q[7] * a);
            // The 512 quad is drawn from -256 and scaled by sz / 256, so sz is half the shard's
            // drawn size.
            g.pose().scale(sz * flip / 256f, sz / 256f);
            int br = (int) (255 * q[14]);
            g.blit(RenderPipelines.GUI_TEXTURED, SealFloor.SHARDS,
                    -256, -256, f % 4 * 512, f / 4 * 512, 512, 512, 512, 512, 2048, 2048,
                    ARGB.color((int) (255 * fade), br, br, br));
            g.pose().popMatrix();
        }
    }

    /**
     * Clamped smoothstep: 0 below 0 and 1 above 1.
     */
    private static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1, x);
        return x * x * (3 - 2 * x);
    }
}
