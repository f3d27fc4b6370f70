/*
 * Draws a short, time-driven area effect around a cast point on the client. onCast builds a Cast
 * with randomized ribbons, crows, pillars and glints and adds it to a shared static list. render,
 * hooked into level rendering by register, ages each cast by wall-clock time, spawns streaks,
 * embers and revealed block faces as time passes, and drops casts older than END. It then submits
 * several custom geometry passes. Each pass rebuilds its quads from a snapshot of the casts,
 * deriving every position, size and fade from the elapsed time through smooth and travel, and
 * writes camera-relative vertices through strip, vtx, quadAdd, ring and face.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.look.EyeFeathers;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side effect of the eye gaze cast: ribbons, crows and their trails,
 * shockwave rings, light pillars, streaks, glints and revealed block faces.
 */
public final class EyeGazeFx {
    private EyeGazeFx() {}

    /**
     * Texture for the quad strips of ribbons and crow trails; BLOOM feeds the additive light pass
     * and ORN the block-face overlay.
     */
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/trail_soft.png");
    private static final Identifier BLOOM = Ronova.id("textures/entity/fx/soul_wisp.png");
    private static final Identifier ORN  = Ronova.id("textures/entity/fx/ornament_tile.png");
    private static final float END = 1.5f;         // lifetime of one cast in seconds
    /**
     * Effect radius in blocks, read from config on every call and truncated to a whole number, so
     * a configured 9.7 gives 9. All radial placement, the shock front and face timing scale with
     * it.
     */
    private static final float R() { return RonovaConfig.CROW_RADIUS.get().intValue(); }
    /**
     * Face texture coordinates are world coordinates divided by this, so the ornament pattern runs
     * on across neighbouring blocks and repeats every four blocks.
     */
    private static final float TILE = 4.0f;   // ornament blocks per repeat
    /**
     * Matches the span in faceAlpha, which is fully faded out 0.55 s after the front reaches a
     * face.
     */
    private static final float FACE_LIFE = 0.55f;  // face fade-in + fade-out duration
    private static final int RIBBONS = 11;
    private static final int CROWS = 30;             // crows per cast
    private static final float CROW_TRAIL_S = 0.22f; // crow trail length in seconds of flight
    /**
     * Packed light value meaning maximum block and sky light, so the effect ignores world
     * lighting.
     */
    private static final int FULL = 0xF000F0;

    /**
     * Shared random source for every randomized cast parameter and spawned particle.
     */
    private static final Random RND = new Random();

    private static final class Ribbon {
        /**
         * Start angle, angular length in radians, inner and outer radius, height above ground,
         * width, spin speed, wave phase and tilt of the ribbon's cross-section from horizontal.
         */
        float a0, arc, r0, r1, h, w, spin, phase, tilt;
    }

    /** A crow that flies out around the circle and slowly rises. */
    private static final class Crow {
        /**
         * Start angle, start radius, height above ground, launch speed, outward share of travel,
         * flap and bob phase, launch delay in seconds and model scale; dir is the sign of angular
         * travel.
         */
        float a0, r0, h, v0, outward, phase, appear, size;
        int dir;
    }

    private static final class Streak {
        /**
         * Spawn angle, spawn time in cast seconds, streak length in blocks and outward speed in
         * blocks per second.
         */
        float ang, born, len, speed;   // outward shard streak
    }

    private static final class Pillar {
        /**
         * Angle and distance from the centre, start time in cast seconds and full height in
         * blocks.
         */
        float ang, r, born, h;         // light pillar
    }

    private static final class Glint {
        /**
         * World position, start time in cast seconds, scale and base rotation; a rotation below
         * 3.14 also selects the gold tint.
         */
        Vec3 p; float born, size, rot; // glint mote
    }

    private static final class Cast {
        /**
         * caster is the entity id used to find its eyes, c the cast centre, air whether the cast
         * was airborne, gy the ground height, t0 the start in System.nanoTime units.
         */
        int caster; Vec3 c; boolean air; double gy; long t0; float seed;
        /**
         * streakAcc and emberAcc carry fractional spawn counts between frames; prevFront is the
         * front radius reached in the previous frame, starting at 0.
         */
        float streakAcc; float prevFront; float emberAcc;
        final List<Ribbon> ribbons = new ArrayList<>();
        final List<Crow> crows = new ArrayList<>();
        final List<Streak> streaks = new ArrayList<>();
        final List<Pillar> pillars = new ArrayList<>();
        final List<Glint> glints = new ArrayList<>();
        /**
         * Revealed faces keyed by packed block position and direction; each value is {birth time,
         * x, y, z, direction ordinal}.
         */
        final Map<Long, float[]> faces = new HashMap<>();
        /**
         * Set once the centre ember burst has been spawned, so it fires only once per cast.
         */
        boolean burst;
    }

    /**
     * All live casts; mutated by onCast, clear and the pruning in render.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Time of the previous render call in nanoseconds; -1 means no frame yet, which makes the
     * first dt zero.
     */
    private static long lastNs = -1;
    /**
     * Subdivisions along each face edge: 4 gives a 5 by 5 vertex grid and 16 cells per face.
     */
    private static final int FACE_N = 4;

    /**
     * Must be called once so render runs during level rendering; without it casts are stored but
     * never drawn.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(EyeGazeFx::render);
    }

    /**
     * Drops every live cast at once, including any faces and streaks they hold.
     */
    public static void clear() {
        CASTS.clear();
    }

    /**
     * Turns one network payload into a cast: aux().y is the ground height, and aux().x above 0.5
     * marks an airborne cast. All random layout is fixed here, so the render passes only evaluate
     * it against time.
     */
    public static void onCast(ClientLevel level, AbilityFxPayload p) {
        Cast c = new Cast();
        c.caster = p.entityId();
        c.c = p.pos();
        c.gy = p.aux().y;
        c.air = p.aux().x > 0.5;
        c.t0 = System.nanoTime();
        c.seed = RND.nextFloat() * 100f;

        // Stays 1, so ribbons and crows all turn the same way.
        int spinDir = 1;
        for (int i = 0; i < RIBBONS; i++) {
            Ribbon r = new Ribbon();
            // Even spacing plus up to 0.5 rad of jitter; with 11 ribbons the base step is about
            // 0.571 rad.
            r.a0 = (float) (i * Math.PI * 2.0 / RIBBONS + RND.nextFloat() * 0.5);
            r.arc = 1.6f + RND.nextFloat() * 1.8f;
            // Inner radius 15 to 50 percent of R and outer radius 75 to 105 percent, so each
            // ribbon spirals outward along its arc.
            r.r0 = R() * (0.15f + RND.nextFloat() * 0.35f);
            r.r1 = R() * (0.75f + RND.nextFloat() * 0.3f);
            r.h = 0.15f + RND.nextFloat() * 1.1f;
            r.w = 0.9f + RND.nextFloat() * 1.3f;
            // Initial angular speed; travel with k 3.2 caps total spin at spin / 3.2, about 1.4 to
            // 2.2 rad.
            r.spin = spinDir * (4.5f + RND.nextFloat() * 2.5f);
            r.phase = RND.nextFloat() * 6.283f;
            r.tilt = 0.25f + RND.nextFloat() * 0.6f;
            c.ribbons.add(r);
        }
        for (int i = 0; i < CROWS; i++) {
            Crow k = new Crow();
            k.a0 = (float) (i * Math.PI * 2.0 / CROWS + RND.nextFloat() * 0.3f);
            // Crows start near the rim, at 72 to 102 percent of R.
            k.r0 = R() * (0.72f + RND.nextFloat() * 0.3f);
            k.h = 0.6f + RND.nextFloat() * 2.4f;
            k.dir = spinDir;
            // With travel's k of 2.6, a crow covers at most v0 / 2.6 blocks of path: 11 gives
            // about 4.2, 16 about 6.2.
            k.v0 = 11f + RND.nextFloat() * 5f;   // launch speed
            k.outward = 0.02f + RND.nextFloat() * 0.05f; // share of travel that drifts outward
            k.phase = RND.nextFloat();
            k.appear = RND.nextFloat() * 0.08f;  // staggered burst
            k.size = 1.4f + RND.nextFloat() * 0.6f;
            c.crows.add(k);
        }
        // Fourteen pillars, evenly spaced with up to 0.4 rad of jitter, rising between 0.04 and
        // 0.26 s.
        for (int i = 0; i < 14; i++) {
            Pillar pl = new Pillar();
            pl.ang = (float) (i * Math.PI * 2.0 / 14 + RND.nextFloat() * 0.4);
            pl.r = R() * (0.55f + RND.nextFloat() * 0.45f);
            pl.born = 0.04f + RND.nextFloat() * 0.22f;
            pl.h = 4.0f + RND.nextFloat() * 4.0f;
            c.pillars.add(pl);
        }
        for (int i = 0; i < 60; i++) {
            Glint g = new Glint();
            double a = RND.nextDouble() * Math.PI * 2;
            // Square root of a uniform value spreads glints evenly over the disk area instead of
            // crowding the centre.
            double r = R() * Math.sqrt(RND.nextDouble());
            g.p = new Vec3(c.c.x + Math.cos(a) * r, c.gy + 0.3 + RND.nextDouble() * 3.0,
                    c.c.z + Math.sin(a) * r);
            g.born = 0.05f + RND.nextFloat() * 0.9f;
            g.size = 0.35f + RND.nextFloat() * 0.6f;
            g.rot = RND.nextFloat() * 6.283f;
            c.glints.add(g);
        }

        CASTS.add(c);
        // Sound plays two blocks above the cast centre.
        Sfx.at(RonovaSounds.PEEK_OPEN, c.c.add(0, 2, 0), 1.6f, 0.75f);
    }

    /**
     * Smoothstep clamped to 0..1: 0 at or below 0, 1 at or above 1, and 0.5 at x = 0.5. Most fades
     * below are built as smooth(ramp in) times 1 - smooth(ramp out).
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /**
     * Distance covered with speed decaying as v0·e^(-k·u); it approaches v0 / k. Example: v0 12, k
     * 2.6, u 0.5 gives 12·(1 - e^-1.3)/2.6, about 3.4.
     */
    private static float travel(float v0, float k, float u) {
        return v0 * (1f - (float) Math.exp(-k * u)) / k;  // flies out, decelerates to a stop
    }

    /**
     * Runs every rendered frame. It first advances simulation state for all casts, then submits
     * the geometry passes, each reading the same snapshot and recomputing t from its own start
     * time.
     */
    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Frame delta capped at 0.1 s, so a long stall spawns at most 22 streaks or 4 embers per
        // cast in one frame.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        // lastNs is updated before this return, so the first frame after an idle period still gets
        // a short dt.
        if (mc.level == null || CASTS.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Camera right and up axes in world space, used to build camera-facing quads.
        Vector3f cr = rot.transform(new Vector3f(1, 0, 0));
        Vector3f cu = rot.transform(new Vector3f(0, 1, 0));

        // Casts older than END seconds are removed before drawing, so every t below stays within 0
        // to 1.5.
        CASTS.removeIf(c -> (now - c.t0) / 1e9f > END);
        // The geometry callbacks read this copy, so changes to CASTS after this point do not alter
        // what they draw.
        List<Cast> snap = new ArrayList<>(CASTS);
        boolean paused = mc.isPaused();
        for (Cast c : snap) {
          float t = (now - c.t0) / 1e9f;
          // While paused, spawning and pruning are skipped; t itself keeps following wall-clock
          // time.
          if (paused) continue;
          if (!c.burst && t > 0.03f) {
            c.burst = true;   // one-time ember burst from the center
            for (int i = 0; i < 40; i++) {
                double a = RND.nextDouble() * Math.PI * 2;
                // Horizontal direction with an upward component of 0.15 to 0.65, scaled to 6 to 15
                // blocks per second.
                Vec3 v = new Vec3(Math.cos(a), 0.15 + RND.nextDouble() * 0.5, Math.sin(a))
                        .scale(6 + RND.nextDouble() * 9);
                SpearFx.ember(new Vec3(c.c.x, c.gy + 0.6, c.c.z), v, now);
            }
          }
          if (t < 0.32f) {      // outward streaks, only while the wave sweeps
            // Spawns 220 streaks per second: a dt of 0.016 adds 3.52, giving three streaks now and
            // carrying 0.52 to the next frame.
            c.streakAcc += dt * 220f;
            while (c.streakAcc >= 1f) {
                Streak s = new Streak();
                s.ang = RND.nextFloat() * 6.283f;
                s.born = t;
                s.len = 1.0f + RND.nextFloat() * 2.2f;
                s.speed = 28f + RND.nextFloat() * 18f;
                c.streaks.add(s);
                c.streakAcc -= 1f;
            }
          }
          // Streaks are drawn for 0.3 s after birth and then dropped.
          c.streaks.removeIf(s -> t - s.born > 0.3f);
          if (t >= 0.04f && t <= 0.34f) {    // reveal faces in the band swept by the front since last frame
            // Front radius grows linearly from 0 at 0.04 s to R at 0.30 s; born() uses the same
            // timing, so a face's birth time is when the front reaches it.
            float front = R() * Math.min(1f, (t - 0.04f) / 0.26000002f);
            // Scans a band leading the front by 1.2 blocks, capped at R + 1. On the first call
            // prevFront is 0, so the inner bound -1 takes the whole disk from the centre. Example:
            // R 10, t 0.17 gives front 5 and an outer bound of 6.2.
            spawnFaces(mc.level, c, c.prevFront <= 0 ? -1 : Math.min(c.prevFront + 1.2f, R() + 1f), Math.min(front + 1.2f, R() + 1f), t);
            c.prevFront = front;
          }
          // Faces whose birth is more than 0.61 s back are fully faded and are removed.
          c.faces.values().removeIf(f -> t - f[0] > 0.61f); // > FACE_LIFE + front lag

          if (t > 0.2f && t < 1.2f) {           // rising embers
            // 45 rising embers per second between 0.2 and 1.2 s, placed evenly over the disk up to
            // 2.4 blocks above ground.
            c.emberAcc += dt * 45f;
            while (c.emberAcc >= 1f) {
                double a = RND.nextDouble() * Math.PI * 2;
                double r = R() * Math.sqrt(RND.nextDouble());
                Vec3 p = new Vec3(c.c.x + Math.cos(a) * r, c.gy + 0.2 + RND.nextDouble() * 2.2,
                        c.c.z + Math.sin(a) * r);
                SpearFx.ember(p, new Vec3(RND.nextGaussian() * 0.2, 0.3 + RND.nextDouble() * 0.5,
                        RND.nextGaussian() * 0.2), now);
                c.emberAcc -= 1f;
            }
          }
        }

        // ribbons and crow trails (3D quad strips), one submit for all casts
        RenderType softType = FxTypes.shadersOn()
                ? (FxTypes.transIris(SOFT) != null ? FxTypes.transIris(SOFT) : FxTypes.softNoSort(SOFT))
                : FxTypes.layered(SOFT);
        // Every cast's ribbons and crow trails go into one geometry submission rather than one per
        // cast.
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(),
                softType, GeometryTiming.named("gazeRibbons",
                (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.t0) / 1e9f;
                for (Ribbon r : c.ribbons) ribbon(pose, buf, cam, c, r, t);
                for (Crow k : c.crows) {
                  // Time since this crow launched; its trail alpha fades in over 0.08 s and fades
                  // out from t 0.8 over 0.55 s, peaking at 0.6.
                  float u = t - k.appear;
                  if (u <= 0.01f) continue;   // not in the burst yet
                  float ca = smooth(u / 0.08f) * (1f - smooth((t - 0.8f) / 0.55f)) * 0.6f;
                  crowTrail(pose, buf, cam, c, k, u, ca);
                }
            }
                }));

        // eye flashes, shockwave rings, ground glow, light pillars and streaks
        boolean add = FxTypes.additiveIris();
        // Additive pass: brightness is carried in vertex colour, so colours are premultiplied by
        // each fade factor.
        ctx.submitNodeCollector().order(9).submitCustomGeometry(new PoseStack(),
                add ? FxTypes.glowIris(BLOOM) : FxTypes.glowAdd(BLOOM),
                GeometryTiming.named("gazeLight",
                (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.t0) / 1e9f;
                // cast flash and its fading echo
                float flash = smooth(t / 0.03f) * (1f - smooth((t - 0.04f) / 0.22f));
                float echo = (1f - smooth((t - 0.1f) / 0.45f)) * smooth(t / 0.05f);
                for (int e = 0; e < 2; e++) {   // glow on each of the caster's eyes
                    // Eye positions come from EyeFeathers; a null eye is skipped, so a caster
                    // without eyes gets no eye glow.
                    Vec3 eye = EyeFeathers.topEye(c.caster, e);
                    if (eye == null) continue;
                    quadAdd(pose, buf, cam, eye, cr, cu, 6f, 6f, flash, flash * 0.7f, flash * 0.68f);
                    quadAdd(pose, buf, cam, eye, cr, cu, 2.4f, 2.4f, flash, flash, flash);
                    quadAdd(pose, buf, cam, eye, cr, cu, 2.6f, 2.6f, echo * 0.95f, echo * 0.1f, echo * 0.1f);
                }
                for (int e = 0; e < 2; e++) {
                    Vec3 eye = EyeFeathers.topEye(c.caster, e);
                    if (eye == null) continue;
                    // Horizontal lens streak that fades out from 0.03 s over 0.3 s: a wide red
                    // quad of 14 by 0.35 with a white 7 by 0.14 core.
                    float fl = smooth(t / 0.03f) * (1f - smooth((t - 0.03f) / 0.3f));
                    quadAdd(pose, buf, cam, eye, cr, cu, 14f, 0.35f, fl, fl * 0.3f, fl * 0.22f);
                    quadAdd(pose, buf, cam, eye, cr, cu, 7f, 0.14f, fl, fl, fl);
                }
                // ground shockwave rings
                ring(pose, buf, cam, c, R() * 1.15f * smooth(t / 0.28f),
                        0.9f * (1f - smooth((t - 0.12f) / 0.3f)), 1.1f, 1f, 0.7f, 0.5f);
                // Second ring starts at 0.06 s, grows to 1.05·R by 0.4 s and fades out between 0.2
                // and 0.55 s.
                ring(pose, buf, cam, c, R() * 1.05f * smooth((t - 0.06f) / 0.34f),
                        0.75f * smooth((t - 0.06f) / 0.05f) * (1f - smooth((t - 0.2f) / 0.35f)),
                        1.8f, 1f, 0.1f, 0.08f);   // wider, darker second wave
                if (c.air) {   // rings at the caster's position when airborne
                    // Centre 0.9 above the cast position; passing the camera axes makes these
                    // rings face the viewer rather than lie flat.
                    Vec3 mid0 = new Vec3(c.c.x, c.c.y + 0.9, c.c.z);
                    ring(pose, buf, cam, mid0, cr, cu, R() * smooth(t / 0.28f),
                            0.8f * (1f - smooth((t - 0.12f) / 0.3f)), 1.1f, 1f, 0.7f, 0.5f);
                    ring(pose, buf, cam, mid0, cr, cu, R() * 0.95f * smooth((t - 0.06f) / 0.34f),
                            0.7f * smooth((t - 0.06f) / 0.05f) * (1f - smooth((t - 0.2f) / 0.35f)),
                            1.8f, 1f, 0.1f, 0.08f);
                }
                // ground glow
                float ember = smooth((t - 0.05f) / 0.1f) * (1f - smooth((t - 0.25f) / 1.0f)) * 0.45f;
                // Flat ground glow of side 2.3·R, lifted 0.03 above ground; it peaks near 0.15 s
                // at 0.45 and fades out until 1.25 s.
                quadAdd(pose, buf, cam, new Vec3(c.c.x, c.gy + 0.03, c.c.z), new Vector3f(1, 0, 0),
                        new Vector3f(0, 0, 1), R() * 2.3f, R() * 2.3f, ember, ember * 0.04f, ember * 0.05f);
                for (Pillar pl : c.pillars) {   // light pillars
                    float age = t - pl.born;
                    if (age < 0 || age > 0.45f) continue;
                    // Alpha over a pillar's 0.45 s life: in over 0.05 s, then out from 0.08 to
                    // 0.45 s; height grows to full by 0.12 s.
                    float a = smooth(age / 0.05f) * (1f - smooth((age - 0.08f) / 0.37f));
                    float hh = pl.h * smooth(age / 0.12f);   // grows upward
                    Vec3 base = new Vec3(c.c.x + Math.cos(pl.ang) * pl.r, c.gy,
                            c.c.z + Math.sin(pl.ang) * pl.r);
                    Vector3f vs = new Vector3f(cr.x, 0, cr.z);   // vertical, camera-facing
                    // When the camera's right axis has almost no horizontal part, no upright
                    // camera-facing width can be formed, so the pillar is skipped.
                    if (vs.lengthSquared() <= 1e-4f) continue;   // looking straight down
                    vs.normalize();
                    quadAdd(pose, buf, cam, base.add(0, hh / 2, 0), vs, new Vector3f(0, 1, 0),
                            0.6f, hh, a, a * 0.1f, a * 0.06f);   // wide bloom
                    quadAdd(pose, buf, cam, base.add(0, hh / 2, 0), vs, new Vector3f(0, 1, 0),
                            0.18f, hh * 0.9f, a, a * 0.85f, a * 0.7f); // hot core
                }
                // Flash glow at the centre, 0.9 above ground, plus a ground flash of side 2·R at
                // 0.04 above ground.
                Vec3 mid = new Vec3(c.c.x, c.gy + 0.9, c.c.z);
                quadAdd(pose, buf, cam, mid, cr, cu, 9f, 9f, flash, flash * 0.18f, flash * 0.16f);
                quadAdd(pose, buf, cam, mid, cr, cu, 3.5f, 3.5f, flash, flash * 0.8f, flash * 0.8f);
                quadAdd(pose, buf, cam, new Vec3(c.c.x, c.gy + 0.04, c.c.z), new Vector3f(1, 0, 0),
                        new Vector3f(0, 0, 1), R() * 2f, R() * 2f, flash * 0.7f, flash * 0.06f, flash * 0.06f);
                for (Streak s : c.streaks) {   // shard streaks racing out
                    float age = t - s.born;
                    // k runs 0 to 1 over the streak's 0.3 s life; alpha is in by k 0.12 and fades
                    // out from k 0.35 to 1.
                    float k = age / 0.3f;
                    float a = smooth(k / 0.12f) * (1f - smooth((k - 0.35f) / 0.65f));
                    float r0 = s.speed * age;
                    // A streak vanishes once its inner end passes R, and its outer end is clipped
                    // at R. Example: speed 30 at age 0.2 gives r0 6, so with R 5 it is skipped.
                    if (r0 > R()) continue;
                    float r1 = Math.min(R(), r0 + s.len);
                    Vec3 dirv = new Vec3(Math.cos(s.ang), 0, Math.sin(s.ang));
                    Vec3 m = new Vec3(c.c.x, c.gy + 0.05, c.c.z).add(dirv.scale((r0 + r1) / 2));
                    Vector3f ax = new Vector3f((float) dirv.x, 0, (float) dirv.z);
                    Vector3f ay = new Vector3f((float) -dirv.z, 0, (float) dirv.x);
                    // The quad lies flat along the streak's direction, its length spanning r0 to
                    // r1 and its width 0.18.
                    quadAdd(pose, buf, cam, m, ax, ay, r1 - r0, 0.18f, a, a * 0.5f, a * 0.48f);
                }
            }
                }));

        // gold/white glint motes pulsing across the area
        SpearFx.camRight = cr; SpearFx.camUp = cu; SpearFx.cam = cam;
        ctx.submitNodeCollector().order(10).submitCustomGeometry(new PoseStack(),
                FxTypes.layered(SpearFx.TEX),
                GeometryTiming.named("gazeGlints",
                (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.t0) / 1e9f;
                for (Glint g : c.glints) {
                    float age = t - g.born;
                    if (age < 0 || age > 0.35f) continue;
                    float k = age / 0.35f;
                    float a = smooth(k / 0.25f) * (1f - smooth((k - 0.4f) / 0.6f));
                    // Size swells to 1.3·size at mid-life and is 0.4·size at both ends of the 0.35
                    // s life.
                    float sz = g.size * (0.4f + 0.9f * (float) Math.sin(Math.PI * k));
                    // Roughly half the glints are gold, the rest a pale red, decided by their
                    // random base rotation.
                    boolean gold = g.rot < 3.14f;
                    float gg = gold ? 0.8f : 0.25f, gb = gold ? 0.4f : 0.15f;
                    // tinted star plus a smaller white star turning the other way
                    SpearFx.billboard(pose, buf, SpearFx.STAR, g.p, sz, g.rot + k * 1.5f,
                            1f, gg, gb, a);
                    SpearFx.billboard(pose, buf, SpearFx.STAR, g.p, sz * 0.55f,
                            g.rot + 0.785f - k, 1f, 1f, 1f, a);
                }
            }
                }));

        // ornament overlay on revealed block faces
        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(),
                FxTypes.soft(ORN),
                GeometryTiming.named("gazeFaces",
                (pose, buf) -> {
            // Faces are stored in spawnFaces; here each one is redrawn every frame with alpha from
            // its position and t.
            for (Cast c : snap) {
                float t = (now - c.t0) / 1e9f;
                for (float[] f : c.faces.values())
                    face(pose, buf, cam, c, f, t);
            }
                }));

        // 3D crows, only once the model is ready
        if (!Crow3D.ready()) return;
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(),
                FxTypes.softDepthNoSort(Crow3D.TEX),
                GeometryTiming.named("gazeCrows",
                (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.t0) / 1e9f;
                for (Crow k : c.crows) {
                    float u = t - k.appear;
                    if (u < 0f) continue;
                    // Dissolve is 1 at launch, reaches 0 by 0.1 s of flight, then climbs again
                    // from t 0.75 to reach 1 at 1.35 s.
                    float dissolve = Math.max(1f - smooth(u / 0.1f), smooth((t - 0.75f) / 0.6f));
                    if (dissolve >= 1f) continue;  // fully dissolved
                    Vec3 p1 = crowAt(c, k, u);
                    // Heading is taken from the position 0.03 s ahead, so the model points along
                    // its path.
                    Vec3 fwd = crowAt(c, k, u + 0.03f).subtract(p1);
                    float flapRate = 1.2f + 2.5f * (float) Math.exp(-u * 3f); // flaps faster right after launch
                    // Flap phase in 0..1; the rate decays from 3.7 to 1.2 flaps per second after
                    // launch.
                    float flap = (u * flapRate + k.phase) % 1.0f;
                    // Wing angle swings between -24 and 30 degrees across one flap.
                    float deg = 3f + 27f * (float) Math.cos(flap * 6.283f);
                    float fold = flap > 0.5f ? 0.6f * (float) Math.pow(Math.sin((flap - 0.5f) * 6.283f), 1.5) : 0f; // wings fold in the second half of the flap
                    // Raised only around this draw and reset right after, so other crow drawing
                    // keeps its default level of detail.
                    Crow3D.minLod = 2;      // cheaper LOD for the swarm
                    Crow3D.draw(pose, buf, cam, p1, fwd, k.size, deg, fold, 0.55f, dissolve);
                    Crow3D.minLod = 0;
                }
            }
                }));
    }

    /** Crow position: flies out decelerating along an arc around the center,
     *  drifting slightly outward and slowly rising. */
    private static Vec3 crowAt(Cast c, Crow k, float u) {
        // Path length s is turned into radial drift s·outward and arc angle; dividing by max(1,
        // r0) converts arc length to radians without blowing up near the centre.
        float s = travel(k.v0, 2.6f, u);
        float r = k.r0 + s * k.outward;
        float ang = k.a0 + k.dir * s * (1f - k.outward) / Math.max(1f, k.r0);
        // Height adds a rise of up to 0.5 over the first 1.2 s and a 0.08 bob per crow phase.
        return new Vec3(c.c.x + Math.cos(ang) * r, c.gy + k.h + 0.5 * smooth(u / 1.2f)
                + 0.08 * Math.sin(u * 3 + k.phase * 6), c.c.z + Math.sin(ang) * r);
    }

    /** Ribbon trail behind a crow — wake length ∝ speed, red near the head
     *  fading to dark and transparent toward the tail. */
    private static void crowTrail(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
            Cast c, Crow k, float u, float a0) {
        // Builds up to 11 cross-sections sampled back along the crow's own path over CROW_TRAIL_S
        // seconds and joins each to the previous one with strip.
        if (a0 <= 0.01f) return;
        int n = 10;
        Vec3 pl = null, pr = null; float pa = 0, pu = 0; float[] pc = null;
        for (int i = 0; i <= n; i++) {
            float x = i / (float) n;
            float uu = u - x * CROW_TRAIL_S;            // earlier along the arc
            // Stops where the sample would predate launch, so a crow 0.1 s old has a trail only
            // about half as long.
            if (uu < 0f) break;
            Vec3 p = crowAt(c, k, uu).add(0, 0.1 * x, 0); // tail drifts slightly upward
            Vec3 tan = crowAt(c, k, uu + 0.02f).subtract(p);
            // Cross of the path tangent with the view vector gives a width direction facing the
            // camera; a near-zero result is skipped.
            Vec3 side = tan.cross(cam.subtract(p));
            if (side.lengthSqr() < 1e-9) continue;
            // Width grows from 0.2·size at the head to 0.8·size at the tail.
            float w = (0.2f + 0.6f * x) * k.size;
            Vec3 half = side.normalize().scale(w / 2);
            // Alpha fades toward the tail, and the head section is cut to 40 percent so the trail
            // does not start with a hard edge.
            float a = a0 * (1f - smooth(x)) * (i == 0 ? 0.4f : 1f);
            float hot = 1f - smooth(x / 0.35f);          // red near the head, dark after
            float[] cc = {0.04f + 0.5f * hot, 0.01f + 0.02f * hot, 0.02f + 0.03f * hot};
            float uvx = x * 2f + u * 0.8f;
            Vec3 l = p.add(half), r = p.subtract(half);
            if (pl != null) strip(pose, buf, cam, pl, pr, l, r, pu, uvx, pa, a, pc, cc);
            pl = l; pr = r; pa = a; pu = uvx; pc = cc;
        }
    }

    /**
     * Draws one ribbon as a 29-section strip along a spiral arc from r0 to r1; alpha, spread,
     * spin, colour and width all follow t.
     */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                Cast c, Ribbon rb, float t) {
        float in = smooth(t / 0.05f);
        // Fades out between 0.55 and 1.3 s, so ribbons are gone before END.
        float out = 1f - smooth((t - 0.55f) / 0.75f);
        float a0 = 0.8f * in * out;
        if (a0 <= 0.01f) return;
        // Radii grow from 0 to full in 0.1 s, then widen a further 12 percent by 1.1 s.
        float spread = smooth(t / 0.1f) * (1f + 0.12f * smooth((t - 0.1f) / 1.0f));
        float spinAng = travel(rb.spin, 3.2f, t);   // spin decelerates quickly
        // ribbons darken over time
        float dark = smooth((t - 0.05f) / 0.35f);
        // Colour starts as bright red (1, 0.16, 0.18) and darkens to (0.38, 0.03, 0.05) between
        // 0.05 and 0.4 s.
        float cr0 = 1f - 0.62f * dark, cg0 = 0.16f - 0.13f * dark, cb0 = 0.18f - 0.13f * dark;
        float[] col = {cr0, cg0, cb0};
        // ribbons thin out over time
        float thin = 1f - 0.65f * smooth((t - 0.1f) / 0.6f);
        int n = 28;
        Vec3 pl = null, pr = null; float pa = 0, pu = 0;
        for (int i = 0; i <= n; i++) {
            float x = i / (float) n;
            double ang = rb.a0 + spinAng + x * rb.arc;
            float rr = (rb.r0 + (rb.r1 - rb.r0) * x) * spread;
            double cx = Math.cos(ang), cz = Math.sin(ang);
            float wave = 0.25f * (float) Math.sin(x * 9 + t * 7 + rb.phase);
            Vec3 mid = new Vec3(c.c.x + cx * rr, c.gy + rb.h + wave, c.c.z + cz * rr);
            // Width direction points outward from the centre, tilted upward by rb.tilt radians.
            Vec3 across = new Vec3(cx * Math.cos(rb.tilt), Math.sin(rb.tilt), cz * Math.cos(rb.tilt));
            // pinch at the ends, bulge in the middle
            float ends = smooth(x / 0.2f) * smooth((1f - x) / 0.3f);
            float w = rb.w * thin * (0.35f + 0.65f * ends) * (0.6f + 0.4f * (float) Math.sin(Math.PI * x));
            Vec3 l = mid.add(across.scale(w / 2));
            Vec3 r0 = mid.subtract(across.scale(w / 2));
            float a = a0 * ends;
            float u = x * rb.arc * 1.2f + t * 1.5f;   // texture scrolls with time
            if (pl != null) strip(pose, buf, cam, pl, pr, l, r0, pu, u, pa, a, col, col);
            pl = l; pr = r0; pa = a; pu = u;
        }
    }

    /** Flat ring on the ground around the cast center. */
    private static void ring(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Cast c, float rad, float a, float w, float red, float g, float b) {
        // Ground rings lie flat 0.06 above ground, spanned by the world x and z axes.
        ring(pose, buf, cam, new Vec3(c.c.x, c.gy + 0.06, c.c.z),
                new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), rad, a, w, red, g, b);
    }

    /** Ring around an arbitrary center in the plane spanned by ax/ay. */
    private static void ring(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Vec3 o, Vector3f ax, Vector3f ay,
                              float rad, float a, float w, float red, float g, float b) {
        // Draws a ring of 64 segments split into two concentric bands whose v coordinate runs 0 to
        // 0.5 to 1 from inside to outside. Example: rad 5, w 1.1 gives bands 3.9 to 4.45 and 4.45
        // to 5.55.
        if (a <= 0.01f || rad < 0.3f) return;
        int n = 64;
        float rin = Math.max(0, rad - w), rmid = Math.max(0, rad - w / 2), rout = rad + w / 2;
        // two radial bands, v running 0 → 0.5 → 1 across the ring width
        float cr = Math.min(1f, red * a), cg = Math.min(1f, g * a), cb = Math.min(1f, b * a);
        float[][] bands = {{rin, 0f, rmid, 0.5f}, {rmid, 0.5f, rout, 1f}};
        for (float[] bd : bands) {
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                double[][] p = {
                    {Math.cos(a0) * bd[0], Math.sin(a0) * bd[0]},
                    {Math.cos(a1) * bd[0], Math.sin(a1) * bd[0]},
                    {Math.cos(a1) * bd[2], Math.sin(a1) * bd[2]},
                    {Math.cos(a0) * bd[2], Math.sin(a0) * bd[2]} };
                float[] vv = {bd[1], bd[1], bd[3], bd[3]};
                // Second pass reverses the vertex order so the ring is visible from both sides.
                for (int w2 = 0; w2 < 2; w2++) {
                    for (int k = 0; k < 4; k++) {
                        int q = w2 == 0 ? k : 3 - k;
                        double px = o.x + ax.x * p[q][0] + ay.x * p[q][1];
                        double py = o.y + ax.y * p[q][0] + ay.y * p[q][1];
                        double pz = o.z + ax.z * p[q][0] + ay.z * p[q][1];
                        buf.addVertex(pose, (float) (px - cam.x), (float) (py - cam.y), (float) (pz - cam.z))
                                .setColor(cr, cg, cb, 1f).setUv(0.5f, vv[q])
                                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                                .setNormal(pose, 0, 1, 0);
                    }
                }
            }
        }
    }

    /** Strip segment between two cross sections, emitted with both windings
     *  so it is visible from either side. */
    private static void strip(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                               Vec3 pl, Vec3 pr, Vec3 l, Vec3 r,
                               float pu, float u, float pa, float a, float[] pc, float[] cc) {
        // front face
        vtx(pose, buf, cam, pl, pu, 0, pa, pc); vtx(pose, buf, cam, pr, pu, 1, pa, pc);
        vtx(pose, buf, cam, r, u, 1, a, cc); vtx(pose, buf, cam, l, u, 0, a, cc);
        // back face, reversed winding
        vtx(pose, buf, cam, l, u, 0, a, cc); vtx(pose, buf, cam, r, u, 1, a, cc);
        vtx(pose, buf, cam, pr, pu, 1, pa, pc); vtx(pose, buf, cam, pl, pu, 0, pa, pc);
    }

    /**
     * Records every exposed non-bottom face of a solid block whose column centre lies between r0
     * and r1 horizontally. putIfAbsent keeps the first birth time when bands overlap or a face was
     * seen before.
     */
    private static void spawnFaces(ClientLevel level, Cast c, float r0, float r1, float t) {
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        // Layer just below ground height; the scan covers four layers below and above it, nine in
        // all.
        int cy = (int) Math.floor(c.gy) - 1;
        // Half-width of the square scanned around the centre, one block beyond the band's outer
        // radius.
        int R = (int) Math.ceil(r1) + 1;
        for (int x = -R; x <= R; x++) {
            for (int z = -R; z <= R; z++) {
                int bx = (int) Math.floor(c.c.x) + x, bz = (int) Math.floor(c.c.z) + z;
                double d = Math.hypot(bx + 0.5 - c.c.x, bz + 0.5 - c.c.z);
                if (d < r0 || d > r1) continue;  // only the band between r0 and r1, not the whole disk
                for (int y = cy - 4; y <= cy + 4; y++) {   // four layers below and above the floor
                    bp.set(bx, y, bz);
                    if (!level.getBlockState(bp).isSolidRender()) continue;
                    for (Direction dir : Direction.values()) {
                        if (dir == Direction.DOWN) continue;
                        nb.set(bx + dir.getStepX(), y + dir.getStepY(), bz + dir.getStepZ());
                        // Faces hidden by a solid neighbour are not recorded.
                        if (level.getBlockState(nb).isSolidRender()) continue;
                        c.faces.putIfAbsent(bp.asLong() * 7 + dir.ordinal(),
                                new float[]{born((float) d), bx, y, bz, dir.ordinal()});
                    }
                }
            }
        }
    }

    private static float born(float d) {
        // Time at which the front reaches distance d: 0.04 s at the centre to 0.30 s at R and
        // beyond. Example: R 10, d 5 gives 0.04 + 0.5·0.26 = 0.17.
        return 0.04f + Math.min(d, R()) / R() * 0.26000002f;
    }

    /** Face alpha at a world point: fades in when the front reaches it, fades
     *  out afterwards and softens toward the field edge. */
    private static float faceAlpha(Cast c, Vec3 q, float t) {
        float d = (float) Math.hypot(q.x - c.c.x, q.z - c.c.z);
        float age = t - born(d);
        // Peaks at 0.5: in over 0.015 s, out from 0.165 to 0.55 s after the front arrives, and
        // softened to zero between R - 0.3 and R.
        return smooth(age / 0.015f) * (1f - smooth((age - 0.165f) / 0.385f))
                * 0.5f * (1f - smooth((d - R() + 0.3f) / 0.3f));
    }

    /** Ornament overlay on one block face, with per-vertex alpha from the
     *  world position of the front wave. */
    private static void face(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Cast c, float[] f, float t) {
        // Values come from the float array stored by spawnFaces; o lifts the quad just off the
        // block surface so it does not flicker against it.
        double x = f[1], y = f[2], z = f[3], o = 0.013;
        Direction d = Direction.values()[(int) f[4]];
        Vec3[] p;
        switch (d) {
            case UP -> p = new Vec3[]{new Vec3(x, y + 1 + o, z), new Vec3(x + 1, y + 1 + o, z),
                    new Vec3(x + 1, y + 1 + o, z + 1), new Vec3(x, y + 1 + o, z + 1)};
            case NORTH -> p = new Vec3[]{new Vec3(x, y + 1, z - o), new Vec3(x + 1, y + 1, z - o),
                    new Vec3(x + 1, y, z - o), new Vec3(x, y, z - o)};
            case SOUTH -> p = new Vec3[]{new Vec3(x + 1, y + 1, z + 1 + o), new Vec3(x, y + 1, z + 1 + o),
                    new Vec3(x, y, z + 1 + o), new Vec3(x + 1, y, z + 1 + o)};
            case WEST -> p = new Vec3[]{new Vec3(x - o, y + 1, z + 1), new Vec3(x - o, y + 1, z),
                    new Vec3(x - o, y, z), new Vec3(x - o, y, z + 1)};
            // Covers EAST; DOWN faces are never stored by spawnFaces.
            default -> p = new Vec3[]{new Vec3(x + 1 + o, y + 1, z), new Vec3(x + 1 + o, y + 1, z + 1),
                    new Vec3(x + 1 + o, y, z + 1), new Vec3(x + 1 + o, y, z)};
        }
        // subdivided grid so the alpha follows the front per vertex
        int n = FACE_N;
        Vec3[][] g = new Vec3[n + 1][n + 1];
        float[][] al = new float[n + 1][n + 1];
        boolean any = false;
        for (int i = 0; i <= n; i++) for (int j = 0; j <= n; j++) {
            double s = i / (double) n, r = j / (double) n;
            // Bilinear interpolation of the face's four corners gives a grid point, so alpha can
            // vary across one block face.
            Vec3 a0 = p[0].lerp(p[1], s), a1 = p[3].lerp(p[2], s);
            g[i][j] = a0.lerp(a1, r);
            al[i][j] = faceAlpha(c, g[i][j], t);
            any |= al[i][j] > 0.01f;
        }
        // Faces stored ahead of the front still have negative age and zero alpha, and are skipped
        // here.
        if (!any) return;   // nothing visible on this face
        float[] white = {1f, 1f, 1f};   // ornaments are untinted
        int[][] cell = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
            // Cells whose four corners together are almost invisible are skipped.
            if (al[i][j] + al[i + 1][j] + al[i + 1][j + 1] + al[i][j + 1] <= 0.01f) continue;
            for (int w2 = 0; w2 < 2; w2++) {
                for (int k0 = 0; k0 < 4; k0++) {
                    int k = w2 == 0 ? k0 : 3 - k0;
                    int gi = i + cell[k][0], gj = j + cell[k][1];
                    Vec3 q = g[gi][gj];
                    float u, v;
                    switch (d) {
                        case UP -> { u = (float) (q.x / TILE); v = (float) (q.z / TILE); }
                        // v uses negative height so the pattern is upright on side faces.
                        case NORTH, SOUTH -> { u = (float) (q.x / TILE); v = (float) (-q.y / TILE); }
                        default -> { u = (float) (q.z / TILE); v = (float) (-q.y / TILE); }
                    }
                    vtx(pose, buf, cam, q, u, v, al[gi][gj], white);
                }
            }
        }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 p, float u, float v, float a, float[] c) {
        // Vertex position is relative to the camera; alpha is clamped to 0..1 while colour is
        // passed unchanged.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(c[0], c[1], c[2], Math.max(0, Math.min(1, a))).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                .setNormal(pose, 0, 1, 0);
    }

    /** Two-sided quad whose brightness comes from the vertex color; alpha stays 1. */
    private static void quadAdd(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                 Vec3 c, Vector3f ax, Vector3f ay,
                                 float w, float h, float red, float g, float b) {
        // Skips quads too dim to show in the additive pass.
        if (red + g + b <= 0.01f) return;
        float hw = w / 2, hh = h / 2;
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        // Corner signs with ax as width and ay as height, matched to the uv corners on the line
        // above.
        float[][] sgn = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        for (int w2 = 0; w2 < 2; w2++) {
            for (int i = 0; i < 4; i++) {
                // Second winding runs the corners backwards, so the quad shows from both sides.
                int k = w2 == 0 ? i : 3 - i;
                double x = c.x + ax.x * hw * sgn[k][0] + ay.x * hh * sgn[k][1] - cam.x;
                double y = c.y + ax.y * hw * sgn[k][0] + ay.y * hh * sgn[k][1] - cam.y;
                double z = c.z + ax.z * hw * sgn[k][0] + ay.z * hh * sgn[k][1] - cam.z;
                buf.addVertex(pose, (float) x, (float) y, (float) z)
                        .setColor(Math.min(1f, red), Math.min(1f, g), Math.min(1f, b), 1f).setUv(uv[k][0], uv[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                        .setNormal(pose, 0, 1, 0);
            }
        }
    }
}
