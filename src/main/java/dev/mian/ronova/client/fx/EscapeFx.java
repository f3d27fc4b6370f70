/*
 * Client-side portal effect for an entity that dives into a rift or returns out of one. onEscape
 * and onExit replace any effect for that entity id with a new entry in the shared list ALL, and
 * record a start time and direction in DISSOLVE. drawInto then ages each entry and draws it
 * through draw, which works through five timed phases. When shaders are on, draw queues the dark
 * interior fans in INTERIOR, and submitUnder later emits them as a separate batch. extract copies
 * dissolve timing onto a render state, which hide and lightColor then read, so extract has to run
 * first for that state; clear wipes all four collections.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.look.LateGlow;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

/**
 * Escape (dive) and exit (return) vortex: a portal opens at the entity, the body
 * dissolves into it or re-forms out of it, and the rift closes into a flash.
 */
public final class EscapeFx {

    // portal timings — seconds
    static final float SLIT = 0.25f;      // aperture grows from a flat sliver
    /**
     * Phase boundaries measured from the effect's start. SLIT ends the sliver phase and OPEN ends
     * the widening; HOLD, CLOSE and END follow at 1.05, 1.5 and 1.75 seconds.
     */
    static final float OPEN = 0.6f;       // fully open
    static final float HOLD = 1.05f;      // vortex churns
    static final float CLOSE = 1.5f;      // shut down into a flash
    static final float END = 1.75f;

    /**
     * Half-height and half-width of the fully open mouth, in world units.
     */
    private static final float HALF_H = 1.6f;
    private static final float HALF_W = 0.85f;
    /**
     * Shared generator that gives each effect its seed.
     */
    private static final Random RND = new Random();

    /**
     * One live portal, aged by wall-clock nanoseconds, while DISSOLVE timing uses FxClock.sec().
     */
    private static final class Fx {
        final int id; final long t0 = System.nanoTime();
        /**
         * The seed feeds every hash call, so streak, spark and ray layouts stay stable from frame
         * to frame for one event but differ between events.
         */
        final int seed = RND.nextInt();
        final Vec3 c;                // spawn position — the mouth is fixed here
        final boolean exit;
        /**
         * Created on first draw and re-aimed on every later draw.
         */
        DeathAuthorityFx.Rift plane; // per-event frame, yaw-turned towards the camera
        boolean outDone;
        Fx(int id, Vec3 c, boolean exit) { this.id = id; this.c = c; this.exit = exit; }
        float age() { return (System.nanoTime() - t0) / 1e9f; }
    }
    /**
     * Holds at most one entry per entity id, because both entry points remove the old entry before
     * adding.
     */
    private static final List<Fx> ALL = new ArrayList<>();
    private EscapeFx() {}
    /** True while any dive/return vortex is live. */
    public static boolean active() { return !ALL.isEmpty(); }

    /**
     * Dive: the mouth sits 1.25 above the payload position, and repeating the event for the same
     * entity restarts its timing from zero.
     */
    public static void onEscape(ClientLevel level, AbilityFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 c = p.pos().add(0, 1.25, 0);
        ALL.removeIf(f -> f.id == p.entityId());
        ALL.add(new Fx(p.entityId(), c, false));
        // Direction 0 tells hide and lightColor this is a dive.
        DISSOLVE.put(p.entityId(), new float[]{FxClock.sec(), 0f});
        // own player: fade the view into the void
        if (mc.player != null && mc.player.getId() == p.entityId())
            RiftJumpFx.voidIn(true);
        Sfx.at(RonovaSounds.REALM_DIVE, c, 1f, 1.15f);
        Sfx.at(RonovaSounds.PEEK_OPEN, c, 0.9f, 1.35f);
    }

    /** Return (re-entry): the portal opens in place and the body re-forms out of it. */
    public static void onExit(ClientLevel level, AbilityFxPayload p) {
        // Return mirrors onEscape, with direction 1 in DISSOLVE and the exit flag set on the Fx.
        Minecraft mc = Minecraft.getInstance();
        Vec3 c = p.pos().add(0, 1.25, 0);
        ALL.removeIf(f -> f.id == p.entityId());
        ALL.add(new Fx(p.entityId(), c, true));
        DISSOLVE.put(p.entityId(), new float[]{FxClock.sec(), 1f});
        // own player: fade the view back out of the void
        if (mc.player != null && mc.player.getId() == p.entityId())
            RiftJumpFx.voidOut(Math.max(0f, 0.15000004f));
        Sfx.at(RonovaSounds.REALM_ARRIVE, c, 1f, 1.1f);
        Sfx.at(RonovaSounds.PEEK_OPEN, c, 0.9f, 1.35f);
    }

    /** Rift interior fans (centre, ring, alpha) collected by {@link #draw} while shaders are on,
     *  emitted in {@link #submitUnder}. */
    private static final List<Object[]> INTERIOR = new ArrayList<>();

    /** Submits the collected interiors as one custom-geometry batch, or drops them without shaders. */
    public static void submitUnder(LevelRenderHooks.Context ctx) {
        // Without shaders, draw has already drawn the interiors inline, so anything queued is
        // discarded; clearing on every path keeps entries from piling up across frames.
        if (!FxTypes.shadersOn() || INTERIOR.isEmpty()) { INTERIOR.clear(); return; }
        // The callback reads a private copy, so clearing or refilling INTERIOR afterwards cannot
        // change what it draws.
        List<Object[]> fans = new ArrayList<>(INTERIOR);
        INTERIOR.clear();
        ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(),
                FxTypes.softNoSort(DeathAuthorityFx.TEX), (pose, buf) -> {
                    for (Object[] fan : fans)
                        drawInterior(pose, buf, (Vec3) fan[0], (Vec3[]) fan[1], (Float) fan[2]);
                });
    }

    /** The rift interior: a dark violet fan from the centre to a ring pulled slightly inward. */
    private static void drawInterior(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, Vec3[] ring, float ia) {
        // Every vertex samples the centre of the GLOW rectangle, so the fan's look comes from its
        // vertex colours.
        float uc = (DeathAuthorityFx.GLOW[0] + DeathAuthorityFx.GLOW[2]) / 2, vc = (DeathAuthorityFx.GLOW[1] + DeathAuthorityFx.GLOW[3]) / 2;
        float[] uv = {uc, vc, uc, vc, uc, vc, uc, vc};
        float[] cc = {0.22f, 0.08f, 0.4f, ia};      // centre colour
        float[] ce = {0.11f, 0.03f, 0.26f, ia};     // darker edge colour
        // The ring holds n+1 points with the last repeating the first, so this gives n wedges that
        // close the loop. Each wedge is a quad with two corners at the centre, which makes it a
        // triangle.
        for (int i = 0; i + 1 < ring.length; i++) {
            // Pulling each point to 97% keeps the fan just inside the rim strips drawn over it.
            Vec3 p1 = c.add(ring[i].subtract(c).scale(0.97));
            Vec3 p2 = c.add(ring[i + 1].subtract(c).scale(0.97));
            DeathAuthorityFx.quadV(pose, buf, c, c, p2, p1, uv, cc, cc, ce, ce);
        }
    }

    /** Per entity: effect start time in seconds and direction (0 dive, 1 return). */
    private static final Map<Integer, float[]> DISSOLVE = new HashMap<>();
    /** Per render state: elapsed time and direction, filled by {@link #extract}. */
    private static final Map<LivingEntityRenderState, float[]> STATE = new WeakHashMap<>();
    /**
     * Built lazily by lightType() and cached.
     */
    private static RenderType lightType;
    /**
     * LIGHT_UP is how long the dive glow takes to rise, BURST_AT is when the diving body vanishes,
     * and APPEAR_FADE is how long the return glow fades.
     */
    static final float LIGHT_UP = 0.22f;
    static final float BURST_AT = 0.47f;
    static final float APPEAR_FADE = 0.45f;

    /**
     * Resets every live effect, queued fan and dissolve timing at once.
     */
    public static void clear() { ALL.clear(); INTERIOR.clear(); DISSOLVE.clear(); STATE.clear(); }

    /** Copies the entity's dissolve timing onto its render state; drops it once the effect is over. */
    public static void extract(int entityId, LivingEntityRenderState state) {
        // No entry means the entity is not dissolving, so any stale state entry is dropped.
        float[] d = DISSOLVE.get(entityId);
        if (d == null) { STATE.remove(state); return; }
        float t = FxClock.sec() - d[0];
        // Entries outlive the portal by half a second. With END at 1.75, an entity is removed once
        // 2.25 seconds have passed since its event.
        if (t > END + 0.5f) { DISSOLVE.remove(entityId); STATE.remove(state); return; }
        // A fresh array each call holds elapsed seconds and direction for this render state.
        STATE.put(state, new float[]{t, d[1]});
    }

    /** Shrinks the body to nothing while it is inside the rift. Returns silently when idle. */
    public static void hide(LivingEntityRenderState state, PoseStack ps) {
        // Does nothing unless extract stored timing for this state.
        float[] v = STATE.get(state);
        if (v == null) return;
        // dive: gone from the burst on; return: hidden until the portal is open
        boolean hidden = v[1] < 0.5f ? v[0] >= BURST_AT : v[0] < 0.55f;
        // Scales the pose to near zero instead of skipping the render.
        if (hidden) ps.scale(0.001f, 0.001f, 0.001f);
    }

    /** Colour of the body light-up overlay: rises before the dive burst, fades after the return. */
    public static int lightColor(LivingEntityRenderState state) {
        // Returns 0, a fully transparent colour, when no timing is stored.
        float[] v = STATE.get(state);
        if (v == null) return 0;
        float t = v[0];
        float a;
        if (v[1] < 0.5f) {
            // Dive ramp: zero before 0.25, then smoothstep over 0.22 s. At t=0.36 the input is 0.5
            // and alpha is 0.5; it reaches 1 at 0.47 and drops to 0 there.
            a = t < SLIT ? 0 : smooth((t - SLIT) / LIGHT_UP);
            if (t >= BURST_AT) a = 0;
        } else {
            // Return: zero before 0.55. Between 0.55 and 0.6 the smoothstep input is negative,
            // giving full alpha, which then fades to 0 by 1.05.
            a = t < 0.55f ? 0 : 1 - smooth((t - OPEN) / APPEAR_FADE);
        }
        // Flickers alpha between 0.7 and 1.0 at 40 radians per second.
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 40f);
        return ARGB.colorFromFloat(a * pulse, 1f, 0.96f, 1f);
    }

    public static RenderType lightType() {
        if (lightType == null)
            lightType = LateGlow.late(RenderTypes.entityTranslucentCull(Ronova.id("textures/entity/fx/white.png")));
        return lightType;
    }

    /**
     * Forty-four streaks, each joining a scattered point in a roughly 0.7 × 1.9 × 0.5 body volume
     * to a point near the mouth's centre set 0.1 back along the plane normal. A dive runs body to
     * hole, starting at BURST_AT for 0.18 s; a return runs hole to body, starting at 0.3 for 0.3
     * s.
     */
    private static void drawStreaks(PoseStack.Pose pose, VertexConsumer buf, Fx f, Vec3 X, Vec3 Y, float t) {
        float t0 = f.exit ? 0.3f : BURST_AT;
        float dur = f.exit ? 0.3f : 0.18000004f;
        // Skips all work outside a window padded 0.05 before and 0.2 after the streak span.
        if (t < t0 - 0.05f || t > t0 + dur + 0.2f) return;
        Vec3 Z = f.plane.f;
        for (int i = 0; i < 44; i++) {
            Vec3 body = f.c.add(X.scale((hash(f.seed, i, 91) - 0.5f) * 0.7))
                    .add(Y.scale((hash(f.seed, i, 92) - 0.5f) * 1.9))
                    .add(Z.scale((hash(f.seed, i, 93) - 0.5f) * 0.5));
            Vec3 hole = f.c.add(X.scale((hash(f.seed, i, 94) - 0.5f) * 0.3))
                    .add(Y.scale((hash(f.seed, i, 95) - 0.5f) * 0.6)).add(Z.scale(-0.1));
            Vec3 from = f.exit ? hole : body;
            Vec3 to = f.exit ? body : hole;
            // Start times are staggered across the first half of the span.
            float start = t0 + hash(f.seed, i, 96) * dur * 0.5f;
            float len = dur * 0.55f;
            // q is each streak's progress; the head eases with q and the tail lags 0.3 behind. For
            // a dive, len is 0.099, so a streak starting at 0.47 is half done at about 0.52.
            float q = (t - start) / len;
            if (q < 0 || q > 1.25f) continue;
            float qh = smooth(Math.min(1f, q));
            float qt = smooth(Math.max(0f, q - 0.3f));
            Vec3 bow = X.scale((hash(f.seed, i, 97) - 0.5f) * 0.8)
                    .add(Y.scale((hash(f.seed, i, 98) - 0.5f) * 0.8));
            // Sine of π·progress bows the path sideways, with the most bend midway and none at
            // either end.
            Vec3 head = from.add(to.subtract(from).scale(qh)).add(bow.scale(Math.sin(Math.PI * qh)));
            Vec3 tail = from.add(to.subtract(from).scale(qt)).add(bow.scale(Math.sin(Math.PI * qt)));
            float[] c = i % 3 == 0 ? new float[]{1f, 1f, 1f} : rim(hash(f.seed, i, 99));
            // Full alpha up to q=1, fading to zero by q=1.25 while the tail catches up.
            float a = 0.95f * (1f - smooth((q - 1f) / 0.25f));
            DeathAuthorityFx.glowStrip(pose, buf, tail, head, 0.06f, c[0], c[1], c[2], a);
            // A short white crossbar marks the head.
            DeathAuthorityFx.glowStrip(pose, buf, head.subtract(X.scale(0.07)), head.add(X.scale(0.07)),
                    0.05f, 1f, 1f, 1f, a);
        }
        // A return flash is held at 1 before OPEN and fades over 0.3 s after it, but is suppressed
        // before 0.55. A dive flash switches on at 0.42, holds until BURST_AT, and is gone by
        // 0.77.
        float fl = f.exit ? 1f - smooth((t - OPEN) / 0.3f)
                : (t > 0.42f ? 1f - smooth((t - BURST_AT) / 0.3f) : 0f);
        if (fl > 0.01f && !(f.exit && t < 0.55f))
            DeathAuthorityFx.glowFlat(pose, buf, f.plane, 0, 0, 0.06f, 0.9f, 1.3f, 1f, 0.95f, 1f, 0.85f * fl);
    }

    // ── helpers ──
    private static float smooth(float x) { x = x < 0 ? 0 : Math.min(1, x); return x * x * (3 - 2 * x); }
    private static float hash(int seed, int i, int salt) { return DeathAuthorityFx.hash(seed, i, salt); }

    /**
     * HSV to RGB: the hue wraps into [0,1), its sixth-sector picks the channel order, and m lifts
     * all channels to value v.
     */
    private static float[] hsv(float h, float s, float v) {
        h -= (float) Math.floor(h);
        float c = v * s, x = c * (1 - Math.abs(h * 6 % 2 - 1)), m = v - c;
        float r, g, b;
        switch ((int) (h * 6)) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return new float[]{r + m, g + m, b + m};
    }

    /** Cyan / magenta / gold / violet wormhole palette, smooth cyclic. */
    private static float[] rim(float u) {
        // Four anchor colours in a cycle.
        float[][] pal = {{0.45f, 0.95f, 1f}, {1f, 0.45f, 0.9f}, {1f, 0.9f, 0.45f}, {0.75f, 0.45f, 1f}};
        u -= (float) Math.floor(u);
        // The wrapped u is spread over four segments and linearly blended toward the next anchor,
        // with violet wrapping back to cyan. At u=0.3, magenta blends 20% toward gold to give (1,
        // 0.54, 0.81).
        float f = u * pal.length;
        int i = (int) f, j = (i + 1) % pal.length;
        float k = f - i;
        return new float[]{pal[i][0] + (pal[j][0] - pal[i][0]) * k,
                pal[i][1] + (pal[j][1] - pal[i][1]) * k,
                pal[i][2] + (pal[j][2] - pal[i][2]) * k};
    }

    // ─────────────────────────────────────────────── render
    /** Draws every live vortex into the bound consumer, facing {@code cam}; drops finished ones. */
    static void drawInto(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam) {
        // Walks backwards so remove(i) does not skip the following entry.
        for (int i = ALL.size() - 1; i >= 0; i--) {
            Fx f = ALL.get(i);
            float t = f.age();
            if (t > END) { ALL.remove(i); continue; }
            draw(pose, buf, f, cam, t);
        }
    }

    /**
     * Draws one portal at age t. Everything lies in the camera-facing plane spanned by X and
     * world-up Y.
     */
    private static void draw(PoseStack.Pose pose, VertexConsumer buf, Fx f, Vec3 cam, float t) {
        // turn the portal plane towards the camera, yaw only
        Vec3 d = cam.subtract(f.c);
        Vec3 flat = new Vec3(d.x, 0, d.z);
        // Falls back to +Z when the camera is almost straight above or below the mouth, where the
        // horizontal direction is undefined.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        if (f.plane == null) f.plane = new DeathAuthorityFx.Rift(f.c, flat, f.seed, true);
        DeathAuthorityFx.moveTo(f.plane, f.c, flat);
        Vec3 X = f.plane.x;
        Vec3 Y = new Vec3(0, 1, 0);
        float hw, hh, rimK;
        // Sliver phase: width grows 0.03→0.08 and height grows 0.24→1.6, ending exactly where the
        // opening phase starts.
        if (t < SLIT) {
            float k = smooth(t / SLIT);
            hw = 0.03f + 0.05f * k;
            hh = HALF_H * (0.15f + 0.85f * k);
            rimK = 0;
        } else if (t < OPEN) {
            float k = smooth((t - SLIT) / (OPEN - SLIT));
            // A second ease-out over the smoothstep makes the aperture snap wide early; at half
            // time k≈0.75.
            k = 1 - (1 - k) * (1 - k);
            hw = 0.08f + (HALF_W - 0.08f) * k;
            hh = HALF_H;
            rimK = k;
        } else if (t < HOLD) {
            hw = HALF_W;
            hh = HALF_H;
            rimK = 1;
        } else if (t < CLOSE) {
            float k = smooth((t - HOLD) / (CLOSE - HOLD));
            // Width shrinks from 0.85 to 0.06, meeting the final phase's starting width.
            hw = HALF_W - 0.79f * k * k;
            hh = HALF_H;
            rimK = 1 - k;
        } else {
            // Final collapse: both axes shrink to zero by END.
            float k = smooth((t - CLOSE) / (END - CLOSE));
            hw = 0.06f * (1 - k);
            hh = HALF_H * (1 - k);
            rimK = 0;
        }
        // Back-glow strength rises during the sliver, stays at 1, then fades after CLOSE.
        float glowK = t < SLIT ? smooth(t / SLIT) : t > CLOSE ? 1 - smooth((t - CLOSE) / (END - CLOSE)) : 1;
        DeathAuthorityFx.glowFlat(pose, buf, f.plane, 0, 0, -0.05f, hw * 1.9f + 0.6f, hh * 0.85f + 0.4f,
                0.65f, 0.4f, 1f, 0.35f * glowK);

        // wobbling elliptical rim
        int n = 64;
        // Radius wobble of up to ±7.5% from two travelling sine waves; point n repeats point 0 so
        // the rim closes.
        Vec3[] ring = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            double wav = 1 + 0.045 * Math.sin(a * 5 + t * 6f) + 0.03 * Math.sin(a * 9 - t * 9f + 1);
            ring[i] = f.c.add(X.scale(Math.cos(a) * hw * wav)).add(Y.scale(Math.sin(a) * hh * wav));
        }

        // The interior and its decorations need width above 0.1. That rules out the sliver phases
        // and the last moments of closing, where 0.79k² passes 0.75 near k≈0.974.
        if (hw > 0.1f) {
            float ia = 0.9f * rimK;
            // Queued with a snapshot of the ring for submitUnder to emit under the rest.
            if (FxTypes.shadersOn()) INTERIOR.add(new Object[]{f.c, ring.clone(), ia});
            else drawInterior(pose, buf, f.c, ring, ia);
            // Soft inner glow band at 86% radius, coloured by a palette that drifts over time.
            for (int i = 0; i < n; i++) {
                Vec3 i1 = f.c.add(ring[i].subtract(f.c).scale(0.86));
                Vec3 i2 = f.c.add(ring[i + 1].subtract(f.c).scale(0.86));
                float[] ci = rim((float) i / n * 2f + t * 0.45f + 0.25f);
                DeathAuthorityFx.glowStrip(pose, buf, i1, i2, 0.42f, 0.55f + 0.45f * ci[0], 0.35f + 0.45f * ci[1], 1f,
                        0.4f * rimK);
            }
            // inward spokes
            for (int i = 0; i < 20; i++) {
                // Twenty spokes rotate at 0.4 rad/s and run from 95% to 45% radius, each twinkling
                // on its own phase.
                double a = i * Math.PI * 2 / 20 + t * 0.4;
                float tw = 0.5f + 0.5f * (float) Math.sin(t * 5f + i * 1.3);
                Vec3 e1 = f.c.add(X.scale(Math.cos(a) * hw * 0.95)).add(Y.scale(Math.sin(a) * hh * 0.95));
                Vec3 e2 = f.c.add(X.scale(Math.cos(a) * hw * 0.45)).add(Y.scale(Math.sin(a) * hh * 0.45));
                float[] cr = rim(i / 20f + t * 0.2f);
                DeathAuthorityFx.glowStrip(pose, buf, e1, e2, 0.09f, 0.6f + 0.4f * cr[0], 0.5f + 0.4f * cr[1], 1f,
                        0.5f * rimK * tw);
            }
            // Two layered core glows sit slightly in front of the plane; the smaller one pulses.
            DeathAuthorityFx.glowFlat(pose, buf, f.plane, 0, 0, 0.03f, hw * 0.75f, hh * 0.55f, 0.7f, 0.45f, 1f,
                    0.38f * rimK);
            DeathAuthorityFx.glowFlat(pose, buf, f.plane, 0, 0, 0.04f, hw * 0.3f, hh * 0.22f, 0.95f, 0.8f, 1f,
                    0.45f * rimK * (0.8f + 0.2f * (float) Math.sin(t * 6f)));
            // three orbiting arcs inside the mouth
            for (int k = 0; k < 3; k++) {
                Vec3 prev = null;
                for (int j = 0; j <= 14; j++) {
                    // Each arc is 14 segments over 15 samples. Each arc has its own angular speed,
                    // and its radius breathes between 0.4 and 0.7 of the aperture.
                    double a = k * 2.1 + t * (0.9 + 0.3 * k) + j * 0.16;
                    double rr = 0.55 + 0.15 * Math.sin(t * 1.7 + k);
                    Vec3 q = f.c.add(X.scale(Math.cos(a) * hw * rr)).add(Y.scale(Math.sin(a) * hh * rr));
                    if (prev != null) {
                        float[] ca = rim(k / 3f + t * 0.3f);
                        DeathAuthorityFx.glowStrip(pose, buf, prev, q, 0.07f, ca[0], ca[1], ca[2],
                                0.45f * rimK * (1f - Math.abs(j - 7) / 8f));
                    }
                    prev = q;
                }
            }
        }

        // Open phases draw the rim, streaks, sparks and rays, then return. The slit bar below is
        // therefore drawn only before SLIT or from CLOSE on.
        if (t >= SLIT && t < CLOSE) {
            drawStreaks(pose, buf, f, X, Y, t);
            for (int i = 0; i < n; i++) {
                float u = (float) i / n;
                float[] c1 = rim(u * 2f + t * 0.45f);
                float[] c2 = rim(u * 3f - t * 0.3f + 0.5f);
                float flow1 = 0.55f + 0.45f * (float) Math.sin(u * 20f + t * 7f);
                float flow2 = 0.55f + 0.45f * (float) Math.sin(u * 14f - t * 5f + 2f);
                // Copies pushed 0.06 outward carry a wider second colour layer.
                Vec3 o1 = ring[i].add(ring[i].subtract(f.c).normalize().scale(0.06));
                Vec3 o2 = ring[i + 1].add(ring[i + 1].subtract(f.c).normalize().scale(0.06));
                DeathAuthorityFx.glowStrip(pose, buf, ring[i], ring[i + 1], 0.16f, c1[0], c1[1], c1[2],
                        0.95f * rimK * flow1);
                DeathAuthorityFx.glowStrip(pose, buf, o1, o2, 0.26f, c2[0], c2[1], c2[2], 0.6f * rimK * flow2);
                // A thin white line just inside the edge, plus a wide faint violet halo at 112%
                // radius.
                Vec3 w1 = f.c.add(ring[i].subtract(f.c).scale(0.985));
                Vec3 w2 = f.c.add(ring[i + 1].subtract(f.c).scale(0.985));
                DeathAuthorityFx.glowStrip(pose, buf, w1, w2, 0.045f, 1f, 1f, 1f, 0.7f * rimK);
                Vec3 h1 = f.c.add(ring[i].subtract(f.c).scale(1.12));
                Vec3 h2 = f.c.add(ring[i + 1].subtract(f.c).scale(1.12));
                DeathAuthorityFx.glowStrip(pose, buf, h1, h2, 0.45f, 0.7f, 0.4f, 1f, 0.3f * rimK);
            }
            // twinkling cross sparks around the rim while it opens
            float sp = t < 1.3f ? smooth((t - SLIT) / 0.15f) * (1f - smooth((t - OPEN - 0.1f) / 0.6f)) : 0f;
            if (sp > 0.01f) {
                for (int i = 0; i < 40; i++) {
                    float ph = hash(f.seed, i, 81);
                    // Squaring the positive half of a sine makes each spark blink on and off at
                    // its own rate, 5–11 rad/s, and phase.
                    float life = (float) Math.pow(Math.max(0.0,
                            Math.sin((t - SLIT) * (5f + 6f * hash(f.seed, i, 82)) + ph * 6.283)), 2.0);
                    if (life < 0.05f) continue;
                    double a = hash(f.seed, i, 83) * Math.PI * 2;
                    // Sparks sit between 90% and 170% of the rim radius.
                    double rr = 0.9 + 0.8 * hash(f.seed, i, 84);
                    Vec3 q = f.c.add(X.scale(Math.cos(a) * hw * rr)).add(Y.scale(Math.sin(a) * hh * rr));
                    float sz = (0.12f + 0.22f * hash(f.seed, i, 85)) * life;
                    float[] c = i % 4 == 0 ? new float[]{1f, 1f, 1f} : rim(hash(f.seed, i, 86));
                    double rot = hash(f.seed, i, 87) * Math.PI;
                    // Two perpendicular in-plane axes, rotated per spark, form its cross.
                    Vec3 u1 = X.scale(Math.cos(rot)).add(Y.scale(Math.sin(rot)));
                    Vec3 u2 = X.scale(-Math.sin(rot)).add(Y.scale(Math.cos(rot)));
                    DeathAuthorityFx.glowStrip(pose, buf, q.subtract(u1.scale(sz)), q.add(u1.scale(sz)), 0.035f,
                            c[0], c[1], c[2], 0.95f * life * sp);
                    DeathAuthorityFx.glowStrip(pose, buf, q.subtract(u2.scale(sz)), q.add(u2.scale(sz)), 0.035f,
                            c[0], c[1], c[2], 0.95f * life * sp);
                }
            }
            // outward rays, longer right after the portal opens
            float burst = t < OPEN + 0.3f ? 1f + 1.5f * (1f - smooth((t - OPEN) / 0.3f)) : 1f;
            for (int i = 0; i < 48; i++) {
                double a = hash(f.seed, i, 71) * Math.PI * 2 + t * 0.15 * (i % 2 == 0 ? 1 : -1);
                // Cubing the twinkle sharpens it into brief flashes; dim rays are skipped.
                float tw = (float) Math.pow(0.5 + 0.5 * Math.sin(t * (9f + 8f * hash(f.seed, i, 72)) + i), 3.0);
                if (tw < 0.08f) continue;
                float len = (0.25f + 1.1f * hash(f.seed, i, 73)) * burst;
                // Rays start just outside the rim, at 108% radius, and point radially away from
                // the centre.
                Vec3 edge = f.c.add(X.scale(Math.cos(a) * hw * 1.08)).add(Y.scale(Math.sin(a) * hh * 1.08));
                Vec3 dir = edge.subtract(f.c).normalize();
                float[] c = i % 3 == 0 ? new float[]{1f, 1f, 1f}
                        : i % 3 == 1 ? new float[]{0.5f, 0.95f, 1f} : new float[]{1f, 0.55f, 0.9f};
                DeathAuthorityFx.glowStrip(pose, buf, edge, edge.add(dir.scale(len)), 0.06f, c[0], c[1], c[2],
                        0.85f * tw * rimK);
            }
            return;
        }

        // slit phases: a vertical bar of light
        Vec3 top = f.c.add(Y.scale(hh));
        Vec3 bot = f.c.subtract(Y.scale(hh));
        // Flickers the middle strip between 0.6 and 1.0 at 40 rad/s.
        float fl = 0.8f + 0.2f * (float) Math.sin(t * 40f);
        DeathAuthorityFx.glowStrip(pose, buf, bot, top, 0.5f + hw * 2f, 0.75f, 0.35f, 1f, 0.6f * glowK);
        DeathAuthorityFx.glowStrip(pose, buf, bot, top, 0.14f + hw * 2f, 1f, 0.92f, 0.7f, 0.95f * glowK * fl);
        DeathAuthorityFx.glowStrip(pose, buf, bot, top, 0.05f + hw, 1f, 1f, 1f, 0.9f * glowK);
        if (t >= CLOSE) {
            // closing flash with scattered rays
            float k = 1f - smooth((t - CLOSE) / (END - CLOSE));
            DeathAuthorityFx.glowFlat(pose, buf, f.plane, 0, 0, 0.03f, 0.5f + 0.8f * (1f - k),
                    0.5f + 0.8f * (1f - k), 1f, 0.95f, 1f, 0.9f * k * k);
            for (int i = 0; i < 24; i++) {
                double a = hash(f.seed, i, 61) * Math.PI * 2;
                // Rays lengthen as the flash fades, and each starts at 40% of its own length so
                // the centre stays clear.
                float len = (0.4f + 1.4f * hash(f.seed, i, 62)) * (1f - k) + 0.2f;
                Vec3 dir = X.scale(Math.cos(a)).add(Y.scale(Math.sin(a)));
                float[] c = rim(hash(f.seed, i, 63));
                DeathAuthorityFx.glowStrip(pose, buf, f.c.add(dir.scale(len * 0.4)), f.c.add(dir.scale(len)), 0.05f,
                        c[0], c[1], c[2], 0.8f * k);
            }
        }
    }
}
