/*
 * Draws a timed, additive-style ground sigil effect for a list of entities, each tracked as an
 * Aura with its own start time, switch time, end time and random seed. start() adds or replaces an
 * entry, and render() runs once per frame through the hook installed by register(). Each frame it
 * drops expired entries, refreshes each survivor's position from its entity, and submits five
 * custom-geometry batches: vortex, dark sigil base, sigil, shock wall and stars. Every layer's
 * brightness is driven by the shared seal() envelope, so the switch time marks the peak that the
 * layers fade in toward and fade out after.
 */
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GrantAura {
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soft_glow_add.png");
    private static final Identifier RING = Ronova.id("textures/entity/fx/soul_ring.png");
    private static final Identifier STAR = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier BURST = Ronova.id("textures/entity/fx/wave_burst.png");
    private static final int FULL = 0xF000F0;

    private static final Identifier SIGIL = Ronova.id("textures/entity/fx/grant_sigil.png");
    private static final Identifier DARK = Ronova.id("textures/entity/fx/grant_sigil_base.png");

    private static final class Aura {
        /**
         * Age is wall-clock time from construction, not game ticks, so the effect keeps running
         * while the game is paused. The seed is fixed per aura, so rotation offset, wall phase and
         * mote positions stay stable across frames.
         */
        final int id; final long t0 = System.nanoTime();
        final float switchS, endS; final int seed = new Random().nextInt();
        /**
         * Holds the last known position, so the effect stays where the entity was if the entity
         * can no longer be found.
         */
        Vec3 last;
        Aura(int id, Vec3 pos, float switchS, float endS) { this.id = id; last = pos; this.switchS = switchS; this.endS = endS; }
        float age() { return (System.nanoTime() - t0) / 1e9f; }
    }
    private static final List<Aura> ALL = new ArrayList<>();
    private GrantAura() {}
    public static void register() { LevelRenderHooks.onCollectSubmits(GrantAura::render); }
    public static void clear() { ALL.clear(); }
    public static void start(int entityId, Vec3 pos, float switchS, float endS) {
        // Only one aura is kept per entity id: a new start() for the same entity restarts its
        // timeline instead of stacking a second copy.
        ALL.removeIf(a -> a.id == entityId); ALL.add(new Aura(entityId, pos, switchS, endS));
    }

    /**
     * Clamps x to 0..1, then applies the cubic 3x²−2x³, which has zero slope at both ends; for
     * example, smooth(0.5) = 0.5·0.5·2 = 0.5.
     */
    private static float smooth(float x) { x = x < 0 ? 0 : Math.min(1, x); return x * x * (3 - 2 * x); }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, any entity ids held in the list are dropped.
        if (mc.level == null) { ALL.clear(); return; }
        if (ALL.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        List<Aura> snap = new ArrayList<>();
        // Walking backwards lets remove(i) run without skipping the element that slides into slot
        // i.
        for (int i = ALL.size() - 1; i >= 0; i--) {
            Aura a = ALL.get(i);
            // An aura is kept for half a second past endS before it is removed.
            if (a.age() > a.endS + 0.5f) { ALL.remove(i); continue; }
            Entity e = mc.level.getEntity(a.id);
            if (e != null) a.last = Interp.pos(e);
            // snap holds only the surviving auras, and the lambdas below iterate snap rather than
            // ALL.
            snap.add(a);
        }
        float boost = FxTypes.glowBoost();
        RenderType star = FxTypes.glow(STAR);
        RenderType burst = FxTypes.glow(BURST);
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), burst, (pose, buf) -> {
            // The last flag is true when the render type does not report noCull, and it makes each
            // shape also emit a reverse-wound copy so it shows from both sides.
            for (Aura a : snap) vortex(pose, buf, cam, a, a.age(), boost, !FxTypes.noCull(burst));
        });
        // The dark base uses its own depth-ignoring type and a lower order value than the glowing
        // sigil drawn over it.
        RenderType dark = FxTypes.softNoDepth(DARK);
        ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), dark, (pose, buf) -> {
            for (Aura a : snap) sigilBase(pose, buf, cam, a, a.age());
        });
        RenderType sig = FxTypes.glow(SIGIL);
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), sig, (pose, buf) -> {
            for (Aura a : snap) sigil(pose, buf, cam, a, a.age(), boost, !FxTypes.noCull(sig));
        });
        RenderType soft = FxTypes.glow(SOFT);
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), soft, (pose, buf) -> {
            for (Aura a : snap) shockWall(pose, buf, cam, a, a.age(), boost, !FxTypes.noCull(soft));
        });
        ctx.submitNodeCollector().order(6).submitCustomGeometry(new PoseStack(), star, (pose, buf) -> {
            for (Aura a : snap) stars(pose, buf, cam, a, a.age(), boost, !FxTypes.noCull(star));
        });
    }

    // Overall intensity: fades in, dims slightly before the switch time, then fades out after it.
    private static float seal(Aura a, float t) {
        // Worked example with switchS = 5: at t = 1.2 the fade-in is 1 and the pre-switch term is
        // 0.75, giving 0.75; at t = 5 it reaches 1.0; at t = 5.6 it is 1 − smooth(0.5) = 0.5.
        float sw = t - a.switchS;
        return smooth((t - 0.20f) / 1.0f) * (sw < 0
                ? 0.75f + 0.25f * smooth((t - (a.switchS - 1.2f)) / 1.0f)
                : (1f - smooth(sw / 1.2f)));
    }

    // Height offset for ground decals, growing with camera distance to avoid z-fighting.
    private static double lift(Vec3 c, Vec3 cam) { return 0.03 + 0.004 * c.distanceTo(cam); }


    private static void vortex(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t, float boost, boolean both) {
        // The centre is raised by lift(), so the decal sits just above the ground.
        Vec3 c = a.last.add(0, lift(a.last, cam), 0);
        float k = seal(a, t) * boost * 0.45f;
        // The radius grows from 0 to 2.6 between t = 0.2 and t = 1.3.
        float r = 2.6f * smooth((t - 0.20f) / 1.1f);
        if (k <= 0.01f || r <= 0.05f) return;
        // Turns at −0.6 rad/s and samples only the u range 0.5..1 of the burst texture.
        ground(pose, buf, cam, c, r, -t * 0.6f, 0.5f, 0.0f, 1.0f, 1.0f, 0.55f * k, 0.08f * k, 0.10f * k, both);
    }

    /**
     * The radius eases from 2.475 (0.9 · 2.75) to 2.75 over the first second or so.
     */
    private static float sigilR(float t) { return 2.75f * (0.90f + 0.10f * smooth((t - 0.15f) / 0.8f)); }
    /**
     * Rotates at 0.12 rad/s, plus a seed-based start offset of 0..1023 · 0.006 (about one full
     * turn), so separate auras are not aligned.
     */
    private static float sigilRot(Aura a, float t) { return t * 0.12f + (a.seed & 0x3FF) * 0.006f; }
    private static float sigilReveal(float t) { return smooth((t - 0.15f) / 1.05f); }

    // Draws the sigil as pie slices around the centre, revealed slice by slice.
    private static void sigil(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t, float boost, boolean both) {
        float k = seal(a, t) * boost;
        float reveal = sigilReveal(t);
        if (k <= 0.01f || reveal <= 0.001f) return;
        Vec3 c = a.last.add(0, lift(a.last, cam) + 0.006, 0);
        float R = sigilR(t);
        float rot = sigilRot(a, t);
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 4.2);
        float r = 0.90f * k * pulse, g = 0.035f * k * pulse, b = 0.070f * k * pulse;
        int n = 96;
        // The sigil is cut into 96 equal slices, and total counts how many are shown. With reveal
        // = 0.505, total = 48.48: slices 0..47 are whole, slice 48 covers 0.48 of its angle, and
        // the loop breaks at slice 49.
        float total = reveal * n;
        for (int i = 0; i < n; i++) {
            float f = Math.min(1f, total - i);
            if (f <= 0f) break;
            // a1 ends part way through the slice when f < 1, so the leading edge sweeps smoothly
            // instead of stepping by whole slices.
            double a0 = Math.PI * 2 * i / n, a1 = a0 + Math.PI * 2 * f / n;
            Vec3 p0 = c.add(Math.cos(a0 + rot) * R, 0, Math.sin(a0 + rot) * R);
            Vec3 p1 = c.add(Math.cos(a1 + rot) * R, 0, Math.sin(a1 + rot) * R);
            // UVs use the unrotated angle, so the texture rotates together with the geometry.
            float u0 = 0.5f + 0.5f * (float) Math.cos(a0), w0 = 0.5f + 0.5f * (float) Math.sin(a0);
            float u1 = 0.5f + 0.5f * (float) Math.cos(a1), w1 = 0.5f + 0.5f * (float) Math.sin(a1);
            // The fourth vertex repeats p0, which collapses the quad into the triangle centre, p1,
            // p0.
            v(pose, buf, cam, c,  0.5f, 0.5f, r, g, b);
            v(pose, buf, cam, p1, u1, w1, r, g, b);
            v(pose, buf, cam, p0, u0, w0, r, g, b);
            v(pose, buf, cam, p0, u0, w0, r, g, b);
            if (both) {
                v(pose, buf, cam, p0, u0, w0, r, g, b);
                v(pose, buf, cam, p0, u0, w0, r, g, b);
                v(pose, buf, cam, p1, u1, w1, r, g, b);
                v(pose, buf, cam, c,  0.5f, 0.5f, r, g, b);
            }
        }
    }

    private static void sigilBase(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t) {
        // The dark base fades in with the extra smooth term before the glowing sigil is fully
        // revealed.
        float k = seal(a, t) * smooth((t - 0.15f) / 0.7f);
        if (k <= 0.01f) return;
        Vec3 c = a.last.add(0, lift(a.last, cam) + 0.002, 0);
        // The base is drawn 4% larger than the sigil, so its dark square extends past the glowing
        // rim.
        float R = sigilR(t) * 1.04f;
        float al = 0.78f * k;
        Vec3 ax = new Vec3(R, 0, 0), az = new Vec3(0, 0, R);
        Vec3 p0 = c.subtract(ax).subtract(az), p1 = c.add(ax).subtract(az);
        Vec3 p2 = c.add(ax).add(az), p3 = c.subtract(ax).add(az);
        // Both windings are emitted without any check, so the base shows from above and below
        // whatever the render type.
        va(pose, buf, cam, p0, 0, 1, al); va(pose, buf, cam, p1, 1, 1, al);
        va(pose, buf, cam, p2, 1, 0, al); va(pose, buf, cam, p3, 0, 0, al);
        va(pose, buf, cam, p3, 0, 0, al); va(pose, buf, cam, p2, 1, 0, al);
        va(pose, buf, cam, p1, 1, 1, al); va(pose, buf, cam, p0, 0, 1, al);
    }

    private static void va(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float a) {
        // Positions are made relative to the camera because each batch uses a fresh PoseStack.
        // Colour is a fixed near-black, and only alpha carries the fade.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(0.05f, 0.0f, 0.015f, a).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
    }



    private static void rings(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t, float boost, boolean both) {
        Vec3 c = a.last.add(0, lift(a.last, cam) + 0.005, 0);
        float k = seal(a, t) * boost;
        float grow = smooth((t - 0.20f) / 1.0f);
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 5);
        if (k <= 0.01f) return;

        ground(pose, buf, cam, c, 2.9f * grow, 0f, 0f, 0, 1, 1, 0.95f * k * pulse, 0.10f * k * pulse, 0.12f * k * pulse, both);

        ground(pose, buf, cam, c, 2.2f * smooth((t - 0.35f) / 1.0f), 0f, 0f, 0, 1, 1, 0.90f * k, 0.62f * k, 0.25f * k, both);

        ground(pose, buf, cam, c, 1.15f * smooth((t - 0.50f) / 1.0f), 0f, 0f, 0, 1, 1, 0.70f * k, 0.08f * k, 0.10f * k, both);
    }

    // Expanding flame-like wall released at the switch time.
    private static void shockWall(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t, float boost, boolean both) {
        float sw = t - a.switchS;
        if (sw < 0 || sw >= 1.3f) return;
        // e is an ease-out of x. Worked example at sw = 0.65: x = 0.5, e = 0.75, R = 0.7 + 5.625 =
        // 6.325, H = 2·(1 − 0.3) = 1.4, and f = 0.5·boost once the first 0.06 s ramp has finished.
        float x = sw / 1.3f, e = 1 - (1 - x) * (1 - x);
        float f = (1 - smooth(x)) * boost * smooth(sw / 0.06f);
        Vec3 c = a.last.add(0, 0.02, 0);
        float R = 0.7f + 7.5f * e, H = 2.0f * (1 - 0.6f * x);
        // A seed-derived phase keeps walls of different auras from flickering in step.
        float ph = (a.seed * 0.37f) % 6.283f;

        wall(pose, buf, cam, c, R, H, sw, ph, 0.9f * f, 0.03f * f, 0.08f * f, both);
        // A second, lower wall with a shifted phase sits just inside the first one.
        wall(pose, buf, cam, c, R * 0.985f, H * 0.3f, sw, ph + 1.3f, 0.5f * f, 0.08f * f, 0.12f * f, both);

        // The inner radius never drops below 0.3, so the band keeps positive width while R is
        // small.
        float rt = Math.max(0.3f, R - 1.2f);
        // Both band heights are 0.02, so it is a flat ring on the ground whose inner edge colour
        // is black and whose outer edge carries the colour.
        wallBand(pose, buf, cam, c, rt, R, 0.02f, 0.02f, 0f, 0f, 0f, 0.30f * f, 0.03f * f, 0.05f * f, both);
    }

    private static void wall(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, float R, float H, float t,
                             float ph, float r, float g, float b, boolean both) {
        // Skips walls whose combined colour is too faint to see.
        if (r + g + b < 0.004f) return;
        final int n = 72;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float k0 = tongue(a0, t, ph), k1 = tongue(a1, t, ph);
            Vec3 p00 = c.add(Math.cos(a0) * R, 0, Math.sin(a0) * R);
            Vec3 p10 = c.add(Math.cos(a1) * R, 0, Math.sin(a1) * R);
            Vec3 p11 = c.add(Math.cos(a1) * R, H * k1, Math.sin(a1) * R);
            Vec3 p01 = c.add(Math.cos(a0) * R, H * k0, Math.sin(a0) * R);
            // Brightness at each bottom corner follows that corner's height factor, so taller
            // tongues are brighter, between 0.45 and 1.0.
            float b0 = 0.45f + 0.55f * k0, b1 = 0.45f + 0.55f * k1;
            v(pose, buf, cam, p00, .5f, .5f, r * b0, g * b0, b * b0);
            v(pose, buf, cam, p10, .5f, .5f, r * b1, g * b1, b * b1);
            // The top vertices are black, so the colour fades out toward the wall's ragged top
            // edge.
            v(pose, buf, cam, p11, .5f, .5f, 0f, 0f, 0f);
            v(pose, buf, cam, p01, .5f, .5f, 0f, 0f, 0f);
            if (both) {
                v(pose, buf, cam, p01, .5f, .5f, 0f, 0f, 0f);
                v(pose, buf, cam, p11, .5f, .5f, 0f, 0f, 0f);
                v(pose, buf, cam, p10, .5f, .5f, r * b1, g * b1, b * b1);
                v(pose, buf, cam, p00, .5f, .5f, r * b0, g * b0, b * b0);
            }
        }
    }

    // Height factor of the wall at a given angle, from a few moving sine waves.
    private static float tongue(double ang, float t, float ph) {
        double v = 0.50 * Math.sin(5.0 * ang + ph + t * 3.0f)
                 + 0.30 * Math.sin(9.0 * ang - ph * 1.7 - t * 4.5)
                 + 0.20 * Math.sin(14.0 * ang + ph * 2.3 + t * 6.0f);
        // v lies in −1..1, so x is in 0..1 before squaring; squaring favours low values, and the
        // result spans 0.25..1.
        float x = (float) (0.5 + 0.5 * v); x = x * x;
        return 0.25f + 0.75f * x;
    }

    private static void wallBand(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
                                 float r0, float r1, float y0, float y1,
                                 float ar, float ag, float ab, float br, float bg, float bb, boolean both) {
        if (ar + ag + ab + br + bg + bb < 0.004f) return;
        final int n = 56;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 p00 = c.add(Math.cos(a0) * r0, y0, Math.sin(a0) * r0);
            Vec3 p10 = c.add(Math.cos(a1) * r0, y0, Math.sin(a1) * r0);
            Vec3 p11 = c.add(Math.cos(a1) * r1, y1, Math.sin(a1) * r1);
            Vec3 p01 = c.add(Math.cos(a0) * r1, y1, Math.sin(a0) * r1);
            v(pose, buf, cam, p00, .5f, .5f, ar, ag, ab);
            v(pose, buf, cam, p10, .5f, .5f, ar, ag, ab);
            v(pose, buf, cam, p11, .5f, .5f, br, bg, bb);
            v(pose, buf, cam, p01, .5f, .5f, br, bg, bb);
            if (both) {
                v(pose, buf, cam, p01, .5f, .5f, br, bg, bb);
                v(pose, buf, cam, p11, .5f, .5f, br, bg, bb);
                v(pose, buf, cam, p10, .5f, .5f, ar, ag, ab);
                v(pose, buf, cam, p00, .5f, .5f, ar, ag, ab);
            }
        }
    }

    private static void stars(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Aura a, float t, float boost, boolean both) {
        float k = seal(a, t) * boost;
        float rev = sigilReveal(t);

        // Spark tracing the edge of the sigil while it is being revealed.
        if (k > 0.01f && rev > 0.001f && rev < 0.999f) {
            // Uses the same angle, reveal · 2π plus the sigil rotation, that the sigil's partial
            // slice ends at, so the spark sits on the growing edge.
            double an = rev * Math.PI * 2 + sigilRot(a, t);
            float R = sigilR(t) * 0.965f;
            Vec3 p = a.last.add(Math.cos(an) * R, 0.08, Math.sin(an) * R);
            float tw = (0.8f + 0.2f * (float) Math.sin(t * 31.0f)) * k;
            // The spark flickers fast, at 31 rad/s, between 0.6 and 1.0 of k and spins at 2 rad/s.
            billboard(pose, buf, cam, p, 0.45f * tw, t * 2.0f, 0, 0, 1, 1, tw, 0.75f * tw, 0.70f * tw, both);
        }

        if (k > 0.01f) {
            // Eight stars are spaced 45° apart on a ring that grows to 2.2 and orbits at 0.9
            // rad/s; even indices get the gold tint.
            float rr = 2.2f * smooth((t - 0.35f) / 1.0f);
            for (int i = 0; i < 8; i++) {
                double an = i * Math.PI / 4 + t * 0.9;
                Vec3 p = a.last.add(Math.cos(an) * rr, 0.12, Math.sin(an) * rr);
                float tw = 0.6f + 0.4f * (float) Math.sin(t * 7f + i * 1.9);
                boolean gold = (i & 1) == 0;
                billboard(pose, buf, cam, p, 0.32f * tw, 0f, 0, 0, 1, 1, k * tw,
                        (gold ? 0.70f : 0.90f) * k * tw, (gold ? 0.30f : 0.90f) * k * tw, both);
            }
        }

        // Floating motes that respawn at seeded positions each generation until the switch.
        float on = smooth((t - 0.80f) / 0.40f) * (1f - smooth((t - a.switchS) / 0.15f));
        if (on > 0.01f) {
            for (int i = 0; i < 28; i++) {
                // Each mote gets a new generation every 0.45 s, offset by 0.37 per index so they
                // do not respawn together; life runs 0..1 within a generation.
                float ph = t / 0.45f + i * 0.37f;
                int gen = (int) Math.floor(ph);
                float life = ph - gen;
                // Seeding by aura seed, mote index and generation gives the same position on every
                // frame of a generation and a new one at the next.
                Random r = new Random(a.seed * 31L + i * 977L + gen * 7919L);
                double z = r.nextDouble() * 1.6 - 0.6;
                double an = r.nextDouble() * Math.PI * 2;
                double rad = 1.6 + r.nextDouble() * 1.8;
                // Motes are placed at heights 0.12..3.0 above the centre and at horizontal radius
                // 1.6..3.4.
                Vec3 p = a.last.add(Math.cos(an) * rad, 1.2 + z * 1.8, Math.sin(an) * rad);
                // sin(π·life) makes each mote fade in and back out over its generation.
                float tw = (float) Math.sin(Math.PI * life) * on * boost;
                boolean gold = r.nextFloat() < 0.6f;
                billboard(pose, buf, cam, p, 0.22f + 0.18f * r.nextFloat(), life * 0.8f, 0, 0, 1, 1, tw,
                        (gold ? 0.72f : 0.95f) * tw, (gold ? 0.32f : 0.95f) * tw, both);
            }
        }
    }

    static void ground(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, float r, float rot,
                       float u0, float v0, float u1, float v1, float red, float g, float b, boolean both) {
        if (r <= 0.01f) return;
        // Builds a square of half-size r on the XZ plane, rotated by rot about the vertical axis.
        double cs = Math.cos(rot) * r, sn = Math.sin(rot) * r;
        Vec3 ax = new Vec3(cs, 0, sn), az = new Vec3(-sn, 0, cs);
        quad(pose, buf, cam, c.subtract(ax).subtract(az), c.add(ax).subtract(az),
                c.add(ax).add(az), c.subtract(ax).add(az), u0, v0, u1, v1, red, g, b, both);
    }

    static void billboard(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, float s, float rot,
                          float u0, float v0, float u1, float v1, float red, float g, float b, boolean both) {
        // f points from the quad toward the camera, with a fixed direction when the two nearly
        // coincide so that normalize() is not given a zero vector.
        Vec3 f = cam.subtract(c); f = f.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.normalize();
        // A different up vector is used when f is nearly vertical, because a cross product with an
        // almost parallel up vector would be near zero.
        Vec3 up = Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 x = up.cross(f).normalize(), y = f.cross(x).normalize();
        double cs = Math.cos(rot) * s, sn = Math.sin(rot) * s;
        // Rotates the camera-facing axes by rot within the view plane and scales them by the
        // half-size s.
        Vec3 ax = x.scale(cs).add(y.scale(sn)), ay = y.scale(cs).subtract(x.scale(sn));
        quad(pose, buf, cam, c.subtract(ax).subtract(ay), c.add(ax).subtract(ay),
                c.add(ax).add(ay), c.subtract(ax).add(ay), u0, v0, u1, v1, red, g, b, both);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u0, float v0, float u1, float v1,
                             float r, float g, float b, boolean both) {
        // Skips quads whose combined colour is nearly black.
        if (r + g + b < 0.003f) return;
        // p0/p1 take v1 and p2/p3 take v0, so the texture's v axis runs from the p2–p3 edge to the
        // p0–p1 edge.
        v(pose, buf, cam, p0, u0, v1, r, g, b);
        v(pose, buf, cam, p1, u1, v1, r, g, b);
        v(pose, buf, cam, p2, u1, v0, r, g, b);
        v(pose, buf, cam, p3, u0, v0, r, g, b);
        if (both) {
            v(pose, buf, cam, p3, u0, v0, r, g, b);
            v(pose, buf, cam, p2, u1, v0, r, g, b);
            v(pose, buf, cam, p1, u1, v1, r, g, b);
            v(pose, buf, cam, p0, u0, v1, r, g, b);
        }
    }
    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float r, float g, float b) {
        // Each colour channel is capped at 1, and alpha is always 1, so faintness comes only from
        // darker colour.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
           .setColor(Math.min(1, r), Math.min(1, g), Math.min(1, b), 1f)
           .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
