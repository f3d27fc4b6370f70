package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * RONOVA's own title intro, drawn as a HUD layer: the title logo composed from separate
 * layers (title_layers.json) with roaming pupils, framed by animated fire, light rays,
 * sparks, feathers and a sheen, all fading out together at END.
 */
public final class RonovaTitle {
    private static final String DIR = "textures/gui/title/";
    // timeline in seconds: 0.00-0.35 fade-in with a slide-in from 2.3x the end size,
    // 0.35-1.25 the logo swells, then a slow eased settle; the fade-out starts at 3.3
    // to finish at 4.1.
    private static final float FALL = 0.35f;
    private static final float PEAK = 1.25f;
    private static final float HOLD = 3.3f;
    private static final float END = 4.1f;
    private static final float CX = 960f, CY = 540f; // texture space is 1920x1080

    // falling sparks spawn continuously on both sides of the logo: dense shortly after the
    // fade lands, then thinning out exponentially; four in ten are tinted dark instead of
    // white. The area bursts are scattered over the logo face.
    private static final java.util.List<float[]> SPARKS = new java.util.ArrayList<>();
    private static final java.util.List<float[]> AREA = new java.util.ArrayList<>();

    // Edge particles parsed from title_edge.json: flames, fine dots, angular shards,
    // bright glints and the light rays. Each row is a plain array of numbers.
    private static final java.util.List<float[]> FLAMES = new java.util.ArrayList<>();
    private static final java.util.List<float[]> DOTS = new java.util.ArrayList<>();
    private static final java.util.List<float[]> SHARDS = new java.util.ArrayList<>();
    private static final java.util.List<float[]> GLINTS = new java.util.ArrayList<>();
    private static final java.util.List<float[]> RAYS = new java.util.ArrayList<>();
    // dust motes, drawn right after the rays
    private static final java.util.List<float[]> DUST = new java.util.ArrayList<>();
    // logo layers by name, loaded lazily from title_layers.json
    private static Map<String, Layer> layers;

    private record Layer(Identifier tex, float x, float y, float w, float h, int pw, int ph) {
        float cx() { return x + w / 2f; }
        float cy() { return y + h / 2f; }
    }
    private static final java.util.List<Layer> EYES = new java.util.ArrayList<>();
    private static final java.util.List<String> EYE_NAMES = new java.util.ArrayList<>();
    // per eye layer: the travel range of its pupil, from the layer's "gaze" entry
    private static final java.util.Map<String, float[]> GAZE = new java.util.HashMap<>();
    // gaze timing: a slot is 0.12s, each slot jumps to a fresh point with chance GAZE_JUMP,
    // and a jump glides over SACCADE seconds
    private static final float GAZE_SLOT = 0.12f, GAZE_JUMP = 0.30f;
    private static final float SACCADE = 0.06f;
    // the whole pupil travel is scaled down to 55%
    private static final float GAZE_AMP = 0.55f;
    private static long t0 = -1L;
    private static int gazeSeed;
    // flame atlas: 24 frames in rows of 6
    private static final int FIRE_N = 24, FIRE_COLS = 6;

    private RonovaTitle() {}

    /**
     * render runs every frame as a HUD layer and returns at once while idle.
     */
    public static void register() { Services.Client.HOOKS.addHudLayer(Ronova.id("title"), RonovaTitle::render); }
    public static void clear() { t0 = -1L; }

    public static void play() {
        t0 = System.nanoTime();
        Sfx.local(RonovaSounds.TITLE, 1f, 1f);
        // Only the low 32 bits of the start time survive the cast; gaze just needs a seed that
        // changes from play to play.
        gazeSeed = (int) t0;
        TitleFeathers.play(FALL);
        // one spawn schedule: the spacing between sparks widens exponentially over the fall
        SPARKS.clear();
        // The Random is unseeded, so each play scatters sparks differently.
        java.util.Random r = new java.util.Random();
        // At t = 0.75 the gap is 0.030s times a 0.6-1.4 jitter; by t = 2.65, exp(2) stretches it
        // to about 0.22s. Sparks spawn up to 3.2s and last 0.66s, so all are gone before END.
        for (float t = 0.75f; t < 3.2f;
             t += 0.030f * (float) Math.exp((t - 0.75f) / 0.95f)
                 * (0.6f + 0.8f * r.nextFloat())) {
            float side = r.nextBoolean() ? 1f : -1f;
            // Row layout: x and y offsets from CX, CY, spawn time, size, and a flag where 1 draws
            // black.
            SPARKS.add(new float[] {side * (690f + 160f * r.nextFloat()), -85f + 170f * r.nextFloat(),
                t, 45f + 75f * r.nextFloat(), r.nextFloat() < 0.40f ? 1f : 0f});
        }
        // soft sparkle bursts scattered over the logo area, from ~0.5s on
        AREA.clear();
        for (float t = 0.5f + r.nextFloat() * 0.15f; t < 3.4f; t += 0.07f + r.nextFloat() * 0.16f) {
            AREA.add(new float[] {-820f + 1640f * r.nextFloat(), -230f + 460f * r.nextFloat(),
                t, 28f + 50f * r.nextFloat(), r.nextFloat() < 0.30f ? 1f : 0f});
        }
    }

    private static void load() {
        // layers is set before anything is read, so a missing or broken file is logged once and
        // never retried. Render then draws only what loaded.
        layers = new java.util.HashMap<>();
        EYES.clear();
        EYE_NAMES.clear();
        GAZE.clear();
        Minecraft mc = Minecraft.getInstance();
        FLAMES.clear(); DOTS.clear(); SHARDS.clear(); GLINTS.clear(); RAYS.clear(); DUST.clear();
        // A missing key or malformed row ends the parse there; lists read before it keep their
        // rows.
        mc.getResourceManager().getResource(Ronova.id(DIR + "title_edge.json")).ifPresent(resource -> {
            try (Reader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                readRows(o, "flames", FLAMES);
                readRows(o, "dots", DOTS);
                readRows(o, "shards", SHARDS);
                readRows(o, "glints", GLINTS);
                readRows(o, "rays", RAYS);
                readRows(o, "dust", DUST);
            } catch (Exception e) {
                Ronova.LOGGER.warn("title_edge.json: {}", e.toString());
            }
        });
        Optional<Resource> res = mc.getResourceManager().getResource(Ronova.id(DIR + "title_layers.json"));
        if (res.isEmpty()) {
            Ronova.LOGGER.warn("title_layers.json missing");
            return;
        }
        try (Reader r = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("layers");
            // x and y are the top-left corner and w and h the display size, in 1920x1080 texture
            // space. px is the texture's pixel size.
            for (String name : o.keySet()) {
                JsonObject j = o.getAsJsonObject(name);
                Layer layer = new Layer(Ronova.id(DIR + name + ".png"), j.get("x").getAsFloat(),
                    j.get("y").getAsFloat(), j.get("w").getAsFloat(), j.get("h").getAsFloat(),
                    j.getAsJsonArray("px").get(0).getAsInt(), j.getAsJsonArray("px").get(1).getAsInt());
                layers.put(name, layer);
                // Only names starting with "eye" count as eyes. Their pupil_, lids_ and full_
                // companions are found by prefixing the eye's name.
                if (name.startsWith("eye")) { EYES.add(layer); EYE_NAMES.add(name); }
                if (j.has("gaze")) {
                    // gaze holds the pupil's x and y travel in texture units at full deflection.
                    GAZE.put(name, new float[] {j.getAsJsonArray("gaze").get(0).getAsFloat(),
                        j.getAsJsonArray("gaze").get(1).getAsFloat()});
                }
            }
        } catch (Exception e) {
            Ronova.LOGGER.warn("title_layers.json: {}", e.toString());
        }
    }

    private static void readRows(JsonObject o, String key, java.util.List<float[]> out) {
        for (com.google.gson.JsonElement el : o.getAsJsonArray(key)) {
            JsonArray row = el.getAsJsonArray();
            float[] f = new float[row.size()];
            for (int i = 0; i < f.length; i++) f[i] = row.get(i).getAsFloat();
            out.add(f);
        }
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        // A t0 below 0 means idle. play sets it, and both clear and the END check reset it.
        if (t0 < 0) return;
        float t = (float) ((System.nanoTime() - t0) / 1.0e9);
        if (t > END) {
            t0 = -1L; // finished
            return;
        }
        // Layers are loaded on the first frame that plays, not at register.
        if (layers == null) load();

        // The fire and the rays are drawn before the pose push, so they work in GUI units, not
        // texture space.
        renderSideFire(g, t); // the fire hugs the screen edges behind the title, everything else drawn on top
        renderRays(g, t); // light rays hanging from above the screen
        // A 960 x 600 GUI gives min(0.5, 0.556) = 0.5, leaving bars above and below.
        final float fit = Math.min(g.guiWidth() / 1920f, g.guiHeight() / 1080f);
        g.pose().pushMatrix();
        g.pose().translate(g.guiWidth() / 2f, g.guiHeight() / 2f);
        g.pose().scale(fit, fit);
        g.pose().translate(-CX, -CY); // texture space 1920x1080, centered, aspect kept
        // final exit: everything fades out together within the last 0.8s, so at END the
        // logo is gone
        float fade = t < HOLD ? 1f : 1f - (t - HOLD) / (END - HOLD);
        // logo scale: swells by 6% until PEAK, then settles slowly down to 0.99 at END
        final float grow;
        // 0.9 is PEAK - FALL and 2.85 is END - PEAK. Both branches give 1.06 at PEAK, and at END
        // grow is 1.06 - 0.07 = 0.99. For the fade, t = 3.7 gives 0.5.
        if (t < FALL) grow = 1f;
        else if (t < PEAK) {
            grow = 1f + 0.06f * easeOut((t - FALL) / 0.9f);
        } else {
            // one long eased settle; it lands exactly on END
            grow = 1.06f - 0.07f * smooth((t - PEAK) / 2.85f);
        }
        // the eyes: once open and fully shown, each eye is drawn as base, roaming pupil and
        // lids; before that, or while fading out, its full layer grows in from the center
        float after = t - FALL;
        if (after > 0.02f) {
            float k = Mth.clamp((after - 0.02f) / 0.28f, 0f, 1f);
            float p = easeOut(k);
            // the gaze eases in once the eye has opened and out again before the fade-out
            float env = smooth((after - FALL) / 0.15f) * (1f - smooth((t - 2.95f) / 0.3f));
            // k reaches 1 at after = 0.30, so pupils can move from t = 0.65 on.
            boolean alive = k >= 1f && fade >= 0.999f; // pupils move only while the eye is fully shown
            for (int i = 0; i < EYES.size(); i++) {
                String name = EYE_NAMES.get(i);
                Layer base = EYES.get(i);
                Layer pupil = layers.get("pupil_" + name);
                Layer lids = layers.get("lids_" + name);
                var range = GAZE.get(name);
                if (alive && pupil != null && lids != null && range != null) {
                    // Adding i * 7919 gives each eye its own seed, so the eyes jump independently.
                    float[] gz = gaze(t, gazeSeed + i * 7919);
                    float dx = gz[0] * range[0] * env * GAZE_AMP;
                    float dy = gz[1] * range[1] * env * GAZE_AMP;
                    // Every layer scales about CX, CY rather than its own centre, so the composed
                    // logo grows as one piece.
                    draw(g, base, CX + (base.cx() - CX) * grow, CY + (base.cy() - CY) * grow, grow, 1f);
                    draw(g, pupil, CX + (pupil.cx() + dx - CX) * grow, CY + (pupil.cy() + dy - CY) * grow, grow, 1f);
                    draw(g, lids, CX + (lids.cx() - CX) * grow, CY + (lids.cy() - CY) * grow, grow, 1f);
                } else {
                    // opening or fading: the whole eye layer, grown out of the center
                    Layer e = layers.getOrDefault("full_" + name, base);
                    // Position and scale lerp from the centre at 0.3x out to the grown place. The
                    // alpha is full once k reaches about 0.59.
                    draw(g, e, Mth.lerp(p, CX, CX + (e.cx() - CX) * grow),
                        Mth.lerp(p, CY, CY + (e.cy() - CY) * grow), Mth.lerp(p, 0.3f, 1f) * grow, Math.min(1f, k * 1.7f) * fade);
                }
            }
        }

        // the eye ornament grows in from 85% along with the eyes
        Layer oeye = layers.get("ornament_eye");
        if (oeye != null && after > 0.02f) {
            float k = Mth.clamp((after - 0.02f) / 0.30f, 0f, 1f);
            draw(g, oeye, CX + (oeye.cx() - CX) * grow, CY + (oeye.cy() - CY) * grow,
                grow * Mth.lerp(easeOut(k), 0.85f, 1f), k * fade);
        }

        // flash: a soft glow band behind the title that widens on the beat and weakens
        // after PEAK
        if (after > 0f) {
            float in = Mth.clamp(after / 0.06f, 0f, 1f); // ramps in over 0.06s
            // weak falls to 0.28 at t = 3.3, when the fade-out takes over.
            float weak = t < PEAK ? 1f : 1f - 0.72f * easeOut((t - PEAK) / 2.05f);
            float sx = (0.55f + 0.45f * easeOut(after / 0.14f)) * grow * (1f + 0.12f * easeOut(Math.min(1f, after / 0.9f)));
            // The flash stays at y = 560 in texture space instead of scaling about CY.
            sprite(g, "title_flash.png", 2048, 512, CX, 560f, 1900f * sx, 560f * grow, 0xFFFFFF, in * weak * fade);
            sprite(g, "title_flash.png", 2048, 512, CX, 560f, 1500f * sx, 420f * grow, 0xFFFFFF, in * weak * fade);
            if (after < 0.40f) { // a hot, wider burst right after the beat, gone within 0.4s
                // Squaring b makes the burst fall off fast: at 0.2s it is down to 25%.
                float b = 1f - after / 0.40f;
                sprite(g, "title_flash.png", 2048, 512, CX, 560f, 2300f * grow, 700f * grow, 0xFFFFFF, b * b * fade);
            }
        }


        // the ornament slides up 140 units into place while fading in
        Layer orn = layers.get("ornament");
        if (orn != null && after > 0.02f) {
            float k = Mth.clamp((after - 0.02f) / 0.35f, 0f, 1f);
            float p = easeOut(k);
            draw(g, orn, CX + (orn.cx() - CX) * grow, CY + (orn.cy() - CY) * grow + 140f * (1f - p), grow, k * fade);
        }
        // area sparkle bursts, each swelling and shrinking in place over 0.62s
        for (float[] s : AREA.toArray(new float[0][])) {
            float k = (t - s[2]) / 0.62f;
            if (k <= 0f || k >= 1f) continue;
            float size = s[3] * Mth.sin(k * Mth.PI) * grow;
            sprite(g, "title_sparkle.png", 256, 256, CX + s[0] * grow, CY + s[1] * grow, size, size,
                s[4] > 0f ? 0x000000 : 0xFFFFFF, Math.min(1f, Mth.sin(k * Mth.PI) * 1.4f) * fade);
        }
        // the sparks, each swelling and shrinking in place over 0.66s
        for (float[] s : SPARKS.toArray(new float[0][])) {
            float k = (t - s[2]) / 0.66f;
            if (k <= 0f || k >= 1f) continue;
            float size = s[3] * Mth.sin(k * Mth.PI) * grow;
            sprite(g, "title_sparkle.png", 256, 256, CX + s[0] * grow, CY + s[1] * grow, size, size,
                s[4] > 0f ? 0x000000 : 0xFFFFFF,
                Math.min(1f, Mth.sin(k * Mth.PI) * 1.4f) * fade);
        }
        // falling feathers
        TitleFeathers.render(g, t, fade);
        // title fade-in: the scale glides from 2.3x down to 1 while the alpha arrives a
        // little early; afterwards the title follows the logo scale
        final float ts, ta;
        if (t < FALL) {
            float k = t / FALL;
            // At t = 0.175 (k = 0.5), ts = 2.3 - 1.3 * 0.25 = 1.975. At FALL, ts is 1, equal to
            // grow there, so the switch does not jump.
            ts = Mth.lerp(k * k, 2.3f, 1f);
            // The alpha is full from k ≈ 0.77, about 0.27s.
            ta = Mth.clamp(k * 1.3f, 0f, 1f);
        } else {
            ts = grow; // the same curve as the rest of the logo, no jump at the landing
            ta = 1f;
        }

        // the glow layer is drawn under the title
        Layer glow = layers.get("title_glow");
        Layer title = layers.get("title");
        // The glow is drawn first so the title lands on top of it.
        if (glow != null) draw(g, glow, CX + (glow.cx() - CX) * ts, CY + (glow.cy() - CY) * ts, ts, ta * fade);
        if (title != null) draw(g, title, CX + (title.cx() - CX) * ts, CY + (title.cy() - CY) * ts, ts, ta * fade);
        // a soft sheen runs across the landed title twice (0.95s per pass, 1.65s apart),
        // and the highlight glints flare and fade over their own points and times
        if (title != null && t > FALL) {
            sheen(g, title, CX + (title.cx() - CX) * ts, CY + (title.cy() - CY) * ts, ts, t, fade);
            for (float[] q : GLINTS) {
                // GLINTS rows hold x and y in texture space, start, duration and size, so each row
                // needs at least 5 numbers. Unlike the sparks, these positions are absolute and
                // scale about CX, CY.
                float k = (t - q[2]) / q[3];
                if (k <= 0f || k >= 1f) continue;
                float sz = q[4] * Mth.sin(k * Mth.PI) * ts;
                sprite(g, "title_sparkle.png", 256, 256, CX + (q[0] - CX) * ts, CY + (q[1] - CY) * ts,
                    sz, sz, 0xFFE0D8, Math.min(1f, Mth.sin(k * Mth.PI) * 1.5f) * fade);
            }
        }
        g.pose().popMatrix();
    }

    /**
     * The fire frame around the screen: a dark tint and a vignette, then animated flames up
     * both sides, along the bottom and, upside down, along the top; every tile crossfades
     * between two consecutive atlas frames. Finally the fine dots drift over it.
     */
    private static void renderSideFire(GuiGraphicsExtractor g, float t) {
        // The fire starts at t = 0.25.
        float after = t - FALL + 0.1f; // starts 0.1s before the title lands
        if (after <= 0f) return;
        float in = easeOut(after / 0.60f);
        float fade = t < HOLD ? 1f : 1f - (t - HOLD) / (END - HOLD);
        float a = in * fade;
        int w = g.guiWidth(), h = g.guiHeight();
        // a flat dark red tint over the whole screen, then the vignette stretched over it
        float m = Math.min(w, h);
        // Once fully faded in, the tint alpha peaks at 0.16 * 255 = 40.
        g.fill(0, 0, w, h, ARGB.color(Mth.clamp((int) (0.16f * a * 255f), 0, 255), 0x28, 0, 0x06));
        stretch(g, "title_vignette.png", 512, 288, 0f, 0f, w, h, 0xFFFFFF, a);
        // frame blend: 16 frames per second, each tile draws frame f0 and frame f1 on top,
        // so the tongues glide into the next frame instead of snapping
        float ft = t * 16f;
        // floorMod keeps the frame in 0..23 even for a negative ft. At t = 1.3, ft = 20.8 gives
        // frames 20 and 21 with mix 0.8.
        int f0 = Math.floorMod((int) Math.floor(ft), FIRE_N), f1 = (f0 + 1) % FIRE_N;
        float mix = ft - (float) Math.floor(ft);
        float grow = 0.55f + 0.45f * in;
        // sides: a column of flame tiles over the whole screen height on each side
        for (int side = 0; side < 2; side++) {
            g.pose().pushMatrix();
            if (side == 1) {
                // After the flip, x = 0 is the right screen edge and positive x points inward.
                g.pose().translate(w, 0);
                g.pose().scale(-1f, 1f); // the right side is the mirrored left edge
            }
            float tile = h * 0.80f;
            // half as wide as the tile is tall, offset per side so the columns don't line up
            float fw = tile * 0.50f * grow, off = side * tile * 0.43f;
            // Starting at -off lets the first tile hang above the screen, so the offset column
            // still covers the full height.
            for (float y = -off; y < h; y += tile) {
                fireFrame(g, "title_fire_side.png", 192, 384, f0, 0f, y, fw, tile, a * (1f - mix));
                fireFrame(g, "title_fire_side.png", 192, 384, f1, 0f, y, fw, tile, a * mix);
            }
            g.pose().popMatrix();
        }
        // bottom: a row of flame tiles along the lower edge
        float tileB = h * 0.95f;
        float fh = (tileB * 0.50f) * 0.75f * grow;
        for (float x = 0f; x < w; x += tileB) {
            // The +7 offset here and +15 on the top row keep the three edges from flickering in
            // step with the sides.
            fireFrame(g, "title_fire_bottom.png", 384, 192, (f0 + 7) % FIRE_N, x, h - fh, tileB, fh, a * (1f - mix));
            fireFrame(g, "title_fire_bottom.png", 384, 192, (f1 + 7) % FIRE_N, x, h - fh, tileB, fh, a * mix);
        }
        // top: the bottom row flipped upside down, a bit shorter and dimmer
        float fhT = fh * 0.80f;
        g.pose().pushMatrix();
        // Translating by fhT and flipping y maps the strip drawn at 0..fhT onto fhT..0, so the
        // flames hang down from the top edge.
        g.pose().translate(0f, fhT);
        g.pose().scale(1f, -1f);
        // shifted left so the tiles don't line up with the bottom row
        for (float x = -tileB * 0.37f; x < w; x += tileB) {
            fireFrame(g, "title_fire_bottom.png", 384, 192, (f0 + 15) % FIRE_N, x, 0f, tileB, fhT, a * 0.9f * (1f - mix));
            fireFrame(g, "title_fire_bottom.png", 384, 192, (f1 + 15) % FIRE_N, x, 0f, tileB, fhT, a * 0.9f * mix);
        }
        g.pose().popMatrix();
        // the fine dots: each drifts over its own lifetime, its brightness easing in and out
        for (float[] q : DOTS) {
            // DOTS rows hold x and y as screen fractions, start, lifetime, size, a colour flag,
            // and x/y drift speeds, so each row needs at least 8 numbers. k * q[3] is the seconds
            // since start, and the drift is scaled by the short side.
            float k = (t - q[2]) / q[3];
            if (k <= 0f || k >= 1f) continue;
            // ease in and out over the lifetime, with a faint sine flicker on top
            float tw = (float) Math.pow(Mth.sin(k * Mth.PI), 0.7)
                * (0.55f + 0.45f * Mth.sin(t * 24f + q[0] * 50f + q[1] * 31f));
            // Sizes are stored for a short side of 540. On a GUI whose short side is 1080, a
            // stored 3 draws 6 units.
            float size = q[4] * m / 540f;
            float x = q[0] * w + q[6] * k * q[3] * m;
            float y = q[1] * h + q[7] * k * q[3] * m;
            stretch(g, "title_dot.png", 64, 64, x - size / 2, y - size / 2, size, size,
                q[5] > 0.5f ? 0xFFB0A0 : 0xFF3A3A, tw * a);
            // larger dots get a faint sparkle around them, smaller ones stay flat discs
            if (size > 2.2f * m / 540f) {
                stretch(g, "title_sparkle.png", 256, 256, x - size * 1.6f, y - size * 1.6f,
                    size * 3.2f, size * 3.2f, 0xFFD0C8, tw * a * 0.8f);
            }
        }
    }

    /**
     * The light rays from title_edge.json: tall shafts hanging from just above the screen,
     * each swaying and breathing on its own phase, followed by the dust motes.
     */
    private static void renderRays(GuiGraphicsExtractor g, float t) {
        float after = t - FALL;
        if (after <= 0f) return;
        float a = easeOut(after / 0.8f) * (t < HOLD ? 1f : 1f - (t - HOLD) / (END - HOLD));
        int w = g.guiWidth(), h = g.guiHeight();
        // RAYS rows hold x fraction, base angle in radians, width fraction, alpha and phase, so
        // each row needs at least 5 numbers.
        for (float[] q : RAYS) {
            float breathe = 0.7f + 0.3f * Mth.sin(t * 1.4f + q[4]);
            // slow sway around the stored angle, per-ray phase so the beams never move in lockstep
            float ang = q[1] + 0.030f * Mth.sin(t * 0.7f + q[4] * 1.3f);
            // Making the ray 1.15h tall lets it reach past the bottom edge even though it starts
            // 0.06h above the top.
            float rw = q[2] * w, rh = h * 1.15f;
            g.pose().pushMatrix();
            g.pose().translate(q[0] * w, -0.06f * h); // origin a touch above the screen
            g.pose().rotate(ang);
            // Maps the 128 x 1024 texture onto rw x rh. Drawing from x = -64 centres it on the
            // origin, so each ray rotates about its top middle.
            g.pose().scale(rw / 128f, rh / 1024f);
            g.blit(RenderPipelines.GUI_TEXTURED, Ronova.id(DIR + "title_ray.png"),
                -64, 0, 0, 0, 128, 1024, 128, 1024,
                ARGB.color(Mth.clamp((int) (q[3] * breathe * a * 255f), 0, 255), 255, 255, 255));
            g.pose().popMatrix();
        }
        // dust motes: soft dots drifting over their lifetime with a slow flicker
        float m = Math.min(w, h);
        for (float[] q : DUST) {
            // DUST rows hold x and y as screen fractions, start, lifetime, size, and x/y drift, so
            // each row needs at least 7 numbers.
            float k = (t - q[2]) / q[3];
            if (k <= 0f || k >= 1f) continue;
            float tw = Mth.sin(k * Mth.PI) * (0.6f + 0.4f * Mth.sin(t * 9f + q[0] * 40f));
            float sz = q[4] * m / 540f;
            float x = q[0] * w + q[5] * k * q[3] * m;
            float y = q[1] * h + q[6] * k * q[3] * m;
            stretch(g, "title_dot.png", 64, 64, x - sz / 2, y - sz / 2, sz, sz, 0xFF9088, tw * a * 0.85f);
        }
    }

    /**
     * A bright band sweeping left to right across the title: the sheen texture is drawn in
     * vertical slices, each faded by its distance to the moving band.
     */
    private static void sheen(GuiGraphicsExtractor g, Layer l, float x, float y, float s, float t, float fade) {
        // the start times of the two passes
        float[] starts = {0.55f, 2.2f};
        // The passes run over 0.55-1.50s and 2.20-3.15s.
        for (float st : starts) {
            float p = (t - st) / 0.95f;
            if (p <= 0f || p >= 1f) continue;
            // pos runs from -0.15 to 1.15, so the band is fully off the title at p = 0 and at p =
            // 1.
            float pos = -0.15f + 1.3f * smooth(p); // the band enters left of the title and leaves right of it
            // The slice count follows from sw, so it exceeds 64 when pw is not a multiple of 64.
            // The last slice is trimmed by cw.
            int slices = 64, sw = Math.max(1, l.pw() / slices);
            float k = s * l.w() / l.pw();
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(k, k);
            for (int i = 0; i * sw < l.pw(); i++) {
                float u = (i + 0.5f) * sw / l.pw();
                // gaussian falloff around the band position
                float al = (float) Math.exp(-Math.pow((u - pos) / 0.070f, 2)) * 0.80f * fade;
                // At 0.15 from the band, the weight is exp(-(0.15 / 0.07)^2) * 0.8 ≈ 0.008, under
                // this cutoff, so only slices near the band are drawn.
                if (al < 0.01f) continue;
                // The sheen texture is sampled with the title layer's pixel size, so it must share
                // the title's pw x ph.
                int cw = Math.min(sw, l.pw() - i * sw);
                g.blit(RenderPipelines.GUI_TEXTURED, Ronova.id(DIR + "title_sheen.png"),
                    -l.pw() / 2 + i * sw, -l.ph() / 2, i * sw, 0, cw, l.ph(), l.pw(), l.ph(),
                    ARGB.color(Mth.clamp((int) (al * 255f), 0, 255), 255, 255, 255));
            }
            g.pose().popMatrix();
        }
    }

    /** One frame of a 6x4 flame atlas, stretched to the draw size. */
    private static void fireFrame(GuiGraphicsExtractor g, String name, int fw, int fh, int frame,
            float x, float y, float w, float h, float alpha) {
        // An alpha at or below 0.004 would give an alpha byte of 0 or 1, so the draw is skipped.
        if (alpha <= 0.004f) return;
        int u = (frame % FIRE_COLS) * fw, v = (frame / FIRE_COLS) * fh;
        // The atlas is 6 cells wide and FIRE_N / FIRE_COLS = 4 cells high. Each cell is drawn at
        // fw x fh from its region shrunk by 2px on every side, then scaled to w x h.
        int aw = FIRE_COLS * fw, ah = (FIRE_N / FIRE_COLS) * fh;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / fw, h / fh);
        // the cell is sampled 2px inset so neighbouring cells don't bleed in
        g.blit(RenderPipelines.GUI_TEXTURED, Ronova.id(DIR + name),
            0, 0, u + 2, v + 2, fw, fh, fw - 4, fh - 4, aw, ah,
            ARGB.color(Mth.clamp((int) (alpha * 255f), 0, 255), 255, 255, 255));
        g.pose().popMatrix();
    }

    /** A whole small texture tinted flat, stretched over the draw rect. */
    private static void stretch(GuiGraphicsExtractor g, String name, int pw, int ph, float x, float y, float w, float h, int rgb, float alpha) {
        // Anchored at the top-left (x, y), unlike sprite, which centres.
        if (alpha <= 0.004f || w <= 0.5f || h <= 0.5f) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / pw, h / ph);
        g.blit(RenderPipelines.GUI_TEXTURED, Ronova.id(DIR + name),
            0, 0, 0f, 0f, pw, ph, pw, ph,
            ARGB.color(Mth.clamp((int) (alpha * 255f), 0, 255), rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255));
        g.pose().popMatrix();
    }

    /**
     * Draws the layer centred on (x, y). For example, w = 400 with pw = 800 and s = 1 scales the
     * texture by 0.5.
     */
    private static void draw(GuiGraphicsExtractor g, Layer l, float x, float y, float s, float alpha) {
        if (alpha <= 0.004f) return;
        float k = s * l.w() / l.pw(); // pixel scale multiplied by world scale
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(k, k);
        g.blit(RenderPipelines.GUI_TEXTURED, l.tex(), -l.pw() / 2, -l.ph() / 2,
            0f, 0f, l.pw(), l.ph(), l.pw(), l.ph(),
            ARGB.color(Mth.clamp((int) (alpha * 255f), 0, 255), 255, 255, 255));
        g.pose().popMatrix();
    }

    /** A whole texture tinted flat, centered on (x, y) at the given size. */
    private static void sprite(GuiGraphicsExtractor g, String name, int pw, int ph, float x, float y, float w, float h, int rgb, float alpha) {
        if (alpha <= 0.004f || w <= 0.5f) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / pw, h / ph);
        g.blit(RenderPipelines.GUI_TEXTURED, Ronova.id(DIR + name),
            -pw / 2, -ph / 2, 0f, 0f, pw, ph, pw, ph,
            ARGB.color(Mth.clamp((int) (alpha * 255f), 0, 255), rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255));
        g.pose().popMatrix();
    }

    /**
     * Where the eyes look: a glance jumps to a fresh point and holds until the next jump,
     * with a fast small jitter on top. Returns the gaze in units of the travel toward the
     * eye edge, -1..1 per axis, 0 = resting point. Continuous in time and deterministic
     * per seed.
     */
    public static float[] gaze(float time, int seed) {
        // With GAZE_SLOT 0.12, time 1.0 falls in slot 8 (1.0 / 0.12 = 8.33).
        long slot = (long) Math.floor(time / GAZE_SLOT);
        long cur = lastJump(slot, seed);
        float[] to = gazePoint(cur, seed);
        // right after a jump, glide from the previous point to the new one instead of teleporting
        float since = time - cur * GAZE_SLOT;
        if (since < SACCADE) {
            // cur - 1 may be 0 or below, which gives the resting point at the centre.
            float[] from = gazePoint(lastJump(cur - 1, seed), seed);
            float k = smooth(since / SACCADE);
            to = new float[] {Mth.lerp(k, from[0], to[0]), Mth.lerp(k, from[1], to[1])};
        }
        // micro-saccades: two frequencies against each other per axis, so the jitter does
        // not fall into a rhythm
        float tx = 0.05f * (float) (Math.sin(time * 23.0 + seed) * 0.6 + Math.sin(time * 37.0 + seed * 1.7) * 0.4);
        float ty = 0.05f * (float) (Math.sin(time * 29.0 + seed * 0.9) * 0.6 + Math.sin(time * 41.0 + seed * 2.3) * 0.4);
        float x = to[0] + tx, y = to[1] + ty;
        float r = (float) Math.sqrt(x * x + y * y);
        // Points from gazePoint lie within radius 1, but the 0.05 jitter can push past it, so the
        // result is pulled back onto the unit circle.
        return r > 1f ? new float[] {x / r, y / r} : new float[] {x, y};
    }

    /** The last slot up to this one that jumped, looking back at most 40 slots; never below 0. */
    private static long lastJump(long slot, int seed) {
        // Walks back from slot. Slot 0 is never tested and stands for the resting start.
        for (int i = 0; i < 40 && slot > 0; i++, slot--) {
            if (hash01(slot, seed, 1) < GAZE_JUMP) return slot;
        }
        // Reached when slot hit 0, or when none of 40 slots jumped. In that case the slot 40 back
        // is treated as the jump, which caps the search at 40 hashes per call. Negative slots come
        // out as 0.
        return Math.max(slot, 0);
    }

    private static float[] gazePoint(long slot, int seed) {
        // Slot 0 and below always rest at the centre, so the gaze starts centred at time 0.
        if (slot <= 0 || hash01(slot, seed, 2) < 0.25f) return new float[] {0f, 0f}; // a quarter back to the front
        double a = hash01(slot, seed, 3) * Math.PI * 2.0;
        // The square root of a uniform value spreads points evenly by area. With the 0.30 floor,
        // the radius lies between about 0.55 and 1.
        float r = (float) Math.sqrt(0.30f + 0.70f * hash01(slot, seed, 4)); // rather out to the edges than the center
        return new float[] {(float) Math.cos(a) * r, (float) Math.sin(a) * r};
    }

    /** Hash of (slot, seed, salt) -> [0,1): deterministic noise without mutable RNG. */
    private static float hash01(long slot, int seed, int salt) {
        // Mixes slot, seed and salt into 64 bits, so each (slot, seed, salt) always yields the
        // same value with no shared Random state. The salt keeps the jump test, the centre test,
        // the angle and the radius independent within one slot.
        long h = slot * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 24 bits over 2^24 fit a float mantissa exactly, so the result lies in [0, 1) and
        // never reaches 1.
        return (h >>> 40) / (float) (1 << 24);
    }

    /** Cubic ease-out: a fast start and a long soft landing. */
    private static float easeOut(float x) {
        // Clamping lets callers pass times past either end; the curve holds at 0 or 1 there.
        x = Mth.clamp(x, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /** Symmetric ease in and out (smoothstep S-curve). */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
