/*
 * Client-side crow and smoke effects: the public spawn calls (dissolve, assemble, burst, converge)
 * push Crow and Puff records, each with its own start time, into two static lists, and the
 * callback set up by register later animates and draws them. Each render call measures wall-clock
 * time since the previous call, advances both lists unless the game is paused, and then submits
 * batches in set orders: smoke trails, smoke puffs with sprite crows, 3D crows, and flame puffs.
 * The camera position, the camera basis and the vertex tint (cr, cg, cb) are static state shared
 * by the drawing helpers, so cam and the basis must be set before any vertex is emitted.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Crow effects: crows spiralling out of or into a point, with smoke trails,
 * plus dark smoke and flame puffs.
 */
public final class CrowFx {
    /**
     * Sprite sheet shared by crow sprites and puffs: FRAMES columns, with rows addressed in
     * quarters (v = row / 4).
     */
    private static final Identifier TEX = Ronova.id("textures/entity/fx/crow.png");
    /* frame columns in the sprite sheet */
    private static final int FRAMES = 12;

    /* flame-tongue trail texture */
    private static final Identifier TRAIL_TEX = Ronova.id("textures/entity/fx/flame_tongue.png");
    /**
     * Each crow keeps at most HIST_N trail samples taken HIST_DT seconds apart, so a full trail
     * spans about 0.24 s of flight.
     */
    private static final int HIST_N = 12;
    private static final float HIST_DT = 0.02f;
    /**
     * Packed full-bright light value, so the effects ignore world lighting.
     */
    private static final int FULL = 0x00F000F0;
    private static final java.util.Random RND = new java.util.Random();

    private static final float TRAIL_DT = 0.045f;
    private static final int TRAIL_N = 6;

    /**
     * State of one crow; t0 is in System.nanoTime units and may lie in the future, so age() is
     * negative until a delayed crow starts.
     */
    private static final class Crow {
        Vec3 pos, vel;
        Vec3 to, from;
        long t0;
        /**
         * life is in seconds; curve in [-1, 1) bends the non-spiral paths sideways; flap
         * accumulates wingbeat cycles, and its fractional part is the position within the current
         * beat.
         */
        float life, size, phase, flapHz, curve;
        final List<Vec3> trail = new ArrayList<>();
        float trailAcc;
        boolean started;
        float flap;
        /* spiral (burst/converge): orbit an axis point on a shrinking/expanding helix */
        boolean spiral;
        /**
         * The helix is centred on axis: the angle starts at a0 and turns by turns revolutions, the
         * radius goes from r0 to r1, and the height offset goes from y0 to y1.
         */
        Vec3 axis;
        float a0, turns, r0, r1, y0, y1;
        /**
         * Winding direction of the spiral, +1 or -1.
         */
        int sign;
        /**
         * The whole helix is rotated by tilt radians about this horizontal unit axis.
         */
        Vec3 tiltAxis = new Vec3(1, 0, 0);
        float tilt;
        /* 3D body */
        float glideK;
        /**
         * Trail history with the newest sample at index 0; each entry is {body, wing tip +1, wing
         * tip -1}, or null for a gap in the trail.
         */
        final List<Vec3[]> hist = new ArrayList<>();
        float histAcc;
        /**
         * Written by render from the crow's alpha and read by simulate on the next frame to decide
         * whether to record samples or gaps.
         */
        boolean trailing = true;
        /**
         * Seconds since t0.
         */
        float age() { return (System.nanoTime() - t0) / 1.0e9f; }
    }

    private static final List<Crow> LIST = new ArrayList<>();

    /* ------------ smoke / flame puff particles -------- */

    private static final class Puff {
        Vec3 pos, vel;
        Vec3 from, to;
        long t0;
        /**
         * s0 and s1 are the start and end sizes, interpolated over life; rot is the in-plane angle
         * and spin is its rate in radians per second.
         */
        float life, s0, s1, rot, spin;
        float r, g, b, a;
        /**
         * Column in the sprite sheet: 0..3 are smoke and 4..5 are flame, so cell >= 4 is the flame
         * test used throughout rendering.
         */
        int cell;
        /* orbit: spiral around the axis point */
        boolean orbit;
        Vec3 axis;
        float r0, r1, a0, turns, y0, y1;
        float age() { return (System.nanoTime() - t0) / 1.0e9f; }
    }

    private static final List<Puff> PUFFS = new ArrayList<>();

    private static final float FLAME_SHARE = 0.30f;

    /**
     * Each strands call adds STRANDS * STRAND_N = 88 puffs.
     */
    private static final int STRANDS = 4;
    private static final int STRAND_N = 22;

    /** Helical strands of puffs around a body: unwrapping outward, or wrapping inward. */
    private static void strands(Vec3 feet, float startS, float endS, boolean unwrap) {
        // A random starting angle and winding direction are shared by all four strands of one
        // call.
        float base = RND.nextFloat() * 6.283f;
        int dirSign = RND.nextBoolean() ? 1 : -1;
        for (int k = 0; k < STRANDS; k++) {
            for (int j = 0; j < STRAND_N; j++) {
                // q runs from 0 at the bottom of a strand to exactly 1 at its top, since 21 =
                // STRAND_N - 1.
                float q = j / 21.0f;
                // Every third puff along the combined index is a flame.
                boolean flame = (j + k) % 3 == 0;
                // For gathering puffs, delay + life = startS + 0.15(1-q) + endS - startS -
                // 0.15(1-q) = endS, so every puff ends together at endS even though the lower ones
                // start later.
                float life = unwrap ? 0.85f + 0.25f * RND.nextFloat() : endS - startS - 0.15f * (1 - q);
                // Unwrapping puffs start up to 0.25 s apart, from the bottom upward.
                float delay = unwrap ? startS + 0.25f * q : startS + 0.15f * (1 - q);
                Puff f = puff(feet, delay, flame);
                f.orbit = true;
                f.axis = feet;
                // Strands are spaced a quarter turn apart, and each puff is rotated further by up
                // to 2.4 rad along its strand, which gives the helical shape.
                f.a0 = base + k * 6.283f / STRANDS + q * 2.4f;
                f.turns = dirSign * (unwrap ? 0.85f : 1.15f);
                // Heights run from 0.15 to 1.8 above the feet, the same band that bodyPoint
                // samples.
                float y = 0.15f + 1.65f * q;
                if (unwrap) {
                    f.r0 = 0.3f;
                    f.r1 = 1.7f + 0.6f * RND.nextFloat();
                    f.y0 = y;
                    f.y1 = y + 0.9f + 0.5f * RND.nextFloat();
                } else {
                    // Gathering puffs start wide (2.1-2.7) and spread vertically around their
                    // strand height, then close in to radius 0.22 at that height.
                    f.r0 = 2.1f + 0.6f * RND.nextFloat();
                    f.r1 = 0.22f;
                    f.y0 = y + (q - 0.5f) * 1.4f + 0.3f;
                    f.y1 = y;
                }
                f.life = life;
                if (!unwrap) {
                    // gathering puffs shrink instead of growing
                    float s = f.s0;
                    // Swapping the sizes makes a gathering smoke puff start large (s1, 1.8-2.6
                    // times s0) and end at 0.7 times its original s0.
                    f.s0 = f.s1;
                    f.s1 = s * 0.7f;
                }
                PUFFS.add(f);
            }
        }
    }

    private static Puff puff(Vec3 at, float delayS, boolean flame) {
        Puff f = new Puff();
        // Delays are applied by moving the start time into the future.
        f.t0 = System.nanoTime() + (long) (delayS * 1e9);
        f.pos = at;
        f.rot = RND.nextFloat() * 6.283f;
        f.spin = (RND.nextFloat() - 0.5f) * 3f;
        if (flame) {
            // Flame puffs use cell 4 or 5 with a red-orange tint, shrink to 55% of their size, and
            // do not spin.
            f.cell = 4 + RND.nextInt(2);
            f.r = 1.0f;
            f.g = 0.08f + 0.12f * RND.nextFloat();
            f.b = 0.04f;
            f.a = 1.0f;
            f.s0 = 0.6f + 0.4f * RND.nextFloat();
            f.s1 = f.s0 * 0.55f;
            f.spin = 0;
            f.rot = 0;
        } else {
            f.cell = RND.nextInt(4);
            // Smoke colour is a small scale factor k of a purple-tinted ratio, giving near-black
            // smoke.
            float k = 0.01f + 0.03f * RND.nextFloat();
            f.r = k * 1.6f;
            f.g = k * 0.4f;
            f.b = k * 0.6f;
            f.a = 0.8f;
            f.s0 = 0.45f + 0.35f * RND.nextFloat();
            // Smoke puffs grow to 1.8-2.6 times their start size.
            f.s1 = f.s0 * (1.8f + 0.8f * RND.nextFloat());
        }
        return f;
    }

    /**
     * Random point in an upright cylinder of radius 0.32 around the feet; the square root spreads
     * points evenly over the disc area, and above height 1.4 the radius narrows to 80%.
     */
    private static Vec3 bodyPoint(Vec3 feet) {
        double y = 0.15 + RND.nextDouble() * 1.65;
        double rr = 0.32 * Math.sqrt(RND.nextDouble()) * (y > 1.4 ? 0.8 : 1.0);
        double an = RND.nextDouble() * Math.PI * 2;
        return feet.add(Math.cos(an) * rr, y, Math.sin(an) * rr);
    }

    /* ---- dissolve (crows burst away) and assemble (crows gather in) ---- */

    public static final float ASSEMBLE_END = 1.0f;

    public static void dissolve(Vec3 feet, Vec3 look, float dur) {
        // The burst heads opposite the horizontal look direction; a near-vertical look falls back
        // to -Z.
        Vec3 back = new Vec3(-look.x, 0, -look.z);
        back = back.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, -1) : back.normalize();
        FlameTongueFx.unwrap(feet, 0f);
        // Eight crows burst from chest height, 1.1 above the feet, aimed backward and tipped
        // upward by 0.4, and start once 55% of dur has passed.
        burst(feet.add(0, 1.1, 0), back.add(0, 0.4, 0), 8, dur * 0.55f);
    }

    public static void assemble(Vec3 feet, Vec3 look, float arriveS) {
        // Seven crows converge onto chest height over 0.9 s while the flame wrap plays.
        FlameTongueFx.wrap(feet, 0.05f, 1.0f);
        converge(feet.add(0, 1.1, 0), 7, 0f, 0.9f);
    }

    /**
     * Expired puffs are removed first; the remaining puffs with negative age have not started and
     * keep their spawn position.
     */
    private static void simulatePuffs(float dt) {
        PUFFS.removeIf(f -> f.age() > f.life);
        for (Puff f : PUFFS) {
            float t = f.age();
            if (t < 0) continue;
            f.rot += f.spin * dt;
            if (f.orbit) {
                // e eases out (u = 0.5 gives 0.75); a shrinking orbit uses smoothstep for radius
                // and height instead (u = 0.5 gives 0.5), so gathering puffs close in gently at
                // both ends.
                float u = Math.min(1, t / f.life);
                float e = 1 - (1 - u) * (1 - u);
                float er = f.r1 < f.r0 ? u * u * (3 - 2 * u) : e;
                float rad = f.r0 + (f.r1 - f.r0) * er;
                double an = f.a0 + f.turns * 6.283f * e;
                f.pos = f.axis.add(Math.cos(an) * rad, f.y0 + (f.y1 - f.y0) * er, Math.sin(an) * rad);
                continue;
            }
            if (f.to != null) {
                // A double smoothstep along the from-to line, plus a sideways arc of 0.5 that
                // peaks halfway (sin of u times pi).
                float u = Math.min(1, t / f.life);
                float e = u * u * (3 - 2 * u);
                e = e * e * (3 - 2 * e);
                Vec3 side = f.to.subtract(f.from).cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-4 ? Vec3.ZERO : side.normalize();
                f.pos = f.from.add(f.to.subtract(f.from).scale(e))
                    .add(side.scale(Math.sin(u * Math.PI) * 0.5));
                continue;
            }
            // Free puffs keep 30% of their velocity per second and gain 0.6 per second squared of
            // upward lift.
            f.vel = f.vel.scale(Math.pow(0.3, dt)).add(0, 0.6 * dt, 0);
            f.pos = f.pos.add(f.vel.scale(dt));
        }
    }

    /**
     * Camera position, refreshed each render before geometry is built; vtx subtracts it so
     * vertices are camera-relative.
     */
    private static Vec3 cam = Vec3.ZERO;

    private CrowFx() {}

    public static void register() {
        // render runs once per level render through the submit-collection hook.
        LevelRenderHooks.onCollectSubmits(CrowFx::render);
    }

    public static void clear() {
        LIST.clear();
        PUFFS.clear();
    }

    /**
     * Uniform random unit vector: a uniform height y in [-1, 1] combined with a uniform angle
     * covers the sphere evenly.
     */
    private static Vec3 randomDir() {
        double y = RND.nextDouble() * 2 - 1;
        double a = RND.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(1 - y * y);
        return new Vec3(r * Math.cos(a), y, r * Math.sin(a));
    }

    /**
     * Randomised attributes shared by both spawn patterns: size 0.62-0.92, flap rate 2.1-2.7 beats
     * per second, curve in [-1, 1).
     */
    private static Crow base(float delayS) {
        Crow c = new Crow();
        c.t0 = System.nanoTime() + (long) (delayS * 1e9);
        c.size = 0.62f + RND.nextFloat() * 0.30f;
        c.phase = RND.nextFloat();
        c.flapHz = 2.1f + RND.nextFloat() * 0.6f;
        c.curve = (RND.nextFloat() - 0.5f) * 2f;
        return c;
    }

    /** Crows spiral outward from {@code from}, starting around the direction {@code dir}. */
    public static void burst(Vec3 from, Vec3 dir, int n, float delayS) {
        // A near-zero direction falls back to +Z.
        Vec3 d = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        int sign = RND.nextBoolean() ? 1 : -1;
        // The heading of d in the XZ plane, so the crow at i = 0 starts out on that side of the
        // axis (before tilt).
        float base = (float) Math.atan2(d.z, d.x);
        for (int i = 0; i < n; i++) {
            Crow c = base(delayS + RND.nextFloat() * 0.15f);
            c.from = from;
            c.spiral = true;
            c.axis = from;
            c.sign = sign;
            // Crows are spread evenly around the circle, with a jitter of up to 0.2 rad each.
            c.a0 = base + (i * 6.283f / n) + (RND.nextFloat() - 0.5f) * 0.4f;
            c.turns = 0.35f + 0.2f * RND.nextFloat();
            c.r0 = 0.4f;
            c.r1 = 1.2f + 0.8f * RND.nextFloat();
            c.y0 = (RND.nextFloat() - 0.5f) * 1.2f;
            // The end height is between 0.21 below and 0.49 above the start height.
            c.y1 = c.y0 + (RND.nextFloat() - 0.3f) * 0.7f;

            // some crows climb steeply on a tighter, shorter spiral
            if (RND.nextFloat() < 0.45f) {
                c.turns = 0.15f + 0.15f * RND.nextFloat();
                c.r1 = 0.6f + 0.6f * RND.nextFloat();
                c.y1 = c.y0 + 1.5f + 1.0f * RND.nextFloat();
            }
            // Each crow gets its own tilt before its first position is taken at u = 0, so
            // simulate's first velocity comes from a small step.
            tilt(c);
            c.pos = spiralAt(c, 0);
            c.vel = d;
            // Life is about 2.1-2.25 s, which lines up with dissolveOf: at u = 1, (2.1 - 1.5) /
            // 0.6 = 1, so the crow is fully dissolved by the end of its life.
            c.life = 2.1f + RND.nextFloat() * 0.15f;
            c.flapHz *= 0.6f;
            LIST.add(c);
        }
    }

    /** Crows spiral inward from far out onto {@code to}. */
    public static void converge(Vec3 to, int n, float delayS, float dur) {
        int sign = RND.nextBoolean() ? 1 : -1;
        float base = RND.nextFloat() * 6.283f;
        for (int i = 0; i < n; i++) {
            Crow c = base(delayS + RND.nextFloat() * 0.15f);
            c.to = to;
            // A non-null to marks an inward flight: spiralAt uses smoothstep, and dissolveOf and
            // render fade the crow near the end of its life.
            c.from = to;
            c.spiral = true;
            c.axis = to;
            c.sign = sign;
            c.a0 = base + (i * 6.283f / n);
            c.turns = 0.8f + 0.3f * RND.nextFloat();
            // Crows start 3.5-5 blocks out and end 0.15 from the target.
            c.r0 = 3.5f + 1.5f * RND.nextFloat();
            c.r1 = 0.15f;
            c.y0 = (RND.nextFloat() - 0.35f) * 2.0f;
            c.y1 = (RND.nextFloat() - 0.5f) * 0.4f;
            tilt(c);
            c.pos = spiralAt(c, 0);
            // A placeholder heading that simulate replaces with the measured motion.
            c.vel = new Vec3(1, 0, 0);
            c.life = dur;
            LIST.add(c);
        }
    }

   
    /**
     * Random horizontal tilt axis and an angle of 15-40 degrees in either direction.
     */
    private static void tilt(Crow c) {
        double a = RND.nextDouble() * Math.PI * 2;
        c.tiltAxis = new Vec3(Math.cos(a), 0, Math.sin(a));
        c.tilt = (float) Math.toRadians((15 + 25 * RND.nextFloat()) * (RND.nextBoolean() ? 1 : -1));
    }

    private static Vec3 spiralAt(Crow c, float u) {
        boolean in = c.to != null;
        // Inward flights ease in and out; outward flights start fast and slow down (ease-out).
        float e = in ? smooth(u) : 1 - (1 - u) * (1 - u);
        float rad = c.r0 + (c.r1 - c.r0) * e;
        // The sine adds a 0.15 vertical wave of 1.5 cycles over the flight, offset by the crow's
        // phase.
        float y = c.y0 + (c.y1 - c.y0) * e + 0.15f * (float) Math.sin(u * 6.283f * 1.5f + c.phase * 6.283f);
        double an = c.a0 + c.sign * c.turns * 6.283f * e;
        Vec3 o = new Vec3(Math.cos(an) * rad, y, Math.sin(an) * rad);
        // tilt the whole ring plane about a random horizontal axis so crows never orbit level
        Vec3 k = c.tiltAxis;
        double cs = Math.cos(c.tilt), sn = Math.sin(c.tilt);
        // Rodrigues' rotation of o about the unit axis k by the tilt angle.
        o = o.scale(cs).add(k.cross(o).scale(sn)).add(k.scale(k.dot(o) * (1 - cs)));
        return c.axis.add(o);
    }

    private static void simulate(float dt) {
        // Crows outlive life by 0.45 s so their fade and dissolve can finish drawing.
        LIST.removeIf(c -> c.age() > c.life + 0.45f);
        for (Crow c : LIST) {
            float t = c.age();
            if (t < 0) continue;
            // The first frame after a delayed start clears any trail points.
            if (!c.started) { c.started = true; c.trail.clear(); }

            if (c.spiral) {
                Vec3 np = spiralAt(c, Math.min(1, t / c.life));
                // Velocity is taken from the position change; a near-zero dt gives zero instead of
                // dividing.
                Vec3 v = np.subtract(c.pos).scale(dt > 1e-4 ? 1f / dt : 0);
                if (v.lengthSqr() > 1e-4) {
                    // The heading is smoothed 75/25 toward the measured motion; a still crow takes
                    // the measured motion directly, and tiny motions leave the heading unchanged.
                    c.vel = c.vel.lengthSqr() < 1e-6 ? v : c.vel.scale(0.75).add(v.scale(0.25));
                }
                c.pos = np;
            } else if (c.to != null) {
                float u = Math.min(1, t / c.life);
                // The smoothstep is multiplied by 0.6 + 0.4u, which holds the crow back early on
                // but still gives 1 at u = 1; on top of that come a sideways arc of 1.6 times
                // curve and a 0.8 rise, both peaking halfway.
                float e = u * u * (3 - 2 * u);
                e *= 0.6f + 0.4f * u;
                Vec3 line = c.from.add(c.to.subtract(c.from).scale(e));
                Vec3 side = c.to.subtract(c.from).cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                float arc = (float) Math.sin(u * Math.PI) * 1.6f * c.curve;
                Vec3 np = line.add(side.scale(arc)).add(0, Math.sin(u * Math.PI) * 0.8, 0);
                c.vel = np.subtract(c.pos).scale(dt > 1e-4 ? 1f / dt : 0);
                c.pos = np;
            } else {
                // Free flight turns sideways by curve and lifts at 1.2, while speed decays by
                // 0.45^dt and never drops below 1.2.
                Vec3 side = c.vel.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                double sp = c.vel.length();
                Vec3 acc = side.scale(c.curve * 6f).add(0, 1.2, 0);
                c.vel = c.vel.add(acc.scale(dt)).scale(Math.pow(0.45, dt));
                if (c.vel.lengthSqr() > 1e-6) {
                    c.vel = c.vel.normalize().scale(Math.max(1.2, sp * Math.pow(0.45, dt)));
                }
                c.pos = c.pos.add(c.vel.scale(dt));
            }

            // The crow glides while the sine exceeds 0.55; glideK eases toward 0 or 1 at about 2.5
            // per second, and gliding slows the wingbeat to 15%.
            boolean glide = Math.sin(t * 1.4f + c.phase * 6.283f) > 0.55f;
            c.glideK += ((glide ? 1 : 0) - c.glideK) * Math.min(1f, dt * 2.5f);
            c.flap += dt * c.flapHz * (1f - 0.85f * c.glideK);
         /* shimmer particles while they dissolve. */
            float du = dissolveOf(c, Math.min(1, t / c.life));
            // The chance is dt * 40 per frame, about 40 particles per second; at 60 fps (dt about
            // 0.0167) that is a 0.67 chance, and one in three is a spark.
            if (du > 0.02f && du < 0.98f && RND.nextFloat() < dt * 40f) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level != null) {
                    float sz = c.size * SIZE3D;
                    Vec3 q = c.pos.add((RND.nextFloat() - 0.5f) * sz, (RND.nextFloat() - 0.5f) * sz * 0.3f, (RND.nextFloat() - 0.5f) * sz * 0.5f);
                    mc.level.addParticle(RND.nextInt(3) == 0 ? RonovaParticles.SPARK : RonovaParticles.EMBER, q.x, q.y, q.z, c.vel.x * 0.02, 0.03 + RND.nextFloat() * 0.03, c.vel.z * 0.02);
                }
            }

            /* trail history: record body and wing tips at a fixed rate. */
            c.histAcc += dt;
            // histAcc is reset rather than reduced, so at most one sample is taken per frame.
            if (c.histAcc >= HIST_DT) {
                c.histAcc = 0;
                if (c.trailing) {
                    Vec3 body = c.pos.add(0, bob(c), 0);
                    float[] wg = wing(c);
                    float sz = c.size * SIZE3D;
                    // When the 3D model is ready, the wing-tip positions come from it; otherwise
                    // all three ribbons collapse onto the body point.
                    if (Crow3D.ready()) {
                        c.hist.add(0, new Vec3[]{ body,
                            Crow3D.tipWorld(body, c.vel, sz, wg[0], wg[1], wg[2], 1),
                            Crow3D.tipWorld(body, c.vel, sz, wg[0], wg[1], wg[2], -1) });
                    } else {
                        c.hist.add(0, new Vec3[]{ body, body, body });
                    }
                } else if (!c.hist.isEmpty()) {
                    // A null entry makes trail() restart its ribbon after the gap.
                    c.hist.add(0, null); // a gap breaks the trail
                }
                while (c.hist.size() > HIST_N) c.hist.remove(c.hist.size() - 1);
            }
        }
    }

    /** Dissolve progress of a crow (0 = whole, 1 = gone) — same math render uses. */
    private static float dissolveOf(Crow c, float u) {
        // Converging crows dissolve over the last 20% of their life; others fly FLUTTER_S seconds
        // and then dissolve over DISSOLVE_S.
        if (c.to != null) return smooth((u - 0.8f) / 0.2f);
        float t = u * c.life;
        return smooth((t - FLUTTER_S) / DISSOLVE_S);
    }

    private static float bob(Crow c) {
        // The downstroke takes the first 56% of the beat and lifts the body along a sine; the
        // upstroke dips it by 40% of that; the amplitude is 4% of size and shrinks while gliding.
        float p = c.flap % 1f;
        float k = p < 0.56f ? (float) Math.sin(p / 0.56f * 3.1415927f)
            : -0.4f * (float) Math.sin((p - 0.56f) / 0.44f * 3.1415927f);
        return k * c.size * 0.04f * (1f - c.glideK);
    }

    /** Flap-cycle wing pose {shoulder degrees, fold, hand degrees}, blended toward the glide pose. */
    private static float[] wing(Crow c) {
        float p = c.flap % 1f, deg, fold, hand;
        if (p < 0.56f) {
            float q = p / 0.56f;
            // The shoulder sweeps from 46 to -38 degrees on the downstroke and back on the
            // upstroke, when the fold peaks at 0.95; gliding blends toward 8 degrees, no fold and
            // a 5 degree hand.
            deg = 46f - 84f * (0.5f - 0.5f * (float) Math.cos(q * 3.1415927f));
            fold = 0f;
            hand = 16f * (float) Math.sin(q * 3.1415927f);
        } else {
            float q = (p - 0.56f) / 0.44f;
            deg = -38f + 84f * (0.5f - 0.5f * (float) Math.cos(q * 3.1415927f));
            fold = 0.95f * (float) Math.pow(Math.sin(q * 3.1415927f), 0.8);
            hand = -5f * (float) Math.sin(Math.min(1f, q * 1.4f) * 3.1415927f);
        }
        float g = c.glideK;
        return new float[] { deg + (8f - deg) * g, fold * (1f - g), hand + (5f - hand) * g };
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // dt is wall-clock time, capped at 0.1 s, and is 0 on the first call; lastNs updates even
        // when nothing is drawn.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1.0e9f);
        lastNs = now;
        if (mc.level == null || (LIST.isEmpty() && PUFFS.isEmpty())) return;
        // While paused, nothing moves but the frozen effects are still drawn.
        if (!mc.isPaused()) { simulate(dt); simulatePuffs(dt); }
        // Checked again because simulation may have removed the last entries.
        if (LIST.isEmpty() && PUFFS.isEmpty()) return;

        cam = ctx.levelState().cameraRenderState.pos;
        /* camera basis so puffs can face the player (no edge-on collapse) */
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        camFwd = rot.transform(new Vector3f(0, 0, -1));
        camUp = rot.transform(new Vector3f(0, 1, 0));
        camRight = rot.transform(new Vector3f(1, 0, 0));
        // The submitted lambdas iterate these copies rather than the live lists.
        List<Crow> snap = new ArrayList<>(LIST);
        List<Puff> puffs = new ArrayList<>(PUFFS);

        // Order 3: body trail ribbons only (k = 0) at full length.
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.softNoDepth(TRAIL_TEX), (pose, buf) -> {
            // Time is taken modulo 10,000 s so the float keeps enough precision for the animated
            // wobble.
            float time = (System.nanoTime() % 10_000_000_000_000L) / 1.0e9f;
            for (Crow c : snap) {
                if (c.hist.size() < 2) continue;
                // Trails fade in over the crow's first 0.15 s.
                float in = Math.min(1f, Math.max(0, c.age()) / 0.15f);
                trail(pose, buf, c, 0, c.size * 0.30f, 0.92f * in, time, 1.0f);
            }
        });
        // Order 4: smoke puffs, dark halos behind flame puffs, and crow sprites when there is no
        // 3D model.
        ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), FxTypes.softNoDepth(TEX), (pose, buf) -> {
            for (Puff f : puffs) {
                float a = puffAlpha(f);
                if (a <= 0.01f) continue;
                float size = f.s0 + (f.s1 - f.s0) * Math.min(1, f.age() / f.life);
                if (f.cell >= 4) {
                    /* flame puffs: a larger dark smoke halo here, the flame itself in its own batch. */
                    puffQuad(pose, buf, f, size * 1.35f, a * 0.45f, 2, 0.02f, 0.01f, 0.02f);
                } else {
                    /* dark smoke puff. */
                    puffQuad(pose, buf, f, size, a * f.a, 2, f.r, f.g, f.b);
                }
            }

            /* crows: 2D sprites when the 3D model is not available */
            for (Crow c : snap) {
                float t = c.age();
                if (t < 0) continue;
                float in = Math.min(1, t / 0.1f);
                float u = Math.min(1, t / c.life);
                // Converging crows fade over the last 15% of life; others fade from 62% of life to
                // the end.
                float out = c.to != null ? 1 - smooth((u - 0.85f) / 0.15f) : 1 - smooth((u - 0.62f) / 0.38f);
                float a = in * out;
                // The sprite frame follows the wingbeat phase, one of the 12 columns.
                int fi = (int) ((c.flap % 1f) * FRAMES) % FRAMES;
                // Setting trailing here makes simulate stop recording trail samples once the crow
                // is nearly invisible.
                c.trailing = a > 0.08f; // stop trailing once faded
                if (a > 0.01f) {
                    Vec3 bp = c.pos.add(0, bob(c), 0);
                    if (!Crow3D.ready()) {
                        // A row-1 sprite 15% larger at 35% alpha is drawn behind the row-0 body.
                        quad(pose, buf, bp, c.vel, c.size * 1.15f, fi, 1, 0.35f * a);
                        quad(pose, buf, bp, c.vel, c.size, fi, 0, a);
                    }
                }
            }
        });

        /* the 3D crows, in their own batch, dissolving with flight */
        if (Crow3D.ready()) {
            // Order 5: the 3D crows, drawn with depth testing.
            ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), FxTypes.softDepthNoSort(Crow3D.TEX),
                GeometryTiming.named("crow3d", (pose, buf) -> {
                for (Crow c : snap) {
                    float t = c.age();
                    if (t < 0) continue;
                    float in = Math.min(1, t / 0.1f);
                    float u = Math.min(1, t / c.life);
                    float out = dissolveOf(c, u); // 0 whole -> 1 gone
                    if (out >= 1f) continue; // fully dissolved — draw nothing
                    float[] wg = wing(c);
                    Crow3D.draw(pose, buf, cam, c.pos.add(0, bob(c), 0), c.vel,
                        c.size * SIZE3D, wg[0], wg[1], wg[2], in, out);
                }
            }));
        }

        boolean anyFlame = false;
        // The flame batch is submitted only when a flame puff exists.
        for (Puff f : puffs) if (f.cell >= 4) { anyFlame = true; break; }
        if (anyFlame) {
            boolean iris = FxTypes.shadersOn();
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(),
                iris ? FxTypes.glowIris(TEX) : FxTypes.soft(TEX),
                (pose, buf) -> {
                for (Puff f : puffs) {
                    if (f.cell < 4) continue;
                    float a = puffAlpha(f) * f.a;
                    if (a <= 0.01f) continue;
                    float size = f.s0 + (f.s1 - f.s0) * Math.min(1, f.age() / f.life);
                    // With shaders on, the flame uses row 3 with alpha-premultiplied colour;
                    // otherwise it uses row 2 plus a half-size, brighter core.
                    if (iris) {
                        /* colour premultiplied by alpha for the shader glow path. */
                        puffQuad(pose, buf, f, size, 1f, 3, f.r * a, f.g * a, f.b * a);
                    } else {
                        puffQuad(pose, buf, f, size, a, 2, f.r, f.g, f.b);
                        puffQuad(pose, buf, f, size * 0.5f, a * 0.8f, 2, 1.0f, 0.55f, 0.35f);
                    }
                }
            });
        }
    }

    /**
     * Gathering puffs fade in over the first 35% of life and out over the last 20%; others fade in
     * over 0.06 s and fade out from 35% of life onward.
     */
    private static float puffAlpha(Puff f) {
        float t = f.age();
        if (t < 0) return 0;
        float u = Math.min(1, t / f.life);
        boolean gather = f.to != null || (f.orbit && f.r1 < f.r0);
        return gather ? smooth(u / 0.35f) * (1 - smooth((u - 0.8f) / 0.2f))
            : smooth(t / 0.06f) * (1 - smooth((u - 0.35f) / 0.65f));
    }

    /** One ribbon down the trail (k = 0 body, 1/2 wing tips). World-space, camera-facing. */
    private static void trail(PoseStack.Pose pose, VertexConsumer buf, Crow c, int k, float w0, float a0, float time, float lenFrac) {
        final float SAG = 0.25f; // older points drift upward
        // With lenFrac 1 this uses every sample; render only calls this when at least two exist.
        int n = Math.max(2, Math.round(c.hist.size() * lenFrac));
        Vec3 prev = null, pl = null, pr = null;
        float pa = 0, pu = 0;
        for (int i = 0; i < n; i++) {
            Vec3[] h = c.hist.get(i);
            // A gap clears prev and the left edge, so the next sample reseeds a fresh ribbon.
            if (h == null) { prev = null; pl = null; continue; }
            // x runs from 0 at the newest sample to 1 at index 11, where width and alpha reach
            // zero.
            float x = (float) i / Math.max(1, Math.round(11 * lenFrac));
            float age = i * HIST_DT;
            // Older samples rise 0.25 per second of age, at most about 0.055 at index 11.
            Vec3 p = h[k].add(0, SAG * age, 0);
            if (prev == null) { prev = p; continue; }
            Vec3 tan = p.subtract(prev);
            Vec3 toCam = cam.subtract(p);
            // Crossing the tangent with the direction to the camera gives a width vector that
            // faces the viewer; degenerate segments are skipped.
            Vec3 side = tan.cross(toCam);
            if (side.lengthSqr() < 1e-9) continue;
            float wob = 1f + 0.28f * (float) Math.sin(x * 14f - time * 16f) + 0.12f * (float) Math.sin(x * 7f + time * 9f);
            // Width swells to 1.5 times around x = 0.31 (where 1.6x reaches 0.5), tapers as
            // (1-x)^0.85, and wobbles with two moving sines.
            float w = w0 * (1f + 0.5f * (float) Math.sin(Math.PI * Math.min(1f, x * 1.6f)))
                * (float) Math.pow(1 - x, 0.85) * wob;
            Vec3 half = side.normalize().scale(w / 2f);
            float a = a0 * (float) Math.pow(1 - x, 0.7);
            float uu = x * 1.2f + time * 2.4f;
            Vec3 l = p.add(half), r = p.subtract(half);
            // The first segment after a start or gap begins from the previous point at full width
            // and alpha.
            if (pl == null) { // seed the first segment at full width
                Vec3 h0 = side.normalize().scale(w0 / 2f);
                pl = prev.add(h0);
                pr = prev.subtract(h0);
                pa = a0;
                pu = uu;
            }
            cr = 0.012f; cg = 0.005f; cb = 0.012f; // dark smoke trail
            // Each segment is written twice with opposite vertex order, so the ribbon shows from
            // either side.
            vtx(pose, buf, pl, pu, 0, pa);
            vtx(pose, buf, pr, pu, 1, pa);
            vtx(pose, buf, r, uu, 1, a);
            vtx(pose, buf, l, uu, 0, a);
            vtx(pose, buf, l, uu, 0, a);
            vtx(pose, buf, r, uu, 1, a);
            vtx(pose, buf, pr, pu, 1, pa);
            vtx(pose, buf, pl, pu, 0, pa);
            pl = l; pr = r; pa = a; pu = uu; prev = p;
        }
        // The tint goes back to the batch default after the ribbon.
        cr = 0.02f; cg = 0.01f; cb = 0.02f;
    }

    /** Camera frame, grabbed each frame so crow quads can face the player directly. */
    private static Vector3f camFwd = new Vector3f(0, 0, 1), camUp = new Vector3f(0, 1, 0);
    private static Vector3f camRight = new Vector3f(1, 0, 0);

    /**
     * -1 means no frame has run yet, so the first dt is 0.
     */
    private static long lastNs = -1L;

    /* crow FX timing, in seconds */
    private static final float FLUTTER_S = 1.5f;   // flight time before the dissolve begins
    private static final float DISSOLVE_S = 0.6f;  // dissolve duration

    /** Scale of the 3D crow model relative to the crow size. */
    private static final float SIZE3D = 1.35f;
    private static final float DOWN = 0.56f;

    /** A sprite quad for the crow body, its up axis along the motion, faced toward the camera. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, Vec3 vel, float size, int fi, int row, float a) {
        Vec3 fwd = new Vec3(camFwd.x(), camFwd.y(), camFwd.z());
        Vec3 up = vel.subtract(fwd.scale(vel.dot(fwd)));
        if (up.lengthSqr() < 0.001) up = new Vec3(camUp.x(), camUp.y(), camUp.z());
        up = up.normalize();
        Vec3 right = fwd.cross(up).normalize();
        float h = size / 2f;
        Vec3 u = up.scale(h), r = right.scale(h);
        float u0 = fi / (float) FRAMES, u1 = (fi + 1) / (float) FRAMES;
        float v0 = row / 4f, v1 = v0 + 0.25f;
        // Written twice with opposite order so the quad shows from either side.
        vtx(pose, buf, p.subtract(r).add(u), u0, v0, a);
        vtx(pose, buf, p.add(r).add(u), u1, v0, a);
        vtx(pose, buf, p.add(r).subtract(u), u1, v1, a);
        vtx(pose, buf, p.subtract(r).subtract(u), u0, v1, a);
        vtx(pose, buf, p.subtract(r).subtract(u), u0, v1, a);
        vtx(pose, buf, p.add(r).subtract(u), u1, v1, a);
        vtx(pose, buf, p.add(r).add(u), u1, v0, a);
        vtx(pose, buf, p.subtract(r).add(u), u0, v0, a);
    }

    /**
     * The camera's right and up axes are rotated in-plane by f.rot, so the puff always faces the
     * camera while it spins.
     */
    private static void puffQuad(PoseStack.Pose pose, VertexConsumer buf, Puff f, float size, float a, int row, float r0, float g0, float b0) {
        Vec3 R = new Vec3(camRight.x(), camRight.y(), camRight.z());
        Vec3 U = new Vec3(camUp.x(), camUp.y(), camUp.z());
        float cs = (float) Math.cos(f.rot), sn = (float) Math.sin(f.rot);
        float h = size / 2f;
        Vec3 r = R.scale(cs).add(U.scale(sn)).scale(h);
        Vec3 u = U.scale(cs).subtract(R.scale(sn)).scale(h);
        float u0 = f.cell / 12f, u1 = (f.cell + 1) / 12f; // frame cell: 0..3 smoke, 4..5 flame
        float v0 = row / 4f, v1 = v0 + 0.25f; // texture row
        Vec3 p = f.pos;
        // The tint is set for this quad only.
        cr = r0; cg = g0; cb = b0;
        vtx(pose, buf, p.subtract(r).add(u), u0, v0, a);
        vtx(pose, buf, p.add(r).add(u), u1, v0, a);
        vtx(pose, buf, p.add(r).subtract(u), u1, v1, a);
        vtx(pose, buf, p.subtract(r).subtract(u), u0, v1, a);
        vtx(pose, buf, p.subtract(r).subtract(u), u0, v1, a);
        vtx(pose, buf, p.add(r).subtract(u), u1, v1, a);
        vtx(pose, buf, p.add(r).add(u), u1, v0, a);
        vtx(pose, buf, p.subtract(r).add(u), u0, v0, a);
        /* reset to the default tint for the rest of the batch */
        cr = 0.02f; cg = 0.01f; cb = 0.02f;
    }

    /** Current vertex tint, read by {@link #vtx} — lets a single batch mix
     *  dark smoke and coloured fire. */

    private static float cr = 0.02f, cg = 0.01f, cb = 0.02f;

    /**
     * Positions are made camera-relative; every vertex is full-bright with an upward normal and
     * uses the current static tint.
     */
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
            .setColor(cr, cg, cb, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL).setNormal(pose, 0, 1, 0);
    }

    /**
     * Clamps to [0, 1] and then applies smoothstep, so (u - 0.8) / 0.2 gives 0 before 0.8 and 1 at
     * the end.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
}
