package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.fx.ShieldFx;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The shield HP ring around the crosshair: a base ring, a lit arc picked from a
 * spritesheet by the stored health fraction, and a head sprite riding the arc's
 * leading edge. Every hit sprays sparks over the lost span and jolts the ring;
 * a trailing "chip" arc holds the lost health briefly and then drains it. Below
 * 25% health the ring throbs like a heartbeat.
 */
public final class ShieldHpHud {
    private static final String DIR = "textures/gui/shield/";
    private static final Identifier BASE = Ronova.id(DIR + "shield_ring_base.png");
    private static final Identifier EYE = Ronova.id(DIR + "shield_ring_eye.png");
    private static final Identifier ARC = Ronova.id(DIR + "shield_ring_arc.png");
    private static final Identifier CHIP = Ronova.id(DIR + "shield_ring_chip.png");
    private static final Identifier HEAD = Ronova.id(DIR + "shield_ring_head.png");
    private static final Identifier GLOW = Ronova.id("textures/gui/death/glow.png");
    private static final int FRAMES = 64;
    private static final int COLS = 8;
    private static final int CELL = 224;
    private static final float SIZE = 46.0f; // full ring
    /**
     * Radius of the track the head and sparks ride: 46 × 0.375 = 17.25 px.
     */
    private static final float TRACK_R = SIZE * 0.375f;
    // Base and eye layers are drawn larger than the ring; the arc frames are
    // drawn at ARC_SIZE.
    private static final float BASE_SIZE = SIZE * 1.375f;
    /**
     * 46 × 0.875 = 40.25 px. frame() reaches this size by scaling a 224 px cell by 46/256.
     */
    private static final float ARC_SIZE = SIZE * 0.875f;
    private static final Random RND = new Random();
    private static float shown;
    private static float chip = 1f;
    private static float open; // 0 shut → 1 fully open (the ring unfurls)
    private static float lastHp = -1f;
    private static long lastNs = -1;
    private static long hitNs = -1;
    private static long chipHoldUntil = -1;
    private static final float CHIP_HOLD = 0.45f;
    private static final float CHIP_DRAIN = 0.9f; // base drain rate of the chip arc per second
    // Hit sparks around the ring: position relative to center, velocity, life, hue.
    private static final class Spark { float x, y, vx, vy, life, age; boolean white; }
    private static final List<Spark> SPARKS = new ArrayList<>();

    private ShieldHpHud() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("shield_hp"), ShieldHpHud::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        float dt = lastNs < 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        boolean on = mc.player != null && ClientRonovaStatus.is(mc.player)
                && ShieldFx.isUp(mc.player.getId()) && mc.gui.screen() == null && !mc.gui.hud.isHidden();
        // Fades in twice as fast as it fades out.
        shown += ((on ? 1f : 0f) - shown) * Math.min(1f, dt * (on ? 14f : 7f));
        float hp = Skills.shieldHp();
        // Also clears the chip and sparks, so a stale hit never replays when the ring reappears.
        if (!on && shown < 0.02f) { // fully hidden: reset so the next showing doesn't read as a hit
            chip = hp;
            lastHp = hp;
            open = 0;
            SPARKS.clear();
            return;
        }
        // The ring unfurls fully 0.25 s after showing. While fading out it keeps its current
        // opening.
        open = on ? Math.min(1f, open + dt / 0.25f) : open;
        // Health dropped: hold the old value as the chip, flash, and burst sparks.
        if (lastHp >= 0f && hp < lastHp - 0.0001f) {
            // max keeps the higher chip when a second hit lands during the hold.
            chip = Math.max(chip, lastHp);
            chipHoldUntil = now + (long) (CHIP_HOLD * 1e9); // dwell while the chip flickers, then drain
            hitNs = now;
            burst(lastHp, hp);
        }
        lastHp = hp;
        if (chip < hp) {
            chip = hp; // healed/refilled: collapse, never grow
        } else if (now > chipHoldUntil) {
            // Rate per second is 0.9 × (0.4 + 3 × gap). A gap of 0.5 drains at 1.71/s, and the
            // chip never drops below hp.
            chip = Math.max(hp, chip - CHIP_DRAIN * dt * (0.4f + (chip - hp) * 3f)); // drains faster the larger the gap
        }
        // Hit strength falls linearly from 1 to 0 over 0.3 s.
        float hit = hitNs < 0 ? 0f : Math.max(0f, 1f - (now - hitNs) / 1e9f / 0.3f);
        boolean low = hp < 0.25f;
        // Raising to the 4th power sharpens the sine into short throbs between 0 and 1.
        float beat = low ? (float) Math.pow(0.5 + 0.5 * Math.sin(now / 1e9 * 9.0), 4.0) : 0f;
        float sweep = ease(open); // the ring unfurls as it opens
        // A hit pops the ring up to +8% and a beat up to +5%. Fading in grows it from 88% to full
        // size.
        float scale = (1f + 0.08f * hit * hit + 0.05f * beat) * (0.88f + 0.12f * ease(shown));
        float a = shown;
        g.pose().pushMatrix();
        g.pose().translate(g.guiWidth() / 2f, g.guiHeight() / 2f);
        g.pose().scale(scale, scale);
        sprite(g, GLOW, 0, 0, SIZE * 2.2f, ARGB.color((int) (a * Math.min(255, 60 + 120 * hit + 90 * beat)), 200, 20, 40));
        sprite(g, BASE, 0, 0, BASE_SIZE, ARGB.color((int) (a * 255), 255, 255, 255));
        // The chip arc between the held value and the live arc: what the last
        // hit cost, flickering while held, then draining away.
        float flick = now < chipHoldUntil ? 0.85f + 0.15f * (float) Math.sin(now / 1e9 * 40.0) : 0.9f;
        // The chip is drawn before the lit arc, so only the lost span between hp and chip stays
        // visible.
        frame(g, CHIP, chip * sweep, ARGB.color((int) (a * 255 * flick), 255, 255, 255));
        // The lit arc, reddened by the low-health heartbeat.
        int lit = ARGB.color((int) (a * 255), 255, (int) (255 - 60 * beat), (int) (255 - 60 * beat));
        frame(g, ARC, hp * sweep, lit);
        if (hit > 0f) frame(g, CHIP, hp * sweep, ARGB.color((int) (a * 200 * hit), 255, 255, 255)); // impact flash on the band
        // The head rides the lit arc's leading edge. It spins slowly, pops on
        // a hit, and hides when the arc is (nearly) empty.
        if (hp * sweep > 0.01f) {
            // The angle runs clockwise from the top, with screen y pointing down. At hp 0.25 the
            // head sits at (17.25, 0).
            double ang = hp * sweep * Math.PI * 2.0;
            float hx = (float) (Math.sin(ang) * TRACK_R);
            float hy = (float) -(Math.cos(ang) * TRACK_R);
            // Head size is 12 px, wobbling ±2 px and growing up to 6 px on a hit.
            float hs = 12f + 6f * hit + 2f * (float) Math.sin(now / 1e9 * 7.0);
            g.pose().pushMatrix();
            g.pose().translate(hx, hy);
            g.pose().rotate((float) (now / 1e9 * 1.5));
            sprite(g, HEAD, 0, 0, hs, ARGB.color((int) (a * 255), 255, 255, 255));
            g.pose().popMatrix();
        }
        sprite(g, EYE, 0, 0, BASE_SIZE, ARGB.color((int) (a * 255), 255, 255, 255));
        // Hit sparks: fly from the impact point, slow down, fall and shrink as they fade.
        for (int i = SPARKS.size() - 1; i >= 0; i--) {
            Spark s = SPARKS.get(i);
            s.age += dt;
            if (s.age > s.life) { SPARKS.remove(i); continue; }
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            // dt is capped at 0.1, so the damping factor stays at or above 0.7 and never flips the
            // velocity.
            s.vx *= (1f - 3f * dt);
            // Positive y is down, so this adds 40 px/s² of fall.
            s.vy = s.vy * (1f - 3f * dt) + 40f * dt; // gravity
            float f = 1f - s.age / s.life;
            int col = s.white ? ARGB.color((int) (a * 255 * f), 255, 240, 235)
                    : ARGB.color((int) (a * 255 * f), 255, 80, 70);
            sprite(g, HEAD, s.x, s.y, 3f + 4f * f, col);
        }
        g.pose().popMatrix();
    }

    /**
     * One frame of an arc spritesheet - the frame whose index is
     * {@code frac × (FRAMES - 1)} (full = frame 63; frame 0 draws nothing).
     * The sheet is 8×8 cells of 224px, drawn scaled and centred on the origin.
     */
    private static void frame(GuiGraphicsExtractor g, Identifier sheet, float frac, int color) {
        // frac 0.5 gives k = round(31.5) = 32, which is column 0, row 4 of the 8×8 sheet (1792 px
        // square).
        int k = Math.round(Mth.clamp(frac, 0f, 1f) * (FRAMES - 1));
        if (k <= 0) return;
        float s = SIZE / 256f;
        g.pose().pushMatrix();
        // Half of ARC_SIZE (40.25 / 2) centres the scaled cell on the origin.
        g.pose().translate(-20.125f, -20.125f);
        g.pose().scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, sheet, 0, 0, (k % COLS) * CELL, (k / COLS) * CELL,
                CELL, CELL, CELL * COLS, CELL * COLS, color);
        g.pose().popMatrix();
    }

    /** Centred 256px-canvas sprite at {@code size}, tinted, about the current origin. */
    private static void sprite(GuiGraphicsExtractor g, Identifier tex, float x, float y, float size, int color) {
        // Sprites are authored on a 256 px canvas. The scale maps that canvas to size px.
        float s = size / 256f;
        g.pose().pushMatrix();
        g.pose().translate(x - size / 2f, y - size / 2f);
        g.pose().scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0f, 0f, 256, 256, 256, 256, color);
        g.pose().popMatrix();
    }

    /** Sparks fly out from the ring along the span just lost; more for a bigger hit. */
    private static void burst(float from, float to) {
        // Count grows with the lost fraction. A loss of 0.1 gives 14 sparks, capped at 24 from a
        // loss of about 0.27 upward.
        int n = 8 + (int) Math.min(16f, (from - to) * 60f);
        for (int k = 0; k < n; k++) {
            // A random point within the freshly-lost span.
            double ang = (to + (from - to) * RND.nextFloat()) * Math.PI * 2.0;
            // Outward unit normal at that point on the ring, using the same clockwise-from-top
            // angle as the head.
            float nx = (float) Math.sin(ang), ny = (float) -Math.cos(ang);
            Spark s = new Spark();
            s.x = nx * TRACK_R;
            s.y = ny * TRACK_R;
            float sp = 25f + 55f * RND.nextFloat(); // px/s outward, with a little sideways skew
            float side = (RND.nextFloat() - 0.5f) * 0.8f;
            // Speed along the normal plus up to ±40% of it along the tangent (-ny, nx).
            s.vx = (nx - ny * side) * sp;
            s.vy = (ny + nx * side) * sp;
            // Sparks live 0.3 to 0.65 s, and about 40% of them are white.
            s.life = 0.3f + 0.35f * RND.nextFloat();
            s.white = RND.nextFloat() < 0.4f;
            SPARKS.add(s);
        }
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Input is clamped to 0..1, so open or shown values outside that range still ease
        // correctly.
        return x * x * (3f - 2f * x); // smoothstep
    }
}
