/*
 * Plays a client-side scare overlay with sounds each time an "unheard" ability effect arrives.
 * onUnheard resets the shared static state and stamps the start time. render then draws a
 * vignette, glowing text, drifting specks and watching eyes each frame, all timed by seconds since
 * that start. On activations that roll the scare, tick captures the look direction at T_TURN,
 * plays the approaching footsteps, detects a turn-around and requests the teleport; render reads
 * yaw0, caught and ended to anchor and fade the overlay. register must run once to hook both
 * callbacks, and setting t0 back to -1 stops both.
 */
package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.platform.Services;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Afterlife "No one heard you" overlay: a line of text surrounded by watching eyes.
 *
 * <p>Occasionally the activation rolls a scare instead: the eyes turn to the player,
 * the text is replaced, and footsteps approach from behind. Turning around during the
 * footsteps blacks out the screen and asks the server for the scare teleport.</p>
 */
public final class AfterlifeUnheardHud {
    private AfterlifeUnheardHud() {}

    private static final Identifier FRAMES =
            Ronova.id("textures/gui/death/ae_frames.png");
    private static final Identifier GLOW =
            Ronova.id("textures/gui/death/glow.png");
    private static final Identifier VIG =
            Ronova.id("textures/gui/totem/vignette.png");
    private static final Identifier DOT =
            Ronova.id("textures/gui/title/title_dot.png");

    private static final float LIFE = 4.20F; // total length when no scare was rolled
    /**
     * Indexed by the clamped phrase number and used as the fallback for the translation key with
     * the same index.
     */
    private static final String[] FALLBACK = {
        "No one heard you", "But no one answered",
        "Your voice fades into the dark", "Silence is your only answer",
        "The dead do not listen", "Your words dissolve unheard",
        "Only the void heard you", "No soul is near enough to hear",
        "Your cry is swallowed by the dark", "Nothing answers",
        "The echo dies before it returns", "You speak to no one",
        "Not even an echo", "The silence grows heavier",
        "Your words fall into nothing", "Somewhere, eyes are watching… but no one answers",
    };

    /**
     * System.nanoTime at activation; -1 means idle, and both render and tick return at once.
     */
    private static long t0 = -1L;
    private static int phrase;
    /**
     * Low 31 bits of t0, fed to hash so the speck and eye layout stays fixed within one activation
     * but differs between activations.
     */
    private static int seed;
    private static boolean heard;       // this activation rolled the scare
    private static int heardPhrase;

    // -------- timing (seconds) --------
    private static final float T_TURN = 2.8999999f;  // the eyes turn to the player
    private static final float T_SNAP = 3.6499999f;  // text swaps and footsteps begin
    /**
     * 24 steps at 0.17 s apart span about 4.08 s.
     */
    private static final float STEP_GAP = 0.17f;
    private static final int STEP_N = 24; // number of footsteps

    /**
     * Computed on the first drawn frame and then frozen, so the side eyes do not move when the
     * text is swapped; -1 forces a recompute.
     */
    private static float eyeOff = -1f;
    private static boolean tpSent;

    /**
     * NaN until tick captures the yaw and pitch on its first tick past T_TURN.
     */
    private static float yaw0 = Float.NaN, pitch0; // look direction at T_TURN
    /**
     * Both hold seconds since t0; -1 means the event has not happened.
     */
    private static float caught = -1f;   // player turned around -> blackout + scare_tp
    private static float ended = -1f;   // footsteps finished

    private static int stepsPlayed;
    /**
     * stepBack is a unit horizontal vector pointing behind the player, captured together with
     * yaw0.
     */
    private static Vec3 stepOrigin, stepBack;

    /**
     * nanoTime of the last rolled scare, so the cooldown counts from the last scare rather than
     * the last activation.
     */
    private static long lastScare = -1L;
    private static final Random RND = new Random();
    private static final String[] FALLBACK_HEARD = {
        "Or did someone hear you after all?..",
        "...but something did hear you.",
        "The silence heard you. And it answered.",
    };

    // 0 wandering gaze / 1 glance to a corner / 2 straight ahead
    private static int STARE;

    /**
     * Hooks render as a HUD layer and tick as a client tick callback.
     */
    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_unheard"),
                AfterlifeUnheardHud::render);
        Services.Client.HOOKS.onClientTick(AfterlifeUnheardHud::tick);
    }

    /** Starts the overlay for a new activation. */
    public static void onUnheard(ClientLevel level, AbilityFxPayload p) {
        // The payload's aux x is truncated and clamped into the phrase table, e.g. 20.7 becomes
        // 20, then 15.
        phrase = Mth.clamp((int) p.aux().x, 0, FALLBACK.length - 1);
        t0 = System.nanoTime();
        seed = (int) (t0 & 0x7fffffffL);
        // the dev hook forces the scare; otherwise it is rate-limited and random
        heard = DevHooks.get().take("heard")
                || (RonovaConfig.SCARES.get()
                && (lastScare < 0 || (t0 - lastScare) / 1e9 > AfterlifeMistFx.iv(900f, 20f))
                && RND.nextFloat() < AfterlifeMistFx.iv(0.18f, 0.6f));
        // The scare line is picked only when the scare is rolled, and lastScare is updated only
        // then.
        if (heard) {
            lastScare = t0;
            heardPhrase = RND.nextInt(FALLBACK_HEARD.length);
        }
        // Clears all state left by a previous run, so an old catch, step count or eye offset never
        // leaks into this one.
        yaw0 = Float.NaN;
        ended = caught = -1f;
        stepsPlayed = 0;
        eyeOff = -1f;
        tpSent = false;
        // opening sound cue at the player
        Minecraft mc = Minecraft.getInstance();
        // The opening sounds play only when a player exists; the overlay starts either way.
        if (mc.player != null) {
            double mx = mc.player.getX(), my = mc.player.getEyeY(), mz = mc.player.getZ();
            level.playLocalSound(mx, my, mz, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.AMBIENT, 1.4f, 0.55f, false);
            level.playLocalSound(mx, my, mz, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                    SoundSource.AMBIENT, 0.25f, 0.5f, false);
            level.playLocalSound(mx, my, mz, RonovaSounds.AUTHORITY_CLOSE,
                    SoundSource.AMBIENT, 0.7f, 0.6f, false);
        }
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (t0 < 0) return;
        float t = (System.nanoTime() - t0) / 1e9f;
        // Without a scare, the overlay lasts LIFE (4.2 s). With one, it ends 2.6 s after a catch
        // or 1.2 s after the footsteps finish, and 99 s is only a ceiling while waiting; e.g.
        // caught at 5.0 ends at 7.6.
        float end = !heard ? LIFE
                  : caught >= 0 ? caught + 2.6f
                  : ended >= 0 ? ended + 1.2f : 99f;
        // Resetting t0 here also stops tick, since tick checks t0 first.
        if (t > end || Minecraft.getInstance().level == null) { t0 = -1; return; }

        // The fade-out runs over the last 0.9 s without a scare, 0.3 s after a catch, or 1.0 s
        // after the footsteps end.
        float out = !heard ? 1f - sm((t - (LIFE - 0.9f)) / 0.9f)
                  : caught >= 0 ? 1f - sm((t - caught) / 0.30f)
                  : ended >= 0 ? 1f - sm((t - ended) / 1.0f) : 1f;
        float in = sm(t / 0.5f);
        float a = in * out;
        int w = g.guiWidth(), h = g.guiHeight();

        // once turned, the overlay stays anchored to the look direction at T_TURN
        boolean turned = heard && t > T_TURN;
        float sx = 0, sy = 0;
        // The NaN check covers frames drawn after T_TURN but before tick has captured yaw0.
        if (turned && !Float.isNaN(yaw0)) {
            LocalPlayer pl = Minecraft.getInstance().player;
            float fovV = Minecraft.getInstance().options.fov().get();
            // Pixels per degree from the vertical FOV: h=270 at FOV 70 gives about 3.86, so a 10
            // degree yaw turn shifts the overlay about 38.6 px the other way; wrapDegrees keeps
            // the difference within -180..180.
            float ppd = h / fovV;
            // head turn -> overlay shifts against it
            sx = -Mth.wrapDegrees(pl.getYRot() - yaw0) * ppd;
            sy = (pl.getXRot() - pitch0) * -ppd;
        }

        float cy = h * 0.36f;
        Font font = Minecraft.getInstance().font;
        Component text = Component.translatableWithFallback(
                "ronova.afterlife.unheard." + phrase, FALLBACK[phrase]);
        boolean snapped = heard && t > T_SNAP;
        // swap ramps 0 to 1 over 0.2 s after T_SNAP. The original text fades during the ramp, and
        // the typed line replaces it once swap reaches 1.
        float swap = snapped ? sm((t - T_SNAP) / 0.20f) : 0f;
        if (snapped && swap >= 1f) {
            // the heard line types out character by character, in place of the original text
            String full = Component.translatableWithFallback(
                    "ronova.afterlife.heard." + heardPhrase,
                    FALLBACK_HEARD[heardPhrase]).getString();
            // Types at 22 characters per second, e.g. 0.5 s after the ramp shows 11 characters,
            // never more than the line length.
            int nShown = Mth.clamp((int) ((t - T_SNAP - 0.20f) * 22f), 0, full.length());
            text = Component.literal(full.substring(0, nShown));
        }
        float beat = heartbeat(t);

        // screen-space red vignette pulsing with the heartbeat
        tex(g, VIG, w / 2f, h / 2f, w, h, 0,
                ARGB.color((int) (a * (150 + 70 * beat)), 70, 4, 16));

        // everything else follows the gaze offset
        g.pose().pushMatrix();
        g.pose().translate(sx, sy);

        // glow behind the text
        float sc = 1.25f;
        // Measured from the current text, so it grows as the line types out, which moves the glow
        // and specks but not the frozen eyeOff.
        int tw = font.width(text);
        float bw = tw * sc + 220f, bh = 44f;
        tex(g, GLOW, w / 2f, cy, bw * 1.3f, bh * 2.6f, 0,
                ARGB.color((int) (a * (120 + 60 * beat)), 200, 20, 45));
        tex(g, GLOW, w / 2f, cy, bw * 0.8f, bh * 1.2f, 0, ARGB.color((int) (a * 200), 14, 0, 6));
        // little ember specks drifting off it
        for (int k = 0; k < 40; k++) {
            // Three salted hashes per speck give a stable horizontal spread, lifetime and phase
            // offset.
            float h0 = hash(k, seed, 1), h1 = hash(k, seed, 2), h2 = hash(k, seed, 3);
            float life = 1.6f + h1 * 1.8f;
            // The phase offset keeps the specks from cycling in step; ph runs 0 to 1 over each
            // speck's 1.6 to 3.4 s life.
            float ph = ((t + h2 * life) % life) / life;
            float x = w / 2f + (h0 - 0.5f) * bw * 1.1f + Mth.sin(t * (1 + h1) + k) * 10f;
            float y = cy + bh * 0.7f - ph * bh * 2.4f;
            // sin(ph*PI) fades each speck in and out over its life, with a fast flicker on top.
            float al = Mth.sin(ph * Mth.PI) * (0.6f + 0.4f * Mth.sin(t * 9 + k)) * a;
            float sz = 2 + h1 * 3.5f;
            int r = 255, gg = 60 + (int) (h2 * 120), b = 40 + (int) (h0 * 40);
            tex(g, DOT, x, y, sz, sz, 0, ARGB.color((int) (230 * al), r, gg, b));
        }

        // sub-pixel jitter + per-glyph wave
        float jx = 0.6f * Mth.sin(t * 37 + 1.3f) * Mth.sin(t * 11);
        float jy = 0.5f * Mth.sin(t * 29 + 0.4f);
        g.pose().pushMatrix();
        g.pose().translate(w / 2f + jx, cy + jy);
        g.pose().scale(sc, sc);
        String str = text.getString();
        // Each glyph is drawn on its own so it gets its own wave offset, advancing by that glyph's
        // width from the centred start.
        float cx = -tw / 2f;
        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i + 1);
            float wave = 0.5f + 0.5f * Mth.sin(t * 5 - i * 0.45f);
            float dy = -1.2f * wave * Mth.sin(t * 3 + i);
            // Only during the swap ramp does the old text fade; otherwise it stays at full
            // opacity.
            float ta = snapped ? (swap < 1f ? 1f - swap : 1f) : 1f;
            // The typed line is a steady pale colour, while other text shifts from red toward pink
            // with the wave.
            int col = snapped && swap >= 1f
                    ? ARGB.color((int) (250 * a), 255, 235, 230)
                    : ARGB.color((int) (240 * a * ta), 255, (int) (70 + 130 * wave),
                            (int) (80 + 90 * wave));
            g.text(font, ch, (int) cx, (int) (-4 + dy), col, true);
            cx += font.width(ch);
        }
        g.pose().popMatrix();

        // the two eyes beside the text
        float open = sm(t / 0.35f) * (heard ? 1f : 1f - sm((t - (LIFE - 0.7f)) / 0.5f));
        // eye() reads this static, so it must be set before any eye is drawn this frame.
        STARE = snapped ? 2 : turned ? 1 : 0;
        float eyeW = 64f;
        if (eyeOff < 0) eyeOff = tw * sc / 2f + eyeW * 0.62f;
        float off = eyeOff;
        eye(g, w / 2f - off, cy, eyeW, false, t, seed, open, a);
        // A different seed gives the right eye its own gaze and corner.
        eye(g, w / 2f + off, cy, eyeW, true, t, seed + 7919, open, a);
        // more eyes scattered around the screen
        float[][] slots = {
            { 0.12f, 0.22f, 34f }, { 0.86f, 0.18f, 30f }, { 0.08f, 0.62f, 38f },
            { 0.92f, 0.66f, 36f }, { 0.30f, 0.80f, 26f }, { 0.72f, 0.84f, 28f },
        };
        // hash lies in [0,1), so the extra count is 0, 1 or 2; eyes 6 and 7 have no slot and are
        // always placed at random.
        int count = 6 + (int) (hash(0, seed, 20) * 3);  // 6..8 eyes
        for (int k = 0; k < count; k++) {
            float ex, ey;
            // Each eye with a slot uses it, jittered by up to 0.06 of the screen, about half the
            // time.
            if (k < slots.length && hash(k, seed, 21) < 0.5f) {
                ex = slots[k][0] + (hash(k, seed, 22) - 0.5f) * 0.12f;
                ey = slots[k][1] + (hash(k, seed, 23) - 0.5f) * 0.12f;
            } else {
                ex = 0.5f; ey = 0.5f;           // random, kept off the text/eye column
                // Up to ten tries to land away from the text row (over 46 px vertically) or
                // outside the text width plus 110 px; if none qualifies, the last try is kept.
                for (int tr = 0; tr < 10; tr++) {
                    ex = 0.06f + 0.88f * hash(k * 31 + tr, seed, 24);
                    ey = 0.08f + 0.72f * hash(k * 31 + tr, seed, 25);
                    if (Math.abs(ey * h - cy) > 46
                            || Math.abs((ex - 0.5f) * w) > tw * sc / 2f + 110) break;
                }
            }
            float ew = (k < slots.length ? slots[k][2] : 30f) * (0.75f + 0.6f * hash(k, seed, 26));
            // Each scattered eye opens at its own time between 0.2 and 0.95 s and, without a
            // scare, closes 0.05 s later than the one before.
            float at = 0.2f + 0.75f * hash(k, seed, 27);
            float o = sm((t - at) / .3f) * (heard ? 1f : 1f - sm((t - (LIFE - 0.9f + k * 0.05f)) / 0.4f));
            // brief blink, phase-offset per eye
            float blink = turned || Mth.abs(Mth.sin(t * 1.3f + k * 2.1f)) >= 0.05f ? 1f : 0.15f;
            eye(g, w * ex, h * ey, ew, false, t + k * 3.3f, seed + k * 131,
                    o * blink, a * 0.85f);
        }
        g.pose().popMatrix();
        // Drawn after the pop, so the blackout ignores the gaze offset and covers the whole
        // screen.
        darkness(g, t);
    }

    /** Blackout after the player is caught, fading out again. */
    private static void darkness(GuiGraphicsExtractor g, float t) {
        if (caught < 0) return;
        // Fully black for 0.5 s after the catch, then fading over 1.9 s, which is clear at
        // caught+2.4, before render ends at caught+2.6.
        float k = 1f - sm((t - caught - 0.5f) / 1.9f);
        if (k > 0.01f) g.fill(0, 0, g.guiWidth(), g.guiHeight(),
                ARGB.color((int) (255 * k), 0, 0, 0));
    }

    /** Double-beat cardiac pulse, 1.1 Hz. */
    private static float heartbeat(float t) {
        // Two Gaussian bumps per 1/1.1 s cycle, at phases 0.05 and 0.22, peaking near 1 and 0.6.
        float ph = (t * 1.1f) % 1f;
        return (float) (Math.exp(-Math.pow((ph - 0.05f) / 0.05f, 2.0))
                + 0.6 * Math.exp(-Math.pow((ph - 0.22f) / 0.06f, 2.0)));
    }

    private static float hash(int k, int seed, int salt) {
        // The ints are widened to long, multiplied and xored, then xorshift-mixed; the top 24 bits
        // over 2^24 give a value in [0,1).
        long h = k * -7046029254386353131L ^ seed * -4417276706812531889L
               ^ salt * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return ((h >>> 40) / (float) (1 << 24));
    }

    /**
     * Draws a 256x256 texture centred on x,y and scaled to w by h, skipping any colour with alpha
     * below 2.
     */
    private static void tex(GuiGraphicsExtractor g, Identifier tex, float x, float y, float w, float h,
            float rot, int col) {
        if (col >>> 24 < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(rot);
        g.pose().scale(w / 256f, h / 256f);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -128, -128, 0, 0, 256, 256, 256, 256, col);
        g.pose().popMatrix();
    }

    // ---- the eye: one frame of the 7x3 eye atlas over a red glow ----

    /**
     * Draws one eye. The atlas frame follows a wandering gaze, or is fixed by STARE:
     * 1 picks a corner frame per eye, 2 looks straight ahead.
     */
    private static void eye(GuiGraphicsExtractor g, float x, float y, float w, boolean mirror, float t,
            int seed, float open, float a) {
        if (open < 0.02f) return;
        float[] gz = RonovaTitle.gaze(t * 2.6f + 0.5f, seed);
        // Maps the gaze to one of seven atlas columns and three rows, with a negative y giving
        // lower rows.
        int fx = Mth.clamp(Math.round((gz[0] * 1.05f + 1f) * 3f), 0, 6);
        int fy = Mth.clamp(Math.round(-gz[1] * 1.2f + 1f), 0, 2);
        if (STARE == 1) {          // glance to a corner frame
            // The pick depends only on the eye's seed, so each eye keeps one corner: 0 top-left, 1
            // top-right, 2 bottom-left, 3 bottom-right.
            int k = (int) (hash(seed, 7, 40) * 4f);
            fx = (k % 2 == 0) ? 0 : 6; fy = k < 2 ? 0 : 2;
        } else if (STARE == 2) {   // eyes straight ahead
            fx = 3; fy = 1;
        }
        float hgt = w * 0.50f;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // red glow behind the eye
        g.pose().pushMatrix();
        g.pose().scale(w * 1.5f / 256f, hgt * 1.6f / 256f);
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, -128, -128, 0, 0, 256, 256, 256, 256,
                ARGB.color((int) (140 * a * open), 220, 30, 50));
        g.pose().popMatrix();
        // open scales the height, so the eye opens and closes vertically about its centre.
        g.pose().scale(w / 512f, hgt / 256f * open);
        // The 3584x768 atlas holds 7x3 frames of 512x256, selected by fx*512 and fy*256.
        g.blit(RenderPipelines.GUI_TEXTURED, FRAMES,
                -256, -128, fx * 512, fy * 256, 512, 256, 3584, 768,
                ARGB.color((int) (255 * a), 255, 255, 255));
        g.pose().popMatrix();
    }

    private static void tick(Minecraft mc) {
        if (t0 < 0 || !heard || mc.player == null || mc.level == null) return;
        float t = (System.nanoTime() - t0) / 1e9f;
        // shortly after the catch, ask the server for the scare teleport once
        if (caught >= 0 && !tpSent && t - caught > 0.2f) {
            tpSent = true;
            if (Services.NETWORK.canSendToServer(AbilityRequestPayload.TYPE))
                Services.NETWORK.sendToServer(new AbilityRequestPayload(
                        Ronova.id("afterlife_scare_tp"), false));
        }
        // A catch or the end of the footsteps stops all further step and catch checks.
        if (t < T_TURN || caught >= 0 || ended >= 0) return;
        LocalPlayer pl = mc.player;
        if (Float.isNaN(yaw0)) {
            yaw0 = pl.getYRot();
            pitch0 = pl.getXRot();
            stepOrigin = pl.position();
            Vec3 look = pl.getLookAngle(); // flattened to the horizontal
            Vec3 fwd = new Vec3(look.x, 0, look.z);
            // When the player looks straight up or down, the flattened vector is near zero, so +z
            // is used before negating.
            stepBack = (fwd.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fwd.normalize()).scale(-1.0);
        }
        // turning around while the footsteps approach is the catch
        if (t > T_TURN + 1.05f
                && Math.abs(Mth.wrapDegrees(pl.getYRot() - yaw0)) > 100f) {
            // A catch is possible only from T_TURN+1.05 s (about 3.95 s), and needs a yaw more
            // than 100 degrees from the captured one.
            caught = t;
            double mx = pl.getX(), my = pl.getEyeY(), mz = pl.getZ();
            mc.level.playLocalSound(mx, my, mz, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                    SoundSource.AMBIENT, 0.9f, 0.35f, false);
            mc.level.playLocalSound(mx, my, mz, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.AMBIENT, 1.6f, 0.5f, false);
            return;
        }
        // Footsteps wait until T_SNAP; the catch check above already runs before then.
        if (t < T_SNAP) return;
        // footsteps approach from behind the player, closer with each step
        float st = t - T_SNAP - 0.15f;
        // Plays every step that is due since the last tick, step i falling at 0.15 + i*0.17 s
        // after T_SNAP.
        while (stepsPlayed < STEP_N && st >= stepsPlayed * STEP_GAP) {
            // Distance shrinks from 7.0 at step 0 to 0.15 at step 23, and the 0.8 exponent makes
            // the early steps close in faster; halved below, steps land 3.5 to 0.075 blocks
            // behind.
            double d = 7.0 - (7.0 - 0.15) * Math.pow(stepsPlayed / (double) (STEP_N - 1), 0.8);
            Vec3 p = pl.position().add(stepBack.scale(d * 0.5)).add(0, 0.2, 0);
            float pit = 0.8f + RND.nextFloat() * 0.15f;
            mc.level.playLocalSound(p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.STONE_STEP,
                    SoundSource.AMBIENT, 2f, pit, false);
            mc.level.playLocalSound(p.x, p.y, p.z,
                    net.minecraft.sounds.SoundEvents.DEEPSLATE_STEP, SoundSource.AMBIENT, 2f, pit * 0.8f, false);
            mc.level.playLocalSound(p.x, p.y, p.z,
                    net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_STEP,
                    SoundSource.AMBIENT, 1.6f, pit * 0.7f, false);
            stepsPlayed++;
        }
        // The end comes 0.3 s after the last step's slot, about 8.18 s in, after which render runs
        // 1.2 s more.
        if (stepsPlayed >= STEP_N && st > STEP_N * STEP_GAP + 0.3f) {
            ended = t;
            Vec3 p = pl.position().add(stepBack.scale(0.6)).add(0, 1.6, 0);
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.AMBIENT, 1.2f, 0.45f, false);
        }
    }

    /**
     * A clamped smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends.
     */
    private static float sm(float x) { x = Mth.clamp(x, 0, 1); return x * x * (3 - 2 * x); }
}
