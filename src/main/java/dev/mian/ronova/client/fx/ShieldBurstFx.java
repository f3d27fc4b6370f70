/*
 * Draws a short-lived burst that sweeps out along a cone, and drives a matching screen shake and
 * full-screen glare for the local player. start records each burst as a Wave in the shared ALL
 * list and sets the shake and glare timers from where the player's eye sits relative to the cone.
 * Each frame, render drops waves older than one second and submits up to four geometry passes over
 * a copy of the list. Three passes add light with full alpha, and the optional haze pass uses
 * alpha blending. glare runs as a HUD layer and shake is read by callers, and both decay over
 * TRAVEL_S from their start timestamps.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

public final class ShieldBurstFx {
    /**
     * One texture per pass: RING for the travelling front, SOFT for the main glow, STAR for glints
     * and HAZE for the optional alpha-blended pass.
     */
    private static final Identifier RING = Ronova.id("textures/entity/fx/soul_ring.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soft_glow_add.png");
    private static final Identifier STAR = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier HAZE = Ronova.id("textures/entity/fx/soul_glow.png");

    private static final float GU0 = 0f, GU1 = 1f, GV0 = 0f, GV1 = 1f, GVC = 0.5f;
    /**
     * Seconds for the front to cover the full range, and also how long shake and glare last before
     * their timers reset.
     */
    static final float TRAVEL_S = 0.45f;

    /**
     * c is the burst origin, look its axis, and u and w are perpendicular to look and to each
     * other, so (u, w) spans the plane facing along the cone. tan is the tangent of the cone's
     * half-angle, and t0 is the System.nanoTime stamp when the burst started.
     */
    private record Wave(
            Vec3 c,
            Vec3 look,
            Vec3 u,
            Vec3 w,
            Vec3 feet,
            float range,
            float tan,
            long t0) {
        /**
         * Elapsed seconds since start. At 250 ms after t0 this returns 0.25.
         */
        float age() {
            return (System.nanoTime() - t0) / 1_000_000_000f;
        }
    }

    /**
     * Live bursts, shared by start, clear and render. It is accessed without locking.
     */
    private static final List<Wave> ALL = new ArrayList<>();
    /**
     * Nanosecond start times. A value of -1 means the effect is inactive, and shakeAt can lie in
     * the future when the shake is delayed.
     */
    private static long shakeAt = -1, glareAt = -1;
    /**
     * Peak strengths applied at the start of shake and glare.
     */
    private static float shakeK, glareK;

    private ShieldBurstFx() {}

    /**
     * Hooks render into level geometry collection and glare into the HUD, so it must run before
     * bursts can be seen.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(ShieldBurstFx::render);
        Services.Client.HOOKS.addHudLayer(Ronova.id("shield_burst_glare"), ShieldBurstFx::glare);
    }

    /**
     * Resetting the timers to -1 stops any pending or running shake and glare immediately.
     */
    public static void clear() {
        ALL.clear();
        shakeAt = -1;
        glareAt = -1;
    }

    /**
     * c, look and feet are world positions and a direction, range is the cone length in blocks,
     * and angle is the half-angle in degrees, as used by the in-cone test below.
     */
    static void start(Vec3 c, Vec3 look, Vec3 feet, float range, float angle) {
        // A helper axis is chosen that is not nearly parallel to look, so the cross product below
        // never collapses to zero. If |look.y| is 0.9 or more, the code switches from +Y to +X.
        Vec3 any = Math.abs(look.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = look.cross(any).normalize();
        Vec3 w = look.cross(u).normalize();
        // The angle is capped at 85 degrees because tan grows without bound toward 90. For
        // example, 30 degrees gives tan ≈ 0.577.
        float tan = (float) Math.tan(Math.toRadians(Math.min(85f, angle)));
        ALL.add(new Wave(c, look, u, w, feet, range, tan, System.nanoTime()));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            Vec3 eye = mc.player.getEyePosition();
            Vec3 rel = eye.subtract(c);
            double along = rel.dot(look);
            double off = rel.subtract(look.scale(along)).length();
            double dist = rel.length();
            // Tests whether the eye lies inside a cone whose radius at distance along is 1 +
            // along·tan, extended one block past range. With tan 0.577 and along 4, the allowed
            // offset from the axis is about 3.31.
            boolean inCone = along > 0 && along < range + 1f && off < 1.0 + along * tan;
            if (inCone) {
                // The shake is delayed by the fraction of range the eye sits at. With range 8 and
                // along 4, it starts 0.5 × 0.45 = 0.225 s later.
                shakeAt = System.nanoTime() + (long) (Math.min(1.0, along / range) * TRAVEL_S * 1e9);
                // Shake is strongest near the origin (1.4) and falls to 0.5 at the far end. At
                // along 4 of range 8 it is 0.95.
                shakeK = (float) (0.5 + 0.9 * (1.0 - Math.min(1.0, along / range)));
            } else if (dist < 3.0) {
                shakeAt = System.nanoTime();
                shakeK = 0.45f;
                glareAt = System.nanoTime();
                glareK = 0.4f;
            }
            Vec3 view = mc.player.getViewVector(1f);
            // facing is the cosine between the view vector and the direction from the eye to c, so
            // it is positive when the player looks toward the burst. It is forced to 0 very close
            // to c so a zero vector is never normalized.
            double facing = dist < 1.0e-3 ? 0 : -view.dot(rel.normalize());
            // The two negations cancel, leaving the cosine between look and the direction from c
            // to the eye. It is clamped at 0 for eyes behind the burst.
            double front = Math.max(0, -rel.normalize().dot(look) * -1);
            // Glare strength is facing × (1 in the cone, else 0.35·front) × distance falloff,
            // which reaches zero at 2.2·range. In the cone, with facing 1, range 8 and dist 4,
            // this gives 1 × (1 − 4/17.6) ≈ 0.77.
            float k = (float) (Math.max(0, facing) * (inCone ? 1.0 : 0.35 * front)
                    * Math.max(0, 1.0 - dist / (range * 2.2)));
            // Above the threshold, this replaces any glare set by the near-miss branch, including
            // a weaker value.
            if (k > 0.03f) {
                glareAt = System.nanoTime();
                glareK = Math.min(1f, k);
            }
        }
    }

    /**
     * Returns the current shake amplitude. Before a delayed start it returns 0, and after TRAVEL_S
     * it clears the timer.
     */
    public static float shake() {
        if (shakeAt < 0) return 0f;
        float t = (System.nanoTime() - shakeAt) / 1e9f;
        if (t < 0) return 0f;
        if (t > TRAVEL_S) {
            shakeAt = -1;
            return 0f;
        }
        // Exponential decay with a 0.12 s time constant. At t = 0.12 the amplitude is about 37 %
        // of shakeK.
        return shakeK * (float) Math.exp(-t / 0.12);
    }

    /**
     * Tints the whole screen with a near-white, slightly warm color whose alpha fades out over
     * TRAVEL_S.
     */
    private static void glare(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (glareAt < 0) return;
        float t = (System.nanoTime() - glareAt) / 1e9f;
        if (t > TRAVEL_S) {
            glareAt = -1;
            return;
        }
        // A fast decay (0.08 s) and a slow tail (0.22 s) are summed, giving alpha 0.7·glareK at t
        // = 0.
        float a = glareK * (float) Math.exp(-t / 0.08) * 0.55f + glareK * (float) Math.exp(-t / 0.22) * 0.15f;
        if (a > 0.004f) {
            // ARGB.color takes alpha first. Alpha is clamped to 255 before the fill.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), ARGB.color((int) (255 * Math.min(1f, a)), 255, 228, 226));
        }
    }

    /**
     * Clamps x to [0, 1], then applies smoothstep 3x² − 2x³. For example, 0.5 gives 0.5 and 0.25
     * gives 0.15625.
     */
    private static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1f, x);
        return x * x * (3 - 2 * x);
    }

    /**
     * Ease-out cubic over dur seconds. With t = 0.225 and dur = 0.45, x = 0.5 and the result is 1
     * − 0.125 = 0.875.
     */
    private static float spread(float t, float dur) {
        float x = Math.min(1f, Math.max(0f, t / dur));
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /**
     * The early return skips pruning and all submissions when there are no bursts.
     */
    private static void render(LevelRenderHooks.Context ctx) {
        if (ALL.isEmpty()) return;
        // One second outlasts every pass: hazeLight stops at 0.95 s, light at 0.70 s, glints at
        // 0.50 s, and front fades to nothing by about 0.585 s.
        ALL.removeIf(w -> w.age() > 1f);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        float boost = FxTypes.glowBoost();
        // The lambdas iterate this copy, so later changes to ALL by start or clear do not alter
        // what these submissions draw.
        List<Wave> snap = new ArrayList<>(ALL);
        RenderType soft = FxTypes.glow(SOFT);
        RenderType ring = FxTypes.glow(RING);
        RenderType star = FxTypes.glow(STAR);
        // Each pass gets a fresh identity pose, because vertices are already written relative to
        // the camera in v and va.
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new com.mojang.blaze3d.vertex.PoseStack(), soft,
                (pose, buf) -> {
                    for (Wave w : snap) light(pose, buf, cam, w, boost, !FxTypes.noCull(soft));
                });
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new com.mojang.blaze3d.vertex.PoseStack(), ring,
                (pose, buf) -> {
                    for (Wave w : snap) front(pose, buf, cam, w, boost, !FxTypes.noCull(ring));
                });
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new com.mojang.blaze3d.vertex.PoseStack(), star,
                (pose, buf) -> {
                    for (Wave w : snap) glints(pose, buf, cam, w, boost, !FxTypes.noCull(star));
                });
        // The haze pass runs only when FxTypes.additiveIris() reports true. It prefers the
        // transIris render type and falls back to haze when that is null.
        if (FxTypes.additiveIris()) {
            RenderType haze = FxTypes.transIris(HAZE) != null ? FxTypes.transIris(HAZE) : FxTypes.haze(HAZE);
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new com.mojang.blaze3d.vertex.PoseStack(), haze,
                    (pose, buf) -> {
                        for (Wave w : snap) hazeLight(pose, buf, cam, w, !FxTypes.noCull(haze));
                    });
        }
    }

    /**
     * Alpha-blended counterpart of light, reusing the same layout with reddish colors carried in
     * alpha instead of brightness.
     */
    private static void hazeLight(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Wave w,
            boolean both) {
        float t = w.age();
        // The pass ends at 0.95 s, before render prunes the wave at 1 s.
        if (t > 0.95f) return;
        // Fades in over the first 12 ms so the burst does not pop on at full strength.
        float in = smooth(t / 0.012f);
        float beam = (float) Math.exp(-t / 0.27) * in;
        float boom = (float) Math.exp(-t / 0.42) * in;
        float hk = (float) Math.exp(-t / 0.33) * in;
        float sk = (float) Math.exp(-t / 0.30) * in;
        float glow = (float) Math.exp(-t / 0.36) * in;
        Vec3 c = w.c().add(w.look().scale(0.35));
        // Ease-out cubic expansion over 0.28 s. It scales the jets, head flare and shock disc.
        float ex = 1f - (float) Math.pow(1f - Math.min(1f, t / 0.28f), 3);
        float tan = w.tan();

        // The ground patch follows the horizontal part of look. It is skipped when look is nearly
        // vertical, since its squared horizontal length falls to 1e-4 or less.
        Vec3 fwd = new Vec3(w.look().x, 0, w.look().z);
        if (fwd.lengthSqr() > 1.0e-4) {
            fwd = fwd.normalize();
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            float len = w.range() * 0.5f;
            float wide = 0.8f + w.range() * 0.45f * tan;
            // The patch is centred 0.9 half-lengths ahead of the feet, so with range 8 it spans
            // from 0.4 behind to 7.6 ahead. It is lifted slightly off the ground, more the farther
            // the camera is.
            Vec3 gc = w.feet().add(fwd.scale(len * 0.9)).add(0, 0.04 + 0.004 * w.feet().distanceTo(cam), 0);
            float a = 0.42f * glow;
            quadA(
                    pose,
                    buf,
                    cam,
                    gc.subtract(fwd.scale(len)).subtract(side.scale(wide)),
                    gc.subtract(fwd.scale(len)).add(side.scale(wide)),
                    gc.add(fwd.scale(len)).add(side.scale(wide)),
                    gc.add(fwd.scale(len)).subtract(side.scale(wide)),
                    0f,
                    0f,
                    1f,
                    1f,
                    0.95f,
                    0.16f,
                    0.20f,
                    a,
                    0.95f,
                    0.16f,
                    0.20f,
                    a,
                    both);
        }

        // A beam from just past the origin to the full range, widening from 1.2 to a width that
        // tracks the cone's spread.
        coneA(
                pose,
                buf,
                cam,
                c,
                w.c().add(w.look().scale(w.range())),
                1.2f,
                1.5f + w.range() * tan * 1.5f,
                0.92f,
                0.14f,
                0.18f,
                0.62f * beam,
                both);

        // The outer jet's centre and length grow with ex, and lb is its rough reach used to widen
        // it with the cone angle.
        Vec3 charge = c.add(w.look().scale(0.6 + 3.6 * ex));
        float lb = 1 + 3.6f * ex;
        jetA(
                pose,
                buf,
                cam,
                charge,
                w.look(),
                1.6f + 4.2f * ex,
                0.7f + lb * tan * 1.2f,
                0.90f,
                0.12f,
                0.16f,
                0.60f * boom,
                both);
        Vec3 inner = c.add(w.look().scale(0.5 + 2.6 * ex));
        float lb2 = 1 + 2.6f * ex;
        jetA(
                pose,
                buf,
                cam,
                inner,
                w.look(),
                1.2f + 3.0f * ex,
                0.45f + lb2 * tan * 0.6f,
                1.0f,
                0.50f,
                0.48f,
                0.62f * boom,
                both);
        Vec3 core = c.add(w.look().scale(0.4 + 1.2 * ex));
        jetA(pose, buf, cam, core, w.look(), 0.9f + 1.4f * ex, 0.30f + 0.35f * ex, 1.0f, 0.88f, 0.86f, 0.72f * boom,
                both);

        // The head flare rides forward to 1 + 0.7·range as ex reaches 1.
        Vec3 head = c.add(w.look().scale(1.0f + w.range() * 0.7f * ex));
        billboardA(pose, buf, cam, head, 1.6f + 1.2f * ex, 1.0f, 0.32f, 0.34f, 0.70f * hk, both);
        billboardA(pose, buf, cam, head, 0.9f, 1.0f, 0.90f, 0.88f, 0.80f * hk, both);

        // The shock disc lies in the (u, w) plane facing along look. Its half-size grows from 3.4
        // to 5.9, and its centre moves from 0.4 behind c to 1.2 ahead.
        float sr = 3.4f + 2.5f * ex;
        Vec3 sc = w.c().add(w.look().scale(-0.4 + 1.6 * ex));
        Vec3 su = w.u().scale(sr);
        Vec3 sw = w.w().scale(sr);
        quadA(
                pose,
                buf,
                cam,
                sc.subtract(su).subtract(sw),
                sc.add(su).subtract(sw),
                sc.add(su).add(sw),
                sc.subtract(su).add(sw),
                0f,
                0f,
                1f,
                1f,
                0.95f,
                0.16f,
                0.20f,
                0.45f * sk,
                0.95f,
                0.16f,
                0.20f,
                0.45f * sk,
                both);
    }

    /**
     * Camera-facing square of half-size size, centred on c.
     */
    private static void billboardA(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 c,
            float size,
            float r,
            float g,
            float bl,
            float a,
            boolean both) {
        Vec3 view = c.subtract(cam);
        Vec3 right = view.cross(new Vec3(0, 1, 0));
        // When the view is straight up or down, the cross product vanishes, so +X is used as the
        // right axis.
        if (right.lengthSqr() < 1.0e-8) right = new Vec3(1, 0, 0);
        right = right.normalize();
        // Crossing right with view gives an up axis in the screen plane, perpendicular to both.
        Vec3 up = right.cross(view).normalize().scale(size);
        right = right.scale(size);
        quadA(
                pose,
                buf,
                cam,
                c.subtract(right).subtract(up),
                c.add(right).subtract(up),
                c.add(right).add(up),
                c.subtract(right).add(up),
                0f,
                0f,
                1f,
                1f,
                r,
                g,
                bl,
                a,
                r,
                g,
                bl,
                a,
                both);
    }

    /**
     * Quad stretched along dir by halfLen each way and turned around that axis to face the camera,
     * as wide as 2·halfWidth.
     */
    private static void jetA(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 c,
            Vec3 dir,
            float halfLen,
            float halfWidth,
            float r,
            float g,
            float bl,
            float a,
            boolean both) {
        // The width axis is perpendicular to both dir and the line of sight. Looking straight down
        // dir leaves no usable axis, so nothing is drawn.
        Vec3 side = dir.cross(c.subtract(cam));
        if (side.lengthSqr() < 1.0e-6) return;
        side = side.normalize().scale(halfWidth);
        Vec3 ax = dir.scale(halfLen);
        quadA(
                pose,
                buf,
                cam,
                c.subtract(ax).subtract(side),
                c.subtract(ax).add(side),
                c.add(ax).add(side),
                c.add(ax).subtract(side),
                0f,
                0f,
                1f,
                1f,
                r,
                g,
                bl,
                a,
                r,
                g,
                bl,
                a,
                both);
    }

    /**
     * Tapered strip from a to b whose width grows from w0 to w1, turned around its axis to face
     * the camera.
     */
    private static void coneA(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            float w0,
            float w1,
            float r,
            float g,
            float bl,
            float al,
            boolean both) {
        Vec3 d = b.subtract(a);
        Vec3 side = d.cross(a.add(b).scale(0.5).subtract(cam));
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize();
        // Six segments let alpha fade along the length as (1 − u)², which is 1 at a, about 0.69 at
        // the first joint (25/36) and 0 at b.
        int n = 6;
        for (int i = 0; i < n; i++) {
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            float k0 = (1 - u0) * (1 - u0), k1 = (1 - u1) * (1 - u1);
            Vec3 p0 = a.add(d.scale(u0)), p1 = a.add(d.scale(u1));
            // w0 and w1 are full widths, so they are halved for the offset to each edge.
            Vec3 s0 = side.scale((w0 + (w1 - w0) * u0) / 2), s1 = side.scale((w0 + (w1 - w0) * u1) / 2);
            quadA(
                    pose,
                    buf,
                    cam,
                    p0.subtract(s0),
                    p0.add(s0),
                    p1.add(s1),
                    p1.subtract(s1),
                    0f,
                    0.5f,
                    1f,
                    0.5f,
                    r,
                    g,
                    bl,
                    al * k0,
                    r,
                    g,
                    bl,
                    al * k1,
                    both);
        }
    }

    /**
     * Emits one alpha-blended quad. p0 and p1 take color 0 and the v1 edge, while p2 and p3 take
     * color 1 and the v0 edge, so colors blend from the first edge to the second.
     */
    private static void quadA(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            float u0,
            float v0,
            float u1,
            float v1,
            float r0,
            float g0,
            float b0,
            float a0,
            float r1,
            float g1,
            float b1,
            float a1,
            boolean both) {
        // Quads too faint to see are skipped.
        if (a0 + a1 < 0.005f) return;
        va(pose, buf, cam, p0, u0, v1, r0, g0, b0, a0);
        va(pose, buf, cam, p1, u1, v1, r0, g0, b0, a0);
        va(pose, buf, cam, p2, u1, v0, r1, g1, b1, a1);
        va(pose, buf, cam, p3, u0, v0, r1, g1, b1, a1);
        // When both is set, the same corners are emitted again in reverse order so the quad shows
        // from either side.
        if (!both) return;
        va(pose, buf, cam, p3, u0, v0, r1, g1, b1, a1);
        va(pose, buf, cam, p2, u1, v0, r1, g1, b1, a1);
        va(pose, buf, cam, p1, u1, v1, r0, g0, b0, a0);
        va(pose, buf, cam, p0, u0, v1, r0, g0, b0, a0);
    }

    /**
     * Writes one vertex at its camera-relative position, clamping rgb to at most 1 and alpha to
     * [0, 1].
     */
    private static void va(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 p,
            float u,
            float vv,
            float r,
            float g,
            float b,
            float a) {
        // 0xF000F0 is the packed maximum light value, so the effect ignores world lighting.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(
                        Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), Math.min(1f, Math.max(0f, a)))
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Main additive pass: a ground glow, the beams, expanding jets, head flare, shock disc, core
     * flare and a horizontal streak. Brightness lives in rgb and is scaled by boost.
     */
    private static void light(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Wave w,
            float boost,
            boolean both) {
        float t = w.age();
        if (t > 0.70f) return;
        float core = (float) Math.exp(-t / 0.08);
        float glow = (float) Math.exp(-t / 0.25);
        float beam = (float) Math.exp(-t / 0.18);
        float in = smooth(t / 0.012f);
        Vec3 c = w.c().add(w.look().scale(0.35));

        Vec3 fwd = new Vec3(w.look().x, 0, w.look().z);
        if (fwd.lengthSqr() > 1.0e-4) {
            fwd = fwd.normalize();
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            float len = w.range() * 0.5f;
            float wide = 0.8f + w.range() * 0.45f * w.tan();
            Vec3 gc = w.feet().add(fwd.scale(len * 0.9)).add(0, 0.03 + 0.004 * w.feet().distanceTo(cam), 0);
            // Intensity is folded into every channel, keeping the glow red-dominant (1 : 0.32 :
            // 0.30).
            float k = 0.95f * glow * in * boost;
            quad(
                    pose,
                    buf,
                    cam,
                    gc.subtract(fwd.scale(len)).subtract(side.scale(wide)),
                    gc.subtract(fwd.scale(len)).add(side.scale(wide)),
                    gc.add(fwd.scale(len)).add(side.scale(wide)),
                    gc.add(fwd.scale(len)).subtract(side.scale(wide)),
                    0f,
                    0f,
                    1f,
                    1f,
                    k,
                    0.32f * k,
                    0.30f * k,
                    k,
                    0.32f * k,
                    0.30f * k,
                    both);
        }

        Vec3 end = w.c().add(w.look().scale(w.range()));
        float kb = beam * in * boost;
        cone(
                pose,
                buf,
                cam,
                c,
                end,
                1.2f,
                1.5f + w.range() * w.tan() * 1.7f,
                kb,
                0.20f * kb,
                0.22f * kb,
                both);
        cone(
                pose,
                buf,
                cam,
                c,
                end,
                1.2f,
                1.5f + w.range() * w.tan() * 1.7f,
                0.7f * kb,
                0.12f * kb,
                0.14f * kb,
                both);

        cone(
                pose,
                buf,
                cam,
                c,
                w.c().add(w.look().scale(w.range() * 0.8)),
                0.6f,
                1.0f + w.range() * w.tan() * 0.8f,
                kb,
                0.7f * kb,
                0.65f * kb,
                both);

        // Same 0.28 s ease-out expansion as in hazeLight, so both passes' jets and disc line up.
        float ex = 1f - (float) Math.pow(1f - Math.min(1f, t / 0.28f), 3);
        float boom = (float) Math.exp(-t / 0.30) * in * boost;
        float tan = w.tan();
        jet(
                pose,
                buf,
                cam,
                c.add(w.look().scale(0.6 + 3.6 * ex)),
                w.look(),
                1.6f + 4.2f * ex,
                0.7f + (1 + 3.6f * ex) * tan * 1.2f,
                boom,
                0.10f * boom,
                0.12f * boom,
                both);
        jet(
                pose,
                buf,
                cam,
                c.add(w.look().scale(0.6 + 3.6 * ex)),
                w.look(),
                1.6f + 4.2f * ex,
                0.7f + (1 + 3.6f * ex) * tan * 1.2f,
                0.6f * boom,
                0.06f * boom,
                0.08f * boom,
                both);
        jet(
                pose,
                buf,
                cam,
                c.add(w.look().scale(0.5 + 2.6 * ex)),
                w.look(),
                1.2f + 3.0f * ex,
                0.45f + (1 + 2.6f * ex) * tan * 0.6f,
                boom,
                0.45f * boom,
                0.35f * boom,
                both);
        jet(
                pose,
                buf,
                cam,
                c.add(w.look().scale(0.4 + 1.2 * ex)),
                w.look(),
                0.9f + 1.4f * ex,
                0.30f + 0.35f * ex,
                boom,
                0.85f * boom,
                0.80f * boom,
                both);
        // The head flare uses a 0.22 s decay, shorter than the 0.30 s boom envelope of the jets.
        float hk = (float) Math.exp(-t / 0.22) * in * boost;
        Vec3 head = c.add(w.look().scale(1.0f + w.range() * 0.7f * ex));
        GrantAura.billboard(pose, buf, cam, head, 1.4f + 1.2f * ex, 0f, 0f, 0f, 1f, 1f, hk, 0.35f * hk, 0.30f * hk,
                both);
        GrantAura.billboard(pose, buf, cam, head, 0.8f, 0f, 0f, 0f, 1f, 1f, hk, 0.85f * hk, 0.80f * hk, both);

        float sk = (float) Math.exp(-t / 0.20) * in * boost;
        float sr = 3.4f + 2.5f * ex;
        Vec3 sc = w.c().add(w.look().scale(-0.4 + 1.6 * ex));
        Vec3 su = w.u().scale(sr);
        Vec3 sw = w.w().scale(sr);
        quad(
                pose,
                buf,
                cam,
                sc.subtract(su).subtract(sw),
                sc.add(su).subtract(sw),
                sc.add(su).add(sw),
                sc.subtract(su).add(sw),
                0f,
                0f,
                1f,
                1f,
                sk,
                0.20f * sk,
                0.22f * sk,
                sk,
                0.20f * sk,
                0.22f * sk,
                both);

        float kg = glow * in * boost;
        float kc = core * in * boost;
        // Three flares sit at the origin. The outer one is red and follows glow, while the two
        // inner white ones follow the fast core decay.
        GrantAura.billboard(pose, buf, cam, c, 2.0f, 0f, 0f, 0f, 1f, 1f, kg, 0.20f * kg, 0.22f * kg, both);
        GrantAura.billboard(pose, buf, cam, c, 1.4f, 0f, 0f, 0f, 1f, 1f, kc, kc, kc, both);
        GrantAura.billboard(pose, buf, cam, c, 0.8f, 0f, 0f, 0f, 1f, 1f, kc, kc, kc, both);
        // The streak lies along the screen's horizontal axis through c. It is skipped when the
        // view is nearly vertical.
        Vec3 view = c.subtract(cam);
        Vec3 right = view.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() > 1.0e-6) {
            right = right.normalize();
            // Streak half-length grows from 6 toward 11 as core fades. For example, at t = 0.08
            // core ≈ 0.37 and L ≈ 9.2.
            float L = 6f + 5f * (1f - core);
            float k = (float) Math.exp(-t / 0.12) * in * boost;
            Vec3 up = right.cross(view).normalize().scale(0.16);
            Vec3 a0 = c.subtract(right.scale(L)), a1 = c.add(right.scale(L));
            quad(pose, buf, cam, a0.subtract(up), a1.subtract(up), a1.add(up), a0.add(up), 0f, 0f, 1f, 1f, k, 0.55f * k,
                    0.60f * k, k, 0.55f * k, 0.60f * k, both);
        }
    }

    /**
     * Two star flares at 0.6 along look that grow with smooth(t / 0.20) and fade out within 0.5 s.
     */
    private static void glints(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Wave w,
            float boost,
            boolean both) {
        float t = w.age();
        if (t > 0.50f) return;
        // A 0.14 s decay multiplied by the same 12 ms fade-in as the other passes.
        float k = (float) Math.exp(-t / 0.14) * smooth(t / 0.012f) * boost;
        Vec3 c = w.c().add(w.look().scale(0.6));
        // The sixth argument rises with t in this call and falls with t in the next, so the two
        // stars change in opposite directions.
        GrantAura.billboard(
                pose,
                buf,
                cam,
                c,
                3.2f + 1.5f * smooth(t / 0.20f),
                0.2f + t * 0.8f,
                0f,
                0f,
                1f,
                1f,
                k,
                0.35f * k,
                0.35f * k,
                both);
        GrantAura.billboard(
                pose,
                buf,
                cam,
                c,
                2.0f + 1.0f * smooth(t / 0.20f),
                0.9853982f - t * 0.6f,
                0f,
                0f,
                1f,
                1f,
                k,
                0.80f * k,
                0.75f * k,
                both);
    }

    /**
     * Ring that travels along look at distance x, with a radius that follows the cone.
     */
    private static void front(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Wave w,
            float boost,
            boolean both) {
        // x eases out from 0.6 to 0.6 + range over TRAVEL_S. With range 8 at t = 0.225, x = 0.6 +
        // 8 × 0.875 = 7.6.
        float t = w.age(), x = 0.6f + w.range() * spread(t, TRAVEL_S);
        // The radius 0.9 + x·tan follows the cone's edge, about 5.29 at x = 7.6 with tan 0.577.
        // Strength f stays at 0.45·boost until 0.18 s, then smoothsteps to 0 at 0.585 s.
        float rad = 0.9f + x * w.tan(), f = (1f - smooth((t - TRAVEL_S * 0.4f) / (TRAVEL_S * 0.9f))) * 0.45f * boost;
        if (f <= 0.005f) return;
        Vec3 c = w.c().add(w.look().scale(x));
        Vec3 ax = w.u().scale(rad);
        Vec3 ay = w.w().scale(rad);
        quad(
                pose,
                buf,
                cam,
                c.subtract(ax).subtract(ay),
                c.add(ax).subtract(ay),
                c.add(ax).add(ay),
                c.subtract(ax).add(ay),
                0f,
                0f,
                1f,
                1f,
                f,
                0.5f * f,
                0.5f * f,
                f,
                0.5f * f,
                0.5f * f,
                both);
    }

    /**
     * Additive counterpart of jetA, with brightness carried in rgb.
     */
    private static void jet(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 c,
            Vec3 dir,
            float halfLen,
            float halfWidth,
            float r,
            float g,
            float bl,
            boolean both) {
        // Skipped when viewed straight along dir, since the width axis would vanish.
        Vec3 side = dir.cross(c.subtract(cam));
        if (side.lengthSqr() < 1.0e-6) return;
        side = side.normalize().scale(halfWidth);
        Vec3 ax = dir.scale(halfLen);
        quad(
                pose,
                buf,
                cam,
                c.subtract(ax).subtract(side),
                c.subtract(ax).add(side),
                c.add(ax).add(side),
                c.add(ax).subtract(side),
                0f,
                0f,
                1f,
                1f,
                r,
                g,
                bl,
                r,
                g,
                bl,
                both);
    }

    /**
     * Additive counterpart of coneA. The (1 − u)² falloff scales rgb instead of alpha.
     */
    private static void cone(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            float w0,
            float w1,
            float r,
            float g,
            float bl,
            boolean both) {
        Vec3 d = b.subtract(a);
        Vec3 side = d.cross(a.add(b).scale(0.5).subtract(cam));
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize();
        int n = 6;
        for (int i = 0; i < n; i++) {
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            float k0 = (1 - u0) * (1 - u0), k1 = (1 - u1) * (1 - u1);
            Vec3 p0 = a.add(d.scale(u0)), p1 = a.add(d.scale(u1));
            Vec3 s0 = side.scale((w0 + (w1 - w0) * u0) / 2), s1 = side.scale((w0 + (w1 - w0) * u1) / 2);
            quad(
                    pose,
                    buf,
                    cam,
                    p0.subtract(s0),
                    p0.add(s0),
                    p1.add(s1),
                    p1.subtract(s1),
                    0f,
                    0.5f,
                    1f,
                    0.5f,
                    r * k0,
                    g * k0,
                    bl * k0,
                    r * k1,
                    g * k1,
                    bl * k1,
                    both);
        }
    }

    /**
     * Additive counterpart of quadA. A quad is skipped when its summed rgb across both edges is
     * under 0.003.
     */
    private static void quad(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            float u0,
            float v0,
            float u1,
            float v1,
            float r0,
            float g0,
            float b0,
            float r1,
            float g1,
            float b1,
            boolean both) {
        if (r0 + g0 + b0 + r1 + g1 + b1 < 0.003f) return;
        v(pose, buf, cam, p0, u0, v1, r0, g0, b0);
        v(pose, buf, cam, p1, u1, v1, r0, g0, b0);
        v(pose, buf, cam, p2, u1, v0, r1, g1, b1);
        v(pose, buf, cam, p3, u0, v0, r1, g1, b1);
        // As in quadA, a true both adds reverse-ordered corners so the quad shows from either
        // side.
        if (!both) return;
        v(pose, buf, cam, p3, u0, v0, r1, g1, b1);
        v(pose, buf, cam, p2, u1, v0, r1, g1, b1);
        v(pose, buf, cam, p1, u1, v1, r0, g0, b0);
        v(pose, buf, cam, p0, u0, v1, r0, g0, b0);
    }

    /**
     * Same as va but with alpha fixed at 1, so intensity comes only from the clamped rgb.
     */
    private static void v(
            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            VertexConsumer buf,
            Vec3 cam,
            Vec3 p,
            float u,
            float vv,
            float r,
            float g,
            float b) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
