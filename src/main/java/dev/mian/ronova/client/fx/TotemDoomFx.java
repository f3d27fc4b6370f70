package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.mixin.ParticleEngineAccessor;
import dev.mian.ronova.client.mixin.TrackingEmitterAccessor;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;

/**
 * Totem doom effect. For the local player: the totem cracks, an eye opens on its face and the totem
 * shatters into burning shards while the screen goes dark. For everyone else: scheduled world
 * particles and sounds at the entity.
 */
public final class TotemDoomFx {
    private static final Identifier GLOW = Ronova.id("textures/gui/death/glow.png");
    private static final Identifier EYE = Ronova.id("textures/gui/death/eye_black.png");
    private static final Identifier RAY = Ronova.id("textures/gui/death/ray.png");
    private static final Identifier VIGNETTE = Ronova.id("textures/gui/totem/vignette.png");
    private static final Identifier RING = Ronova.id("textures/gui/totem/ring.png");
    private static final Identifier SMOKE = Ronova.id("textures/gui/totem/smoke.png");
    private static final Identifier FEATHER = Ronova.id("textures/entity/fx/feather.png"); // 128x1024 strip
    private static final Identifier TOTEM = Identifier.withDefaultNamespace("textures/item/totem_of_undying.png");
    public static final int HOLD_AT = 20;

    // phase timeline (seconds since start)
    static final float T_HOLD = 1.0f;
    static final float T_EYE = 1.35f;
    static final float T_SHATTER = 2.4f;
    static final float T_DEATH = 3.2f;
    static final float T_END = 4.2f;

    // where the local totem is drawn on screen, as fractions of the gui size: center x/y, the u axis
    // and the v axis of one texture pixel - updated through totemOnScreen
    private static float tox = 0.5f;
    private static float toy = 0.44f;
    private static float tux = 0.0161f;
    private static float tuy = 0f;
    private static float tvx = 0f;
    private static float tvy = 0.0287f;
    // texture row of the face center
    static final float FACE_V = 6f;
    /**
     * Indexed MASK[v].charAt(u), 16 rows by 16 columns, matching the 16x16 totem texture.
     */
    private static final String[] MASK = { // the totem's silhouette, '#' marks opaque texture pixels
            "................",
            ".....######.....",
            "....########....",
            "....########....",
            "....########....",
            "....########....",
            "....########....",
            "....########....",
            ".##############.",
            ".##############.",
            "..############..",
            "....########....",
            "....########....",
            ".....######.....",
            ".....######.....",
            "......####......" };

    /**
     * -1 means no local roll is running. render and holding test for this.
     */
    private static long t0 = -1L;
    private static boolean shattered;
    /**
     * Points are in crack-space units around the origin. A segment shows once grow exceeds grow0
     * and is full at grow1.
     */
    private static final List<float[]> CRACKS = new ArrayList<>(); // x0, y0, x1, y1, grow0, grow1, width
    private static final List<float[]> SCREEN_CRACKS = new ArrayList<>(); // same format, screen-sized
    /**
     * u0, v0, w and h are texels. cx and cy are texel centers. Velocities are in totem sizes. life
     * is seconds.
     */
    private static final List<float[]> PIECES = new ArrayList<>(); // u0, v0, w, h, cx, cy, vx, vy, ang0, spin, life
    private static final List<float[]> FEATHERS = new ArrayList<>(); // dx, dy, vx, vy, ang0, spin, size, delay
    private static final List<float[]> EMBERS = new ArrayList<>();    // vx, vy, life, size, phase
    private static final List<float[]> SMOKES = new ArrayList<>();    // angle, radius, size, rot0, spin
    private static final Random RND = new Random();
    private static long seed;

    /**
     * kind 0 is the crack burst, anything else the shatter. at is a System.nanoTime deadline.
     */
    private record World(int entityId, Vec3 pos, long at, int kind) {}
    private static final List<World> WORLD = new ArrayList<>();

    private TotemDoomFx() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("totem_doom"), TotemDoomFx::render);
        Services.Client.HOOKS.onClientTick(TotemDoomFx::tickWorld);
    }

    public static void onStart(ClientLevel level, AbilityFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // world-side crack and shatter, timed to the local roll
        WORLD.add(new World(payload.entityId(), payload.pos(), now + 1_000_000_000L, 0));
        WORLD.add(new World(payload.entityId(), payload.pos(), now + (long)(T_SHATTER * 1e9), 1));
        // only the dying player gets the screen effect
        if (mc.player == null || mc.player.getId() != payload.entityId()) return;
        t0 = now;
        // Every per-frame Random(seed ^ k) is seeded from this value, so rays, chips and rising
        // embers keep one layout for the whole roll instead of reshuffling each frame.
        seed = now;
        cue = 0;
        // in first person the vanilla totem particle emitter on the player is dropped and replaced by
        // our own spark spray in front of the eyes
        if (mc.options.getCameraType().isFirstPerson()) {
            ((ParticleEngineAccessor)mc.particleEngine).ronova$trackingEmitters().removeIf(em -> ((TrackingEmitterAccessor)em).ronova$entity() == mc.player);
            sparkTicks = 26;
        }
        shattered = false;
        CRACKS.clear();
        SCREEN_CRACKS.clear();
        PIECES.clear();
        FEATHERS.clear();
        EMBERS.clear();
        SMOKES.clear();
        Random rnd = new Random(now);
        // Totem cracks: 8 of length 0.62 to 0.92 half-sides in 5 segments. Screen cracks: 9 of
        // length 1.0 to 1.6 in 8 segments, scaled later by 0.62 h.
        buildCracks(CRACKS, rnd, 8, 0.62f, 0.3f, 5, 1.7f);
        buildCracks(SCREEN_CRACKS, rnd, 9, 1.0f, 0.6f, 8, 1.3f);
        for (int i = 0; i < 12; i++) {
            SMOKES.add(new float[] {
                    (float)(i * Math.PI * 2 / 12 + rnd.nextFloat() * 0.4), // direction
                    0.75f + 0.25f * rnd.nextFloat(),                        // radius from screen center (in half-diagonals)
                    0.55f + 0.35f * rnd.nextFloat(),                        // sprite size (in half-diagonals)
                    rnd.nextFloat() * 6.28f,                                // initial rotation
                    (rnd.nextFloat() - 0.5f) * 0.6f});                      // rotation speed
        }
    }

    /** Random-walk crack lines fanning out from the origin, with occasional side branches. */
    private static void buildCracks(List<float[]> out, Random rnd, int n, float len0, float lenVar, int segs, float w0) {
        // Distance along a crack is divided by this to give the grow0 and grow1 fractions. For the
        // totem cracks, (0.62 + 0.3) * 1.15 = 1.058, so a segment starting 0.5 along begins to
        // show once grow passes 0.47.
        float total = (len0 + lenVar) * 1.15f;
        for (int i = 0; i < n; i++) {
            // Cracks are spread evenly around the circle, each jittered by up to a quarter of its
            // slot.
            double ang = (i + (rnd.nextFloat() - 0.5f) * 0.5f) * Math.PI * 2 / n;
            float len = len0 + lenVar * rnd.nextFloat();
            float x = 0, y = 0, d = 0;
            for (int k = 0; k < segs; k++) {
                // Three bends in ten are sharp, up to ±0.45 rad. The rest stay within ±0.125.
                ang += (rnd.nextFloat() - 0.5f) * (rnd.nextFloat() < 0.3f ? 0.9f : 0.25f);
                float step = len / segs * (0.8f + 0.4f * rnd.nextFloat());
                float nx = x + (float)Math.cos(ang) * step, ny = y + (float)Math.sin(ang) * step;
                // Width tapers along the crack. With 5 segments the last one is 1 - 0.6 * 4/5 =
                // 0.52 of w0.
                float w = w0 * (1f - 0.6f * k / segs);
                out.add(new float[] { x, y, nx, ny, d / total, (d + step) / total, w });
                // Branches only leave interior joints and start growing when their parent segment
                // ends.
                if (k >= 1 && k <= segs - 2 && rnd.nextFloat() < 0.55f) {
                    double fa = ang + (rnd.nextBoolean() ? 1 : -1) * (0.5 + 0.5 * rnd.nextFloat());
                    float fl = step * (0.6f + 0.6f * rnd.nextFloat());
                    out.add(new float[] { nx, ny, nx + (float)Math.cos(fa) * fl, ny + (float)Math.sin(fa) * fl,
                            (d + step) / total, (d + step + fl) / total, w * 0.6f });
                }
                x = nx;
                y = ny;
                d += step;
            }
        }
    }

    /** Updates where the local totem is drawn on screen. */
    public static void totemOnScreen(float ox, float oy, float ux, float uy, float vx, float vy) {
        tox = ox; toy = oy;
        tux = ux; tuy = uy;
        tvx = vx; tvy = vy;
    }

    /** True while the local roll is running and the totem has not shattered yet. */
    public static boolean holding() {
        return t0 >= 0 && !shattered;
    }

    /** {dx, dy, roll} - the held totem trembles harder as the charge climbs. */
    public static float[] shake() {
        // Returns null before T_HOLD, after the shatter and when no roll runs, so callers must
        // handle null.
        if (t0 < 0 || shattered) return null;
        float t = (System.nanoTime() - t0) / 1e9f;
        if (t < T_HOLD) return null;
        // k goes 0 to 1 over the 1.4 s from T_HOLD to T_SHATTER. The offset then grows from 0.003
        // to 0.021 and the roll to 3.5.
        float k = Math.min(1f, (t - T_HOLD) / (T_SHATTER - T_HOLD));
        float amp = 0.003f + 0.018f * k * k;
        return new float[] {
                amp * (float)Math.sin(t * 61f), amp * (float)Math.sin(t * 47f + 1.3),
                3.5f * k * k * (float)Math.sin(t * 37f) };
    }

    /** Remaining ticks of the first-person spark spray. */
    private static int sparkTicks;
    private static int cue; // 0 charge, 1 crack played, 2 eye-open played

    private static void tickWorld(Minecraft mc) {
        if (sparkTicks > 0 && mc.player != null && mc.level != null) {
            sparkTicks--;
            Vec3 eye = mc.player.getEyePosition();
            Vec3 look = mc.player.getLookAngle();
            for (int i = 0; i < 9; i++) {
                // Spray centers lie 2.5 to 4 blocks ahead of the eyes, each particle on a 0.6
                // sphere around it. 26 ticks * 9 gives 234 particles.
                Vec3 c = eye.add(look.scale(2.5 + RND.nextDouble() * 1.5));
                Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize();
                mc.level.addParticle(ParticleTypes.TOTEM_OF_UNDYING, c.x + d.x * 0.6, c.y + d.y * 0.6, c.z + d.z * 0.6,
                        d.x * 0.35, d.y * 0.35 + 0.1, d.z * 0.35);
            }
        }
        // local sound cues: crack and charge at T_HOLD, the eye opening at T_EYE
        if (t0 >= 0 && !shattered) {
            // The cue only moves forward, so each sound plays once. The else-if allows at most one
            // cue per tick; if a tick jumps past T_EYE, the eye sound follows on the next tick.
            float tt = (System.nanoTime() - t0) / 1e9f;
            if (cue == 0 && tt >= T_HOLD) {
                cue = 1;
                Sfx.local(RonovaSounds.SHIELD_CRACK, 0.9f, 0.85f);
                Sfx.local(RonovaSounds.DEATH_CHARGE, 0.7f, 1.15f);
            } else if (cue == 1 && tt >= T_EYE) {
                cue = 2;
                Sfx.local(RonovaSounds.PEEK_OPEN, 1.0f, 0.9f);
            }
        }
        // the roll shatters locally at T_SHATTER while the screen effect stays alive until T_END
        if (t0 >= 0 && !shattered && (System.nanoTime() - t0) / 1e9f >= T_SHATTER) shatterLocal(mc);

        if (WORLD.isEmpty() || mc.level == null) return;
        long now = System.nanoTime();
        // Walk backward because due entries are removed by index.
        for (int i = WORLD.size() - 1; i >= 0; i--) {
            World w = WORLD.get(i);
            if (now < w.at()) continue;
            WORLD.remove(i);
            Entity e = mc.level.getEntity(w.entityId());
            // anchor on the entity's current position - the recorded pos is only the fallback
            Vec3 c = e != null ? e.position().add(0, e.getBbHeight() * 0.6, 0) : w.pos();
            // The local player already hears these sounds through the local cues, so the world
            // copies are skipped for them.
            boolean self = mc.player != null && mc.player.getId() == w.entityId();
            if (w.kind() == 0) {
                if (!self) Sfx.at(RonovaSounds.SHIELD_CRACK, c, 0.9f, 0.8f);
                for (int k = 0; k < 24; k++) { // embers drawn inward around the body
                    // Y is squashed before normalizing, giving a flattened shell of radius 1.6.
                    // The velocity is -0.08 times the offset, so the embers drift inward.
                    Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 0.6, RND.nextGaussian()).normalize().scale(1.6);
                    mc.level.addParticle(RonovaParticles.EMBER, c.x + d.x, c.y + d.y, c.z + d.z, -d.x * 0.08, -d.y * 0.08, -d.z * 0.08);
                }
            } else {
                if (!self) {
                    Sfx.at(RonovaSounds.SHIELD_SHATTER, c, 1.0f, 1.15f);
                    Sfx.at(RonovaSounds.DEATH_DOOM, c, 0.7f, 1.0f);
                }
                FeatherFx.burst(c, 10, 0.3f, 0.3, 1.2);
                for (int k = 0; k < 70; k++) { // sparks and embers bursting outward
                    Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize();
                    double sp = 0.15 + RND.nextDouble() * 0.35;
                    mc.level.addParticle(k % 2 == 0 ? RonovaParticles.SPARK : RonovaParticles.EMBER,
                            c.x + d.x * 0.3, c.y + d.y * 0.3, c.z + d.z * 0.3, d.x * sp, d.y * sp, d.z * sp);
                }
                for (int k = 0; k < 16; k++) { // vanilla totem particles on top of it
                    Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize().scale(0.3);
                    mc.level.addParticle(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, d.x, d.y + 0.1, d.z);
                }
            }
        }
    }

    private static void shatterLocal(Minecraft mc) {
        shattered = true;
        if (mc.player != null) mc.player.itemActivation().reset(); // the roll is over
        Sfx.local(RonovaSounds.SHIELD_SHATTER, 1.0f, 1.1f);
        Sfx.local(RonovaSounds.DEATH_DOOM, 0.9f, 1.0f); // in the player's own ear - the shared world copy is muted for them
        // big shards: a random tiling of small rectangles that fits inside the mask
        Random rnd = new Random(seed ^ 0x5eedL);
        float px = 1f / 16;
        boolean[][] used = new boolean[16][16];
        // {2, 2} is listed twice, so it is picked 2 times in 5 against 1 in 5 for each other
        // shape.
        int[][] shapes = {{3, 3}, {3, 2}, {2, 3}, {2, 2}, {2, 2}};
        List<int[]> cells = new ArrayList<>();
        for (int v = 0; v < 16; v++)
            for (int u = 0; u < 16; u++)
                if (MASK[v].charAt(u) == '#') cells.add(new int[] {u, v});
        Collections.shuffle(cells, rnd);
        for (int[] c : cells) {
            // A cell already covered by an earlier shard is skipped, so each opaque pixel ends up
            // in exactly one shard.
            if (used[c[1]][c[0]]) continue;
            // try a few larger shapes before falling back to a single pixel
            int pw = 1, ph = 1;
            // Five random picks, then fall back to 1x1. That always fits, because the cell itself
            // is opaque and unused.
            for (int tries = 0; tries < 5; tries++) {
                int[] sh = shapes[rnd.nextInt(shapes.length)];
                if (fits(used, c[0], c[1], sh[0], sh[1])) { pw = sh[0]; ph = sh[1]; break; }
            }
            for (int y = c[1]; y < c[1] + ph; y++)
                for (int x = c[0]; x < c[0] + pw; x++) used[y][x] = true;
            float x = c[0] + pw / 2f, y = c[1] + ph / 2f;
            // The outward direction is measured from (8, 6), the face row FACE_V, in units of the
            // whole totem width.
            float dx = (x - 8) * px, dy = (y - 6) * px;
            // The 0.01 floor keeps a shard centered on the face from dividing by zero.
            float dl = Math.max(0.01f, (float)Math.hypot(dx, dy));
            // outward speed away from the face center, a little stronger for pieces close to it
            float sp = (0.25f + 1.1f * rnd.nextFloat() * rnd.nextFloat()) * (0.7f + 0.3f * Math.min(1f, 0.2f / dl));
            // vy gets an extra -0.25 so the burst leans upward. Life is 0.65 to 1.15 s.
            PIECES.add(new float[] { c[0], c[1], pw, ph, x, y, dx / dl * sp + (rnd.nextFloat() - 0.5f) * 0.4f,
                    (dy / dl * sp - 0.25f) + (rnd.nextFloat() - 0.5f) * 0.3f, rnd.nextFloat() * 0.6f - 0.3f,
                    (rnd.nextFloat() - 0.5f) * 5.0f, 0.65f + 0.5f * rnd.nextFloat() });
        }
        for (int i = 0; i < 60; i++) { // the fire inside the shards flaring and going out
            double a = rnd.nextDouble() * Math.PI * 2;
            float sp = 0.6f + 2.4f * rnd.nextFloat();
            EMBERS.add(new float[] { (float)Math.cos(a) * sp, (float)Math.sin(a) * sp - 0.3f, 0.5f + 0.9f * rnd.nextFloat(),
                    0.012f + 0.02f * rnd.nextFloat(), rnd.nextFloat() * 6.28f });
        }
        for (int i = 0; i < 7; i++) { // a few feathers thrown mostly upward
            double a = -Math.PI / 2 + (rnd.nextFloat() - 0.5f) * Math.PI * 1.6;
            float sp = 0.5f + 0.5f * rnd.nextFloat();
            FEATHERS.add(new float[] { 0, 0, (float)Math.cos(a) * sp, (float)Math.sin(a) * sp * 0.7f,
                    rnd.nextFloat() * 6.28f, (rnd.nextFloat() - 0.5f) * 3.0f, 0.07f + 0.05f * rnd.nextFloat(), rnd.nextFloat() * 0.12f });
        }
    }

    private static boolean fits(boolean[][] used, int u, int v, int pw, int ph) {
        // Bounds are checked before MASK is indexed.
        if (u + pw > 16 || v + ph > 16) return false;
        for (int y = v; y < v + ph; y++)
            for (int x = u; x < u + pw; x++)
                if (used[y][x] || MASK[y].charAt(x) != '#') return false;
        return true;
    }

    /**
     * No bounds check: callers must keep u + sz and v + sz within 16.
     */
    private static boolean opaque(int u, int v, int sz) {
        for (int y = v; y < v + sz; y++)
            for (int x = u; x < u + sz; x++)
                if (MASK[y].charAt(x) == '#') return true;
        return false;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (t0 < 0) return;
        Minecraft mc = Minecraft.getInstance();
        // Losing the player ends the effect at once.
        if (mc.player == null) { t0 = -1; return; }
        float t = (System.nanoTime() - t0) / 1e9f;
        // Only t0 is reset here; onStart clears the lists before the next roll.
        if (t > T_END) { t0 = -1; return; }
        int w = g.guiWidth(), h = g.guiHeight();
        float cx = tox * w, cy = toy * h; // the local totem's on-screen center this frame
        // The v axis points down the texture, so -2 v moves from the center row 8 up to the face
        // row FACE_V = 6.
        float fx = cx + -2f * tvx * w, fy = cy + -2f * tvy * h; // face center, two texture pixels above the totem center
        // Sixteen texels times the on-screen length of one v step. With the defaults and h = 270
        // that is 16 * 7.75 = 124 px.
        float side = 16f * (float)Math.hypot(tvx * w, tvy * h); // totem size in screen px

        if (!shattered) {
            // Ramps from 0.3 s to T_SHATTER.
            float k = smooth((t - 0.3f) / (T_SHATTER - 0.3f));
            float beat = t >= T_EYE ? heartbeat(t - T_EYE) : 0f;
            // red vignette closing in, pulsing with the heartbeat once the eye is open
            vignette(g, w, h, 2.1f - 0.7f * k - 0.12f * beat,
                    ARGB.color((int)(190 * k + 50 * beat), 22 + (int)(30 * beat), 0, 6));
            if (t >= T_HOLD) {
                float q = t - T_HOLD;
                // glow behind the totem
                float gl = smooth(q / 0.8f);
                ShieldCrackHud.sprite(g, GLOW, cx, cy, side * 2.2f, side * 2.2f, 0f, ARGB.color((int)(150 * gl), 200, 10, 30));
                // dark red tint creeping over the totem, with a slow hot pulse on top
                float grow = smooth(q / 1.1f);
                totemOverlay(g, w, h, ARGB.color((int)(150 * grow), 70, 0, 8));
                float hot = 0.5f + 0.5f * (float)Math.sin(t * 7f);
                totemOverlay(g, w, h, ARGB.color((int)(40 * grow * hot), 255, 40, 60));
                // cracks race across the totem and chips spall off their ends
                cracks(g, CRACKS, fx, fy, side * 0.5f * 0.62f, side * 0.5f, grow, t, 1f, 1f, 1f);
                chips(g, fx, fy, side, q, grow);
                if (t >= T_EYE) {
                    float o = smooth((t - T_EYE) / 0.45f);
                    float ew = side * 0.58f;
                    // slowly rotating ray fan around the face
                    Random rr = new Random(seed ^ 0xe7eL);
                    for (int i = 0; i < 10; i++) {
                        float a = (float)(i * Math.PI * 2 / 10 + rr.nextFloat() * 0.4 + t * 0.25);
                        ray(g, fx, fy, a, side * (0.55f + 0.5f * rr.nextFloat()) * o, side * (0.04f + 0.05f * rr.nextFloat()),
                                ARGB.color((int)(120 * o * (0.6f + 0.4f * beat)), 255, 60, 80));
                    }
                    ShieldCrackHud.sprite(g, GLOW, fx, fy, ew * 1.6f, ew * 0.7f * (0.3f + 0.7f * o), 0f, ARGB.color((int)(230 * o), 255, 20, 45));
                    // the eye opens from a slit on the face: a red outer copy under a pale core
                    eye(g, fx, fy, ew * 1.08f, o, ARGB.color((int)(160 * Math.min(1f, o * 2)), 255, 30, 50));
                    eye(g, fx, fy, ew, o, ARGB.color((int)(255 * Math.min(1f, o * 2)), 255, 150, 158));
                    float pulse = 0.5f + 0.5f * (float)Math.sin(t * 9f);
                    ShieldCrackHud.sprite(g, GLOW, fx, fy, side * 0.18f, side * 0.18f, 0f, ARGB.color((int)(200 * o * pulse), 255, 40, 60));
                }
            }
            // Before the shatter, nothing below is drawn.
            return;
        }

        // ---- shattered ----
        float q = t - T_SHATTER;
        float dur = T_DEATH - T_SHATTER;
        // Closing reaches 1 at q = 0.95 s, 0.15 s after T_DEATH.
        float closing = smooth(q / (dur + 0.15f)); // how far the darkness has closed in
        // Stays 0 until T_DEATH, then runs 0 to 1 over the last second, so fade goes from 1 to 0.
        float after = Math.max(0f, t - T_DEATH) / (T_END - T_DEATH);
        float fade = 1f - smooth(after);
        // the vignette tightens, smoke drifts in and embers rise as the screen goes dark
        vignette(g, w, h, 1.4f - 1.1f * closing,
                ARGB.color((int)((190 + 60 * closing) * fade), (int)(26 - 16 * closing), 0, 6));
        smoke(g, w, h, closing, q, fade);
        risingEmbers(g, w, h, q, closing, fade);
        // a large dim eye opens over the darkness at the end
        float bq = (q - (dur - 0.55f)) / 0.55f;
        if (bq > 0f) {
            float bo = smooth(bq) * fade;
            float bw = w * 0.85f;
            ShieldCrackHud.sprite(g, GLOW, w / 2f, h / 2f, bw * 1.2f, bw * 0.45f * bo, 0f, ARGB.color((int)(110 * bo), 160, 0, 20));
            eye(g, w / 2f, h / 2f, bw, 0.15f + 0.85f * smooth(bq), ARGB.color((int)(200 * bo), 120, 6, 16));
            ShieldCrackHud.sprite(g, GLOW, w / 2f, h / 2f, bw * 0.08f, bw * 0.08f, 0f, ARGB.color((int)(230 * bo), 255, 70, 80));
        }
        // cracks spread across the screen from the face
        float sg = smooth((q - 0.05f) / 0.3f);
        // Both axes use h so the screen cracks stay round on wide screens. A glow of 0.4 switches
        // on tip glints and the pale core.
        cracks(g, SCREEN_CRACKS, fx, fy, h * 0.62f, h * 0.62f, sg, t, 1f, fade * (1f - 0.6f * closing), 0.4f);
        // shockwave ring + rays at the moment of the shatter
        float rq = q / 0.55f;
        if (rq < 1f) {
            // sqrt makes the ring rush out and then slow, from 0.4 to 4 sides.
            float rs = side * (0.4f + 3.6f * (float)Math.sqrt(rq));
            ShieldCrackHud.sprite(g, RING, fx, fy, rs * 2, rs * 2, 0f, ARGB.color((int)(230 * (1 - rq) * (1 - rq)), 255, 120, 130));
        }
        float lq = q / 0.6f;
        if (lq < 1f) {
            Random rr = new Random(seed ^ 0xa11L);
            for (int i = 0; i < 16; i++) {
                float a = (float)(i * Math.PI * 2 / 16 + rr.nextFloat() * 0.3);
                float len = h * (0.35f + 0.45f * rr.nextFloat()) * (0.4f + 0.6f * smooth(lq * 2));
                float wid = side * (0.05f + 0.08f * rr.nextFloat());
                ray(g, fx, fy, a, len, wid, ARGB.color((int)(200 * (1 - lq) * (1 - lq)), 255, 70, 90));
            }
        }
        // detonation flash over the eye
        float fl = Math.max(0f, 1f - q / 0.4f);
        if (fl > 0f) {
            float s = side * (0.5f + 1.6f * (1 - fl));
            ShieldCrackHud.sprite(g, GLOW, fx, fy, s * 4, s * 4, 0f, ARGB.color((int)(170 * fl), 230, 20, 45));
            ShieldCrackHud.sprite(g, GLOW, fx, fy, s * 1.3f, s * 1.3f, 0f, ARGB.color((int)(255 * fl * fl), 255, 236, 236));
        }
        // the small eye on the face fades out after the burst
        float ea = Math.max(0f, 1f - q / (dur + 0.3f));
        if (ea > 0f) {
            ShieldCrackHud.sprite(g, GLOW, fx, fy, side * 0.95f, side * 0.4f * ea, 0f, ARGB.color((int)(200 * ea * fade), 255, 20, 45));
            eye(g, fx, fy, side * 0.58f * (1 + 0.1f * q), ea * ea, ARGB.color((int)(235 * ea * fade), 255, 120, 130));
        }
        // shards: exponential drag, a light downward tug while they tumble
        float px = side / 16f;
        for (float[] s : PIECES) {
            // Lifetime is per shard. Once it has passed, the shard is gone for good.
            float life = q / s[10];
            if (life >= 1f) continue;
            // Distance covered under exponential drag is (1 - e^(-2.4q)) / 2.4, which levels off
            // at about 0.417, so a shard's own push carries it at most 0.417 * velocity * side.
            // The 0.9 * q * q tug keeps growing after that.
            float k = (float)(1 - Math.exp(-q * 2.4)) / 2.4f;
            // start point: the shard's place on the totem as it is drawn this frame
            float bx = cx + (s[4] - 8) * tux * w + (s[5] - 8) * tvx * w;
            float by = cy + (s[4] - 8) * tuy * h + (s[5] - 8) * tvy * h;
            float x = bx + s[6] * k * side, y = by + (s[7] * k + 0.9f * q * q) * side;
            float rot = s[8] + s[9] * k;
            // shards burn as they fly: the glow grows, the body reddens and chars, then fades out
            float burn = smooth((life - 0.1f) / 0.45f);
            float a = (1 - smooth((life - 0.7f) / 0.3f)) * fade * (1f - 0.6f * closing);
            float shrink = 1f - 0.5f * smooth((life - 0.5f) / 0.5f);
            // fire glow around the shard
            ShieldCrackHud.sprite(g, GLOW, x, y, Math.max(s[2], s[3]) * px * (1.6f + 2.0f * burn), Math.max(s[2], s[3]) * px * (1.6f + 2.0f * burn), 0f,
                    ARGB.color((int)(150 * a * (0.4f + 0.6f * burn)), 255, 30, 50));
            // red stays, green and blue fall with burn and ash
            float ash = smooth((life - 0.55f) / 0.4f);
            int tint = ARGB.color((int)(255 * a), (int)(255 - 190 * ash), (int)((255 - 200 * burn) * (1 - 0.8f * ash)), (int)((255 - 190 * burn) * (1 - 0.8f * ash)));
            // tumble in 3D: a spinning shard narrows to a sliver when edge-on
            float tumble = 0.25f + 0.75f * Math.abs((float)Math.cos(s[9] * 0.6f * q + s[8]));
            // Copies 35 ms and 70 ms behind, the older one fainter.
            for (int tr = 2; tr >= 1; tr--) { // two faint trailing copies
                float qq = Math.max(0f, q - tr * 0.035f);
                float kk = (float)(1 - Math.exp(-qq * 2.4)) / 2.4f;
                float tx = bx + s[6] * kk * side, ty = by + (s[7] * kk + 0.9f * qq * qq) * side;
                piece(g, s, tx, ty, s[8] + s[9] * kk, px * shrink, tumble, ARGB.color((int)(70 * a / tr * (1f - burn * 0.5f)), 255, 60, 70));
            }
            // A 1.18x red copy drawn under the tinted body reads as a burning rim.
            piece(g, s, x, y, rot, px * shrink * 1.18f, tumble, ARGB.color((int)(200 * a * (0.3f + 0.7f * burn)), 255, 50, 60));
            piece(g, s, x, y, rot, px * shrink, tumble, tint);
        }
        // flickering embers from the burst
        for (float[] e : EMBERS) {
            float life = q / e[2];
            if (life >= 1f) continue;
            float k = (float)(1 - Math.exp(-q * 3)) / 3f;
            float x = fx + e[0] * k * side, y = fy + (e[1] * k + 0.2f * q * q) * side;
            float tw = 0.7f + 0.3f * (float)Math.sin(q * 25 + e[4]);
            float a = (1 - life) * tw * fade;
            float s = e[3] * h * (1 - 0.5f * life);
            ShieldCrackHud.sprite(g, GLOW, x, y, s * 3, s * 3, 0f, ARGB.color((int)(170 * a), 255, 40, 50));
            ShieldCrackHud.sprite(g, GLOW, x, y, s, s, 0f, ARGB.color((int)(255 * a), 255, 225, 200));
        }
        // the feathers, drawn from the first frame of the feather strip
        for (float[] f : FEATHERS) {
            // Each feather waits up to 0.12 s before it appears.
            float fq = q - f[7];
            if (fq <= 0) continue;
            float k = (float)(1 - Math.exp(-fq * 2.2)) / 2.2f;
            float x = fx + (f[2] * k + 0.03f * (float)Math.sin(fq * 3 + f[4])) * h;
            float y = fy + (f[3] * k + 0.09f * fq * fq) * h;
            float a = smooth(fq / 0.15f) * (1 - smooth((fq - 0.9f) / 0.6f)) * fade;
            float s = f[6] * h;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().rotate(f[4] + f[5] * fq + 0.3f * (float)Math.sin(fq * 4)); // turn with the fall
            // The strip is 128 wide and each frame 256 tall. Scaling by s / 256 makes a frame s
            // tall, and the -64, -128 offset centers it on the pose origin.
            g.pose().scale(s / 256f, s / 256f);
            g.blit(RenderPipelines.GUI_TEXTURED, FEATHER, -64, -128, 0, 0, 128, 256, 128, 1024, ARGB.color((int)(255 * a), 255, 255, 255));
            g.pose().popMatrix();
        }
    }

    private static void piece(GuiGraphicsExtractor g, float[] s, float x, float y, float rot, float scale, float tumble, int color) {
        // The top byte is alpha. Draws below 2 would not show and are skipped.
        if (color >>> 24 < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(rot);
        g.pose().scale(scale * tumble, scale);
        // Shifts by half the shard in texels after scaling, so the shard spins about its own
        // center.
        g.pose().translate(-s[2] / 2, -s[3] / 2);
        g.blit(RenderPipelines.GUI_TEXTURED, TOTEM, 0, 0, s[0], s[1], (int)s[2], (int)s[3], 16, 16, color);
        g.pose().popMatrix();
    }

    /** Draws the tinted totem texture with the same on-screen transform as the held totem. */
    private static void totemOverlay(GuiGraphicsExtractor g, int w, int h, int color) {
        if (color >>> 24 < 2) return;
        g.pose().pushMatrix();
        // Columns are the u and v texel axes and the center, mapping texel coordinates straight to
        // gui pixels.
        g.pose().mul(new Matrix3x2f(tux * w, tuy * h, tvx * w, tvy * h, tox * w, toy * h));
        g.blit(RenderPipelines.GUI_TEXTURED, TOTEM, -8, -8, 0, 0, 16, 16, 16, 16, color);
        g.pose().popMatrix();
    }

    /** Small chips spalling off the ends of grown cracks while the charge builds, drifting down as
     *  they fade. */
    private static void chips(GuiGraphicsExtractor g, float fx, float fy, float side, float q, float grow) {
        Random rr = new Random(seed ^ 0xc41L);
        float span = T_SHATTER - T_HOLD;
        for (int i = 0; i < 28; i++) {
            // Births fall between 0.15 s and span - 0.05 = 1.35 s after T_HOLD.
            float born = 0.15f + rr.nextFloat() * (span - 0.2f);
            float life = 0.35f + 0.3f * rr.nextFloat();
            // All random draws for a chip happen before the skip test, so each chip keeps the same
            // birth, crack, direction and size on every frame. CRACKS must be non-empty here;
            // onStart always fills it before t0 is set.
            float[] c = CRACKS.get(rr.nextInt(CRACKS.size()));
            double a = rr.nextDouble() * Math.PI * 2;
            float sp = 0.25f + 0.5f * rr.nextFloat(), sz = 0.02f + 0.015f * rr.nextFloat();
            float lq = (q - born) / life;
            // Only segments that have finished growing shed chips.
            if (lq <= 0 || lq >= 1 || c[5] > grow) continue;
            float x = fx + c[2] * side * 0.5f * 0.62f + (float)Math.cos(a) * sp * lq * life * side,
                  y = fy + c[3] * side * 0.5f + ((float)Math.sin(a) * sp * lq * life + 0.4f * lq * lq * life) * side;
            float s = side * sz * (1 - 0.5f * lq);
            int al = (int)(255 * (1 - lq));
            ShieldCrackHud.sprite(g, GLOW, x, y, s * 4, s * 4, 0f, ARGB.color(al / 2, 255, 40, 60));
            g.fill((int)(x - s / 2), (int)(y - s / 2), (int)(x + s / 2) + 1, (int)(y + s / 2) + 1, ARGB.color(al, 245, 205, 110));
        }
    }

    /** Embers rising from the bottom of the screen as it goes dark. */
    private static void risingEmbers(GuiGraphicsExtractor g, int w, int h, float q, float closing, float fade) {
        if (closing <= 0.05f) return;
        Random rr = new Random(seed ^ 0x3e3L);
        for (int i = 0; i < 40; i++) {
            float x0 = rr.nextFloat() * w, sp = 0.15f + 0.25f * rr.nextFloat(), ph = rr.nextFloat();
            float sz = 0.004f + 0.006f * rr.nextFloat();
            // The % 1 loops each ember from 1.05 h up to -0.05 h and back to the bottom.
            float y = h * (1.05f - (q * sp + ph) % 1f * 1.1f);
            float x = x0 + (float)Math.sin(q * 2 + i) * h * 0.02f;
            float s = h * sz;
            float a = closing * fade * (0.5f + 0.5f * (float)Math.sin(q * 9 + i * 1.7f));
            ShieldCrackHud.sprite(g, GLOW, x, y, s * 5, s * 5, 0f, ARGB.color((int)(120 * a), 255, 40, 50));
            ShieldCrackHud.sprite(g, GLOW, x, y, s * 1.6f, s * 1.6f, 0f, ARGB.color((int)(230 * a), 255, 200, 170));
        }
    }
    private static float heartbeat(float t) {
        // 1.25 cycles a second, with a double pulse at 0.05 and 0.22 of each cycle, the second at
        // 0.7 strength.
        float ph = ((t * 1.25f) % 1f);
        float b1 = (float)Math.exp(-Math.pow((ph - 0.05f) / 0.04f, 2));
        float b2 = (float)Math.exp(-Math.pow((ph - 0.22f) / 0.05f, 2)) * 0.7f;
        return Math.min(1f, b1 + b2);
    }

    private static void vignette(GuiGraphicsExtractor g, int w, int h, float s, int color) {
        if (color >>> 24 < 2) return;
        // s > 1 draws the texture larger than the screen, centered.
        float vw = w * s, vh = h * s;
        float x0 = (w - vw) / 2, y0 = (h - vh) / 2;
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(vw / 512f, vh / 512f);
        g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, 512, 512, 512, 512, color);
        g.pose().popMatrix();
        // once the texture is smaller than the screen, fill the border around it
        if (s < 1f) {
            // Rounding toward the texture leaves no unfilled sliver at its edge.
            int ix0 = (int)Math.ceil(x0), iy0 = (int)Math.ceil(y0);
            int ix1 = (int)Math.floor(x0 + vw), iy1 = (int)Math.floor(y0 + vh);
            // Top and bottom bands span the full width, and the side bands fit between them, so
            // corners are not blended twice.
            g.fill(0, 0, w, iy0, color);
            g.fill(0, iy1, w, h, color);
            g.fill(0, iy0, ix0, iy1, color);
            g.fill(ix1, iy0, w, iy1, color);
        }
    }

    /** Dark red smoke puffs drifting in from the edges and slowly turning as the screen closes. */
    private static void smoke(GuiGraphicsExtractor g, int w, int h, float closing, float q, float fade) {
        if (closing <= 0.01f) return;
        float diag = (float)Math.hypot(w, h) / 2f;
        for (float[] s : SMOKES) {
            float dist = diag * s[1] * (1.05f - 0.6f * closing); // drifting inward as it closes
            // The ring of puffs is stretched wider than it is tall.
            float x = w / 2f + (float)Math.cos(s[0]) * dist * 1.1f;
            float y = h / 2f + (float)Math.sin(s[0]) * dist * 0.8f;
            float size = diag * s[2] * (1.1f + 0.5f * closing);
            // Full strength once closing reaches 2/3.
            int col = ARGB.color((int)(200 * smooth(closing * 1.5f) * fade), 70, 4, 14);
            ShieldCrackHud.sprite(g, SMOKE, x, y, size, size, s[3] + s[4] * q, col);
        }
    }

    /** Draws the grown part of each crack in three passes - wide red glow, dark body, bright core -
     *  with glints on some finished tips when glow is below 1. */
    private static void cracks(GuiGraphicsExtractor g, List<float[]> list, float cx, float cy, float sx, float sy, float grow, float t, float wMul, float alpha, float glow) {
        if (grow <= 0 || alpha <= 0.01f) return;
        // Width unit scales with gui height against a 270 px reference, so cracks look the same at
        // any gui scale.
        float px = g.guiHeight() / 270f * wMul;
        // Pass is the outer loop, so every glow lies under every dark body, which lies under every
        // core.
        for (int pass = 0; pass < 3; pass++) for (float[] c : list) {
            if (c[4] >= grow) continue;
            // A partly grown segment is drawn up to the fraction of its span that grow has
            // reached.
            float f = c[5] <= grow ? 1 : (grow - c[4]) / (c[5] - c[4]);
            float x0 = cx + c[0] * sx, y0 = cy + c[1] * sy;
            float x1 = cx + (c[0] + (c[2] - c[0]) * f) * sx, y1 = cy + (c[1] + (c[3] - c[1]) * f) * sy;
            float sw = c[6] * px;
            switch (pass) {
                case 0 -> ShieldCrackHud.line(g, x0, y0, x1, y1, sw * 4.5f, ARGB.color((int)(110 * alpha * glow), 230, 15, 40));
                case 1 -> ShieldCrackHud.line(g, x0, y0, x1, y1, sw * 1.6f, ARGB.color((int)(240 * alpha), 30, 0, 6));
                default -> {
                    float fl = 0.65f + 0.35f * (float)Math.sin(t * 13 + c[4] * 20);
                    // every fourth finished tip glints like a shard catching the light
                    if (glow < 1f && f >= 1f && ((int)(c[4] * 997)) % 4 == 0) {
                        float tw = Math.max(0f, (float)Math.sin(t * 5 + c[4] * 31));
                        float st = sw * 5 * tw;
                        ShieldCrackHud.sprite(g, GLOW, x1, y1, st * 2.6f, st * 0.3f, 0.4f, ARGB.color((int)(220 * tw * alpha), 255, 235, 240));
                        ShieldCrackHud.sprite(g, GLOW, x1, y1, st * 0.3f, st * 2.6f, 0.4f, ARGB.color((int)(220 * tw * alpha), 255, 235, 240));
                    }
                    ShieldCrackHud.line(g, x0, y0, x1, y1, sw * 0.7f, glow < 1f
                            ? ARGB.color((int)(240 * fl * alpha), 255, 200, 205)
                            : ARGB.color((int)(255 * fl * alpha), 255, 60, 80));
                }
            }
        }
    }

    private static void ray(GuiGraphicsExtractor g, float cx, float cy, float a, float len, float wid, int color) {
        if (color >>> 24 < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(a);
        // The ray texture is 512x64 and anchored at its left middle, so it reaches outward from
        // the center.
        g.pose().scale(len / 512f, wid / 64f);
        g.blit(RenderPipelines.GUI_TEXTURED, RAY, 0, -32, 0, 0, 512, 64, 512, 64, color);
        g.pose().popMatrix();
    }

    private static void eye(GuiGraphicsExtractor g, float x, float y, float ew, float open, int color) {
        if (color >>> 24 < 2 || open <= 0.01f) return;
        // The 0.86 ratio makes the visible eye, not the whole texture, span ew.
        float tw = ew / 0.86f; // texture is wider than the visible eye
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // open squashes the eye vertically
        g.pose().scale(tw / 1024f, (tw / 1024f) * open);
        g.blit(RenderPipelines.GUI_TEXTURED, EYE, -542, -245, 0, 0, 1024, 512, 1024, 512, color);
        g.pose().popMatrix();
    }

    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        // Clamped smoothstep: 0 below 0, 1 above 1, with flat ends.
        return x * x * (3 - 2 * x);
    }

    /**
     * CRACKS and SCREEN_CRACKS stay as they are; onStart rebuilds them before any use.
     */
    public static void clear() {
        t0 = -1;
        shattered = false;
        WORLD.clear();
        PIECES.clear();
        FEATHERS.clear();
        EMBERS.clear();
        SMOKES.clear();
    }
}
