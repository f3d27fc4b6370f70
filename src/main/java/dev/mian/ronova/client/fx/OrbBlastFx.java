package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Orb blast: all FX drawn from one shared 2x3-grid atlas (textures/entity/fx/orb_fx.png). */
public final class OrbBlastFx {
    private static final Identifier TEX = Ronova.id("textures/entity/fx/orb_fx.png");
    /**
     * Packed full block and sky light, so the effect ignores world lighting.
     */
    private static final int FULL = 0x00F000F0;
    private static final float LIFE = 3.0f;
    private static final double SPREAD_TAU = 0.22;

    /**
     * Chosen each frame in render(). quad() reads it to decide whether to emit the reverse
     * winding.
     */
    private static RenderType type;

    /** One cell of the 2x3 atlas, as u0,v0 (top-left); each cell is DU wide and DV high. */
    private static final float DU = 0.5f, DV = 1f / 3f;
    private static final float[] GLOW = {0 * DU, 0 * DV};   // glow
    private static final float[] STAR = {1 * DU, 0 * DV};   // 4-point star
    private static final float[] PLUME = {0 * DU, 1 * DV};  // fire ribbon
    private static final float[] PUFF = {1 * DU, 1 * DV};   // soft smoke puff
    private static final float[] SPHERE = {0 * DU, 2 * DV}; // sphere shading

    private static final class Plume {
        Vec3 dir; double reach, width, len, rise, stagger; float tint, spin;
    }

    private static final class Ember {
        Vec3 p, v; float life, size, age;
    }

    /** Darkening cloud around a blast: floor plates plus a rim of puffs, or a loose cloud in the air. */
    private record Haze(Vec3 origin, Vec3 normal, Vec3 t1, Vec3 t2, boolean air,
                        long start, float radius, float dur) {
    }

    private static final List<Haze> HAZES = new ArrayList<>();

    private static final class Blast {
        final Vec3 origin, normal, t1, t2;
        final boolean air;
        /**
         * Age is measured in wall-clock time from construction, so it keeps advancing while the
         * game is paused.
         */
        final long t0 = System.nanoTime();
        final List<Plume> plumes = new ArrayList<>();
        final List<Ember> embers = new ArrayList<>();
        final float[][] stars; // {dx,dy,dz,delay,size}
        final List<Ember> sparks = new ArrayList<>(); // hot radial shards of the flash
        final float starAngle, starSize, star2Angle;  // flash star + rotated echo
        final float[][] puffs; // lingering smoke: {dx,dy,dz,size,spin}
        float lastT;

        Blast(Vec3 origin, Vec3 normal, boolean air, Random r) {
            this.origin = origin;
            this.air = air;
            this.normal = normal;
            // The helper axis is picked away from the normal so the cross product cannot collapse
            // to zero.
            Vec3 any = Math.abs(normal.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            this.t1 = normal.cross(any).normalize();
            // With a unit normal, normal, t1 and t2 form an orthonormal frame, and t1 and t2 span
            // the surface plane.
            this.t2 = normal.cross(t1).normalize();

            // Flame ribbons blasting outward.
            for (int i = 0; i < 90; i++) {
                Plume pl = new Plume();
                Vec3 d;
                if (air) {
                    d = randomDir(r); // any direction, downward included
                } else {
                    // floor hit: elevation 10-88 degrees above the surface, never into the ground
                    double el = Math.toRadians(10 + 78 * Math.pow(r.nextDouble(), 0.8));
                    double az = r.nextDouble() * Math.PI * 2;
                    d = t1.scale(Math.cos(az) * Math.cos(el))
                            .add(t2.scale(Math.sin(az) * Math.cos(el)))
                            .add(normal.scale(Math.sin(el)));
                }
                pl.dir = d.normalize();
                pl.reach = 1.3 + 2.2 * r.nextDouble();
                pl.width = 0.8 + 0.6 * r.nextDouble();
                pl.len = 0.9 + 0.9 * r.nextDouble(); // ribbon length
                pl.rise = 0.2 + 0.5 * r.nextDouble();
                pl.stagger = r.nextDouble() * 0.06;
                // tint is only ever 0 or 1, which selects the palette in gas().
                pl.tint = r.nextFloat() < 0.35f ? 1f : 0f; // ~35% use the alternate gas palette
                pl.spin = r.nextFloat();
                plumes.add(pl);
            }

            // Glowing embers blown out by the shock.
            for (int i = 0; i < 40; i++) {
                Ember e = new Ember();
                Vec3 d = air ? randomDir(r) : randomDir(r).add(normal.scale(0.8)).normalize();
                e.p = origin.add(d.scale(0.3));
                e.v = d.scale(3.0 + 6.0 * r.nextDouble());
                e.life = 0.9f + r.nextFloat();
                e.size = 0.05f + r.nextFloat() * 0.07f;
                embers.add(e);
            }

            // Delayed 4-point stars scattered around the blast.
            stars = new float[12][];
            for (int i = 0; i < stars.length; i++) {
                Vec3 d = air ? randomDir(r) : randomDir(r).add(normal.scale(1.0)).normalize();
                Vec3 o = d.scale(0.8 + 2.4 * r.nextDouble());
                stars[i] = new float[]{(float) o.x, (float) o.y, (float) o.z,
                        0.2f + r.nextFloat() * 1.1f, 0.6f + r.nextFloat() * 0.8f};
            }

            // Flash star rotation and size, plus a rotated echo.
            starAngle = r.nextFloat() * (float) Math.PI;
            star2Angle = starAngle + 0.5f + r.nextFloat() * 0.6f;
            starSize = 0.8f + 0.45f * r.nextFloat();

            // Fast sparks flung out by the flash.
            for (int i = 0; i < 70; i++) {
                Ember e = new Ember();
                Vec3 d = air ? randomDir(r) : randomDir(r).add(normal.scale(0.9)).normalize();
                e.p = origin.add(d.scale(0.2));
                e.v = d.scale(7.0 + 11.0 * r.nextDouble());
                e.life = 0.35f + r.nextFloat() * 0.6f;
                e.size = 0.035f + r.nextFloat() * 0.04f;
                sparks.add(e);
            }
            // Lingering warm smoke puffs that drift out and fade.
            puffs = new float[7][];
            for (int i = 0; i < puffs.length; i++) {
                Vec3 d = air ? randomDir(r) : randomDir(r).add(normal.scale(0.6)).normalize();
                Vec3 o = d.scale(0.2 + 0.6 * r.nextDouble());
                puffs[i] = new float[]{(float) o.x, (float) o.y, (float) o.z,
                        0.6f + r.nextFloat() * 0.6f, r.nextFloat()};
            }
        }

        float age() {
            return (System.nanoTime() - t0) / 1e9f;
        }
    }

    private static final List<Blast> BLASTS = new ArrayList<>();
    private static final Random RND = new Random();

    public static void clear() {
        BLASTS.clear();
        HAZES.clear();
    }

    /**
     * Camera position and axes are refreshed in render() before any geometry is built. vtx, strip
     * and billboard read them.
     */
    private static Vec3 cam = Vec3.ZERO;
    private static Vector3f camRight = new Vector3f(1, 0, 0), camUp = new Vector3f(0, 1, 0);

    private OrbBlastFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(OrbBlastFx::render);
    }

    /** Queues a darkening cloud at a blast point, starting after delayS seconds and lasting dur seconds. */
    public static void haze(Vec3 origin, Vec3 normal, boolean air, float radius, float delayS, float dur) {
        Vec3 n = air ? new Vec3(0, 1, 0) : normal.normalize();
        Vec3 any = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 t1 = n.cross(any).normalize();
        HAZES.add(new Haze(origin.add(n.scale(0.1)), n, t1, n.cross(t1).normalize(), air,
                System.nanoTime() + (long) (delayS * 1e9), radius, dur));
    }

    public static void spawn(Vec3 origin, Vec3 normal, boolean air) {
        // Floor blasts are lifted 0.1 along the normal, which is normalized here, so a nonzero
        // normal of any length works. Air blasts use world up.
        BLASTS.add(new Blast(air ? origin : origin.add(normal.scale(0.1)),
                air ? new Vec3(0, 1, 0) : normal.normalize(), air, RND));
        // Darkening cloud that follows the blast.
        haze(origin, normal, air, 4f, 0.05f, 2.0f);
    }

    private static Vec3 randomDir(Random r) {
        // A uniform z combined with a uniform azimuth spreads directions evenly over the unit
        // sphere.
        double z = r.nextDouble() * 2 - 1, a = r.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    private static void render(LevelRenderHooks.Context ctx) {
        // The orb can be flying with no blast yet - it's the same effect, keep submitting.
        List<Vec3[]> orbs = BeamFx.flyingOrbs();
        if (BLASTS.isEmpty() && HAZES.isEmpty() && orbs.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all pending effects are dropped rather than kept for the next
        // world.
        if (mc.level == null) {
            BLASTS.clear();
            HAZES.clear();
            return;
        }
        BLASTS.removeIf(b -> b.age() > LIFE);
        long now = System.nanoTime();
        // A delayed haze has its start in the future, so its age is negative and it is kept until
        // start + dur.
        HAZES.removeIf(h -> (now - h.start()) / 1e9 > h.dur());

        RenderType trans = FxTypes.transIris(TEX);
        type = trans != null ? trans : FxTypes.softNoDepth(TEX);
        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        camRight = rot.transform(new Vector3f(1, 0, 0));
        camUp = rot.transform(new Vector3f(0, 1, 0));
        // The geometry callback iterates these copies, so later changes to BLASTS and HAZES do not
        // affect this submit.
        List<Blast> snap = new ArrayList<>(BLASTS);
        List<Haze> hazes = new ArrayList<>(HAZES);
        boolean paused = mc.isPaused();
        ctx.submitNodeCollector().submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (Haze h : hazes) drawHaze(pose, buf, h, (now - h.start()) / 1e9f);
            for (Blast b : snap) draw(pose, buf, b, paused);
            // The in-flight orb: a glowing core trailed by three ribbon strips plus a
            // few drifting motes, all facing the camera.
            float time = (float) ((now / 1e9) % 10000.0);
            // Each orb entry holds a position, a direction, and a third vector whose x is the age
            // and y is the distance flown.
            for (Vec3[] o : orbs) drawOrb(pose, buf, o[0], o[1], (float) o[2].x, (float) o[2].y, time);
        });
    }

    /** Longest trail behind the orb; the motes drift over the same length. */
    private static final double TRAIL_LEN = 1.8;

    private static void drawOrb(PoseStack.Pose pose, VertexConsumer buf,
            Vec3 p, Vec3 dir, float age, float flown, float time) {
        Vec3 tc = cam.subtract(p).normalize(); // toward the camera
        // Slight high-frequency throb.
        float pulse = 1f + 0.06f * (float) Math.sin(time * 40f) + 0.03f * (float) Math.sin(time * 17f);
        // Fades the trail and motes in over the orb's first 0.06 s of age. The core layers below
        // are drawn at full strength from the start.
        float in = Math.min(1f, age / 0.06f);
        // The trail never reaches further back than the distance flown.
        double len = Math.min(TRAIL_LEN, flown);
        if (len > 0.05) {
            // Trail ramp: wide dark-red glow -> red ribbon -> pale-hot near the head.
            Vec3 head = p.subtract(dir.scale(0.15));
            Vec3 tail = p.subtract(dir.scale(len));
            strip(pose, buf, GLOW, tail, head, 1.5 * pulse,
                    new float[]{1f, 0.14f, 0.10f}, new float[]{0.7f, 0.04f, 0.06f}, 0.45f * in);
            strip(pose, buf, PLUME, tail, head, 0.85 * pulse,
                    new float[]{1f, 0.62f, 0.62f}, new float[]{0.9f, 0.12f, 0.14f}, 0.85f * in);
            strip(pose, buf, PLUME, p.subtract(dir.scale(len * 0.55)), head, 0.42 * pulse,
                    new float[]{1f, 0.95f, 0.93f}, new float[]{1f, 0.45f, 0.45f}, 0.8f * in);
            // Drifting motes so the trail isn't flat; they fade out before their phase wraps.
            Vec3 any = Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 s1 = dir.cross(any).normalize(), s2 = dir.cross(s1);
            for (int k = 0; k < 9; k++) {
                // Offsets of 0.618 spread the nine phases evenly, and 2.39996 rad, the golden
                // angle, spreads the motes around the trail. Alpha is 1 - ph, so each mote is
                // invisible at the moment its phase wraps back to the head.
                float ph = (time * 2.6f + k * 0.618f) % 1f;        // phase in [0,1) behind the orb
                double ang = k * 2.39996;
                double spread = 0.12 + 0.45 * ph;                  // the exhaust cone widens with age
                Vec3 at = p.subtract(dir.scale(0.2 + ph * len))
                        .add(s1.scale(Math.cos(ang) * spread)).add(s2.scale(Math.sin(ang) * spread));
                float a = (1f - ph) * in;
                billboard(pose, buf, GLOW, at, 0.16f * (1f - 0.5f * ph),
                        0f, 1f, 0.75f - 0.6f * ph, 0.72f - 0.62f * ph, a);
            }
        }
        // Heart glow, then a red sphere layer and a white-hot core.
        billboard(pose, buf, GLOW, p.subtract(tc.scale(0.1)), 2.7f * pulse, 0f, 1f, 0.14f, 0.10f, 0.85f);
        billboard(pose, buf, SPHERE, p, 0.95f * pulse, 0f, 1f, 0.22f, 0.18f, 1f);         // mid red skin
        billboard(pose, buf, SPHERE, p.add(tc.scale(0.05)), 0.80f * pulse, 0f, 1f, 0.97f, 0.95f, 1f); // bright core
    }

    private static void drawHaze(PoseStack.Pose pose, VertexConsumer buf, Haze h, float t) {
        // t stays negative until the delay passed to haze() has elapsed, so the haze is kept but
        // not drawn.
        if (t <= 0) return;
        // Fades in over 0.3 s, then fades out from 45% of dur to exactly dur, so it reaches zero
        // when render() drops the haze. With dur 2, the fade-out runs from 0.9 s to 2.0 s.
        float a = smooth(t / 0.3f) * (1f - smooth((t - h.dur() * 0.45f) / (h.dur() * 0.55f)));
        if (a <= 0.01f) return;
        // The radius grows from 55% to 100% over the first 1.2 s.
        float r = h.radius() * (0.55f + 0.45f * smooth(t / 1.2f)); // grows as it spreads
        Vec3 tc = cam.subtract(h.origin()).normalize();
        float[] c = gas(spreadColor(smooth(t / 1.2f), t * 2.4f / h.dur()), 0f);
        if (h.air()) {
            // A darkening cloud not attached to any floor: soft irregular puffs,
            // camera-facing so it never reads as a disc.
            for (int i = 0; i < 8; i++) {
                double ang = i * 0.785 + t * 0.15;
                Vec3 o = h.t1().scale(Math.cos(ang) * r * 0.45)
                        .add(h.t2().scale(Math.sin(ang) * r * 0.45))
                        .add(h.normal().scale(Math.sin(i * 1.7) * r * 0.25));
                billboard(pose, buf, PUFF, h.origin().add(o).subtract(tc.scale(0.3)),
                        r * 0.8f, i * 1.3f + t * 0.1f, c[0], c[1], c[2], 0.3f * a);
            }
            return;
        }
        // three offset plates + puffs rimming the ring = a thick irregular patch, not a neat disc
        for (int k = 0; k < 3; k++) {
            // The (k - 1) factor turns the outer plates in opposite directions while the middle
            // plate holds still.
            double ang = k * 1.05 + t * 0.05 * (k - 1);
            Vec3 a1 = h.t1().scale(Math.cos(ang)).add(h.t2().scale(Math.sin(ang)));
            Vec3 a2 = h.normal().cross(a1);
            // The plates sit 0.03 apart along the normal, and each is 15% smaller than the one
            // below it.
            flat(pose, buf, PUFF, h.origin().add(h.normal().scale(0.03 * k)), a1, a2,
                    r * (1f - 0.15f * k), c[0], c[1], c[2], 0.5f * a);
        }
        for (int i = 0; i < 12; i++) {
            double ang = i * Math.PI * 2 / 12 + t * 0.08;
            Vec3 o = h.t1().scale(Math.cos(ang) * r * 0.62)
                    .add(h.t2().scale(Math.sin(ang) * r * 0.62))
                    .add(h.normal().scale(0.35 + 0.1 * (i % 3)));
            billboard(pose, buf, PUFF, h.origin().add(o), r * 0.42f, i * 1.9f + t * 0.12f,
                    c[0], c[1], c[2], 0.32f * a);
        }
    }

    private static float smooth(float x) {
        x = Math.min(1f, Math.max(0f, x));
        // Smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at
        // both ends.
        return x * x * (3f - 2f * x);
    }

    /** Colour coordinate for gas(): grows with how far the flame front has spread and how long
     *  it has burned. Shared by the plumes and the haze. */
    private static float spreadColor(double spread, float s) {
        // Clamped to 1. For example, spread 1 after 1.5 s of burning gives 0.35 + 0.65 = 1, the
        // last stop of gas().
        return (float) Math.min(1.0, 0.35 * spread + 0.65 * s / 1.5);
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer buf, Blast b, boolean paused) {
        float t = b.age();
        // dt is the time since this blast was last drawn, clamped to 0..0.1 s and zero while
        // paused, so a hitch never throws sparks and embers in one huge step. The flash, plumes,
        // puffs and stars read the wall-clock age instead, so they keep running while paused.
        float dt = paused ? 0f : Math.max(0f, Math.min(0.1f, t - b.lastT));
        b.lastT = t;
        Vec3 tc = cam.subtract(b.origin).normalize(); // toward the camera (slight bias to avoid z-fight)

        // Dark-red underglow blooming and fading under the fire.
        float glowA = smooth(t / 0.04f) * (1f - smooth((t - 0.15f) / 0.7f));
        if (glowA > 0.01f)
            billboard(pose, buf, GLOW, b.origin.add(b.normal.scale(0.8)).subtract(tc.scale(0.6)),
                    9.5f, 0f, 1f, 0.14f, 0.10f, 0.75f * glowA);

        // Ignition flash: full for 0.1s, then fading out.
        float flash = t < 0.1f ? 1f : 1f - smooth((t - 0.1f) / 0.28f);
        if (flash > 0.01f) {
            Vec3 fc = b.origin.add(b.normal.scale(0.25)).add(tc.scale(0.4));
            float grow = 0.6f + 0.4f * smooth(t / 0.08f);
            billboard(pose, buf, GLOW, fc, 7.5f * grow, 0f, 1f, 0.55f, 0.60f, 0.85f * flash);
            billboard(pose, buf, GLOW, fc.add(tc.scale(0.05)), 4.2f * grow, 0f, 1f, 1.0f, 1.0f, flash);
            // The bursting 4-point stars (big one + a rotated echo),
            // pushed toward the camera so they never clip the floor.
            float st = b.starSize * grow * (0.6f + 0.4f * flash);
            billboard(pose, buf, STAR, fc.add(tc.scale(0.10)), 13.0f * st, b.starAngle, 1f, 0.9f, 0.9f, flash);
            billboard(pose, buf, STAR, fc.add(tc.scale(0.12)), 7.0f * st, b.star2Angle, 1f, 0.8f, 0.85f, 0.75f * flash);
        }

        // The burning streamers: hot colour at the head, cooler toward the tail.
        for (Plume pl : b.plumes) {
            float s = t - (float) pl.stagger;
            if (s <= 0f) continue;
            // Exponential approach with time constant SPREAD_TAU: spread is about 0.63 at s = 0.22
            // s and about 0.95 at 0.66 s, and never exceeds 1.
            double spread = 1 - Math.exp(-s / SPREAD_TAU);      // the flame front, reaching outward
            float k = spreadColor(spread, s);
            double go = pl.reach * spread;
            // This is the derivative of reach * spread. A plume with reach 3.5 starts at about
            // 15.9 units/s and slows as the front settles.
            double speed = Math.exp(-s / SPREAD_TAU) / SPREAD_TAU * pl.reach; // front velocity
            Vec3 head = b.origin.add(pl.dir.scale(go))
                    .add(b.normal.scale(pl.rise * s * 0.8));   // slow rise along the normal
            // Ribbon follows the wave's speed: stretched while it tears across, short once landed.
            double stretch = 1 + Math.min(2.2, speed * 0.12);
            double len = pl.len * stretch * (0.55 + 0.45 * smooth(s / 0.10f));
            double wid = pl.width * (0.6 + 0.9 * (1 - Math.exp(-s / 0.35)));
            // The tail ends at most 0.25 behind the blast origin, even while the front is still
            // close to it.
            double tailLen = Math.min(len, go + 0.25);
            float[] c = gas(k, pl.tint);                         // head colour
            // The tail coordinate is never above the head's, since it uses the tail's smaller
            // spread and a 0.8 factor.
            float[] ct = gas(spreadColor(Math.max(0, (go - tailLen) / pl.reach), s) * 0.8f, pl.tint);
            // Fades in between s 0.03 and 0.13 and out between 2.0 and 2.8 s. Even with the
            // largest stagger of 0.06, every plume is gone before the blast is dropped at LIFE.
            float a = smooth((s - 0.03f) / 0.1f) * (1f - smooth((s - 2.0f) / 0.8f)) * 0.85f;
            // Pushed a shade toward the camera so the ribbons never z-fight the floor.
            Vec3 tail = head.subtract(pl.dir.scale(tailLen)).subtract(tc.scale(0.12 * k));
            head = head.subtract(tc.scale(0.12 * k));
            strip(pose, buf, PLUME, tail, head, wid, c, ct, a);
        }

        // Lingering warm smoke: large soft puffs drifting and dissipating after the flash.
        for (float[] p : b.puffs) {
            float s = t - 0.1f;
            if (s <= 0f) continue;
            float k = Math.min(1f, s / 2.0f);                  // -> 1 = burned out
            float[] c = gas(0.05f + 0.8f * k * k, 1f);         // warm smoke, darkening at the end
            float a = smooth(s / 0.15f) * (1f - smooth((k - 0.6f) / 0.4f)) * 0.55f;
            float size = p[3] * (0.7f + 0.8f * smooth(s / 0.8f));
            // Drift along the normal, always nudged toward the viewer.
            Vec3 at = b.origin.add(p[0], p[1], p[2]).add(b.normal.scale(0.4 + 0.3 * s)).add(tc.scale(0.2));
            billboard(pose, buf, PUFF, at, size, p[4] * 6f + s * 0.4f, c[0], c[1], c[2], a);
        }

        // Fast radial shards of the shock front. Stored as position + velocity and stepped
        // with each frame's dt, so they freeze while the game is paused.
        for (Ember e : b.sparks) {
            e.age += dt;
            if (e.age > e.life) continue;
            // pow(0.08, dt) makes the drag frame-rate independent: speed falls to 8% per second
            // however the second is split, e.g. dt 0.05 gives about 0.88 per frame. Gravity adds 9
            // units/s downward.
            e.v = e.v.scale(Math.pow(0.08, dt)).add(0, -9.0 * dt, 0);   // hard air drag + gravity
            e.p = e.p.add(e.v.scale(dt));
            float k = e.age / e.life;
            float a = 1f - smooth((k - 0.55f) / 0.45f);
            // Streaks that stretch while fast and shorten to a bright bud as they slow.
            double sp = e.v.length();
            // The tail offset is the velocity times min(0.06, 0.6/speed), shrunk again below speed
            // 2. At speed 20 the streak is 0.6 long, at 5 it is 0.3, and at 1 it is 0.03. The
            // max() keeps the division finite when a spark stops.
            Vec3 tail = e.p.subtract(e.v.scale(Math.min(0.06, 0.6 / Math.max(sp, 0.001)))
                    .scale(Math.min(1, sp / 2.0)));
            float g = lerp(0.95f, 0.35f, k), bl = lerp(0.7f, 0.15f, k);
            strip(pose, buf, GLOW, tail.add(tc.scale(0.35)), e.p.add(tc.scale(0.35)),
                    e.size * 2.4, new float[]{1f, g, bl}, new float[]{1f, g * 0.7f, bl * 0.6f}, a);
        }

        // Embers: slow down, drift along the normal, fade.
        for (Ember e : b.embers) {
            e.age += dt;
            if (e.age > e.life) continue;
            // The same frame-rate independent drag, keeping 12% of the speed per second, with a
            // steady push of 0.8 units/s along the normal instead of gravity.
            e.v = e.v.scale(Math.pow(0.12, dt)).add(b.normal.scale(0.8 * dt));
            e.p = e.p.add(e.v.scale(dt));
            float a = 1f - smooth((e.age - e.life * 0.6f) / (e.life * 0.4f));
            billboard(pose, buf, GLOW, e.p.add(tc.scale(0.3)), e.size * 3.0f, 0f, 1f, 0.35f, 0.20f, a);
        }

        // Delayed four-point stars: a 0.45s sine grow -> shrink pulse, pushed toward the camera.
        for (float[] st : b.stars) {
            // st[3] is the star's delay and st[4] its size. Each star shows for 0.45 s after its
            // delay.
            float s = (t - st[3]) / 0.45f;
            if (s <= 0f || s >= 1f) continue;
            float a = (float) Math.sin(s * Math.PI);
            Vec3 at = b.origin.add(st[0], st[1], st[2]).add(tc.scale(0.5));
            billboard(pose, buf, STAR, at, st[4] * a, 0f, 1f, 0.6f, 0.6f, a); // hot red star
            billboard(pose, buf, GLOW, at, st[4] * 0.35f * a, 0f, 1f, 1f, 1f, a); // white core
        }
    }

    // --- quad-cell geometry ---
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float r, float g, float b, float a) {
        // Vertices are sent camera-relative. Subtracting in double before the float cast keeps
        // precision far from the world origin.
        double dx = p.x - cam.x, dy = p.y - cam.y, dz = p.z - cam.z;
        float fk = FarClamp.k(dx, dy, dz);
        buf.addVertex(pose, (float) dx * fk, (float) dy * fk, (float) dz * fk).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c, Vec3 ax, Vec3 ay, float r, float g, float b, float a) {
        if (a <= 0.004f) return;
        // UVs are pulled slightly inside the cell so filtering stays off the neighbouring atlas
        // cells.
        float ins = 0.004f;
        float u0 = cell[0] + ins, v0 = cell[1] + 0.003f,
                u1 = cell[0] + DU - ins, v1 = cell[1] + DV - 0.003f;
        Vec3 c0 = c.subtract(ax).add(ay), c1 = c.add(ax).add(ay), c2 = c.add(ax).subtract(ay), c3 = c.subtract(ax).subtract(ay);
        vtx(pose, buf, c0, u0, v0, r, g, b, a);
        vtx(pose, buf, c3, u0, v1, r, g, b, a);
        vtx(pose, buf, c2, u1, v1, r, g, b, a);
        vtx(pose, buf, c1, u1, v0, r, g, b, a);
        // Render types without culling show one winding from both sides. Otherwise the reversed
        // winding is emitted too, so the quad is not culled from behind.
        if (FxTypes.noCull(type)) return;
        vtx(pose, buf, c1, u1, v0, r, g, b, a);
        vtx(pose, buf, c2, u1, v1, r, g, b, a);
        vtx(pose, buf, c3, u0, v1, r, g, b, a);
        vtx(pose, buf, c0, u0, v0, r, g, b, a);
    }

    private static void billboard(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c, float size, float angle, float r, float g, float b, float a) {
        // The two axes are half-size and rotated by angle in the screen plane, so size is the full
        // width of the quad.
        float cs = (float) Math.cos(angle) * size / 2f, sn = (float) Math.sin(angle) * size / 2f;
        Vec3 right = new Vec3(camRight.x(), camRight.y(), camRight.z());
        Vec3 up = new Vec3(camUp.x(), camUp.y(), camUp.z());
        quad(pose, buf, cell, c, right.scale(cs).add(up.scale(sn)), up.scale(cs).subtract(right.scale(sn)), r, g, b, a);
    }

    /** Camera-facing ribbon from tail to head, head colour ch and tail colour ct. */
    private static void strip(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 tail, Vec3 head,
            double width, float[] ch, float[] ct, float a) {
        if (a <= 0.004f) return;
        Vec3 d = head.subtract(tail);
        Vec3 mid = tail.add(d.scale(0.5));
        // side is perpendicular to both the ribbon and the line to the camera, which turns the
        // ribbon's face toward the viewer.
        Vec3 side = d.cross(cam.subtract(mid));
        // side is zero when the ribbon has no length or points straight at the camera. Nothing is
        // drawn then, rather than normalizing a zero vector.
        if (side.lengthSqr() < 1e-9) return;
        Vec3 ax = side.normalize().scale(width / 2);
        Vec3 ay = d.scale(0.5);
        float ins = 0.004f;
        float u0 = cell[0] + ins, v0 = cell[1] + 0.003f,
                u1 = cell[0] + DU - ins, v1 = cell[1] + DV - 0.003f;
        Vec3 c0 = mid.subtract(ax).add(ay), c1 = mid.add(ax).add(ay),
                c2 = mid.add(ax).subtract(ay), c3 = mid.subtract(ax).subtract(ay);
        // The reversed winding is added only when the render type culls, so the ribbon shows from
        // either side; V runs along the ribbon.
        vtx(pose, buf, c0, u0, v0, ch[0], ch[1], ch[2], a);
        vtx(pose, buf, c3, u0, v1, ct[0], ct[1], ct[2], a);
        vtx(pose, buf, c2, u1, v1, ct[0], ct[1], ct[2], a);
        vtx(pose, buf, c1, u1, v0, ch[0], ch[1], ch[2], a);
        if (FxTypes.noCull(type)) return;
        vtx(pose, buf, c1, u1, v0, ch[0], ch[1], ch[2], a);
        vtx(pose, buf, c2, u1, v1, ct[0], ct[1], ct[2], a);
        vtx(pose, buf, c3, u0, v1, ct[0], ct[1], ct[2], a);
        vtx(pose, buf, c0, u0, v0, ch[0], ch[1], ch[2], a);
    }

    /** Quad spanned by t1 and t2, scaled by radius. */
    private static void flat(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c,
            Vec3 t1, Vec3 t2, float radius, float r, float g, float b, float a) {
        quad(pose, buf, cell, c, t1.scale(radius), t2.scale(radius), r, g, b, a);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Gas colour ramp: coordinate k 0..1 to RGB over five stops; tint above 0.5 picks the
     *  alternate palette. */
    private static float[] gas(float k, float tint) {
        // Each stop is {k, r, g, b}, with k rising from 0 to 1.
        float[][] cs = tint > 0.5f
                ? new float[][]{{0.00f, 1f, 0.50f, 0.62f}, {0.25f, 1f, 0.30f, 0.50f},
                {0.50f, 0.85f, 0.14f, 0.38f}, {0.72f, 0.30f, 0.05f, 0.20f}, {1.00f, 0.07f, 0.04f, 0.13f}}
                : new float[][]{{0.00f, 1f, 0.56f, 0.52f}, {0.25f, 1f, 0.32f, 0.30f},
                {0.50f, 0.90f, 0.16f, 0.18f}, {0.72f, 0.32f, 0.05f, 0.10f}, {1.00f, 0.06f, 0.04f, 0.11f}};
        // Interpolates toward the first stop at or above k. A k above 1 falls through to the last
        // stop's colour.
        for (int i = 1; i < cs.length; i++)
            if (k <= cs[i][0]) {
                float t = (k - cs[i - 1][0]) / (cs[i][0] - cs[i - 1][0]);
                return new float[]{lerp(cs[i - 1][1], cs[i][1], t),
                        lerp(cs[i - 1][2], cs[i][2], t),
                        lerp(cs[i - 1][3], cs[i][3], t)};
            }
        float[] l = cs[cs.length - 1];
        return new float[]{l[1], l[2], l[3]};
    }
}
