/*
 * Runs a client-side ash storm from a start/end window set by network payloads and a wind angle.
 * strength() turns that window into an eased, slowly wobbling 0..1 level. Each client tick uses it
 * to spawn ash particles and keep a looping wind sound alive. Each render frame stores the camera
 * basis and bakes per-slice distances and cumulative transmittance into static arrays, then
 * submits far slices, smoke puffs, streaks and motes. visibility() reads those arrays, so its
 * answer follows the most recent render. register() wires the tick and render callbacks.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ash Storm — world visuals: layered far-field ash slices, 3D smoke puffs and
 * streaked ash near the player, ash particles and a wind bed.
 */
public final class AshStormFx {

    private static final Identifier STREAK = Ronova.id("textures/entity/fx/ash_streak.png");
    private static final Identifier PUFF = Ronova.id("textures/entity/fx/ash_puff.png");
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");

    // Number of far-field slices.
    private static final int SLICES = 24;
    // Distance = NEAR · (FAR/NEAR)^(slice/(SLICES-1)): a logarithmic ladder of slices.
    private static final float NEAR = 2f, FAR = 90f;
    // Per-slice opacity at full density, and the arrival/departure ramp length in seconds.
    private static final float SLICE_A = 0.0618f, RAMP = 22f;

    /**
     * startT and endT are FxClock seconds, with -1 meaning no storm. wind is an angle in radians
     * whose cosine and sine give the horizontal direction.
     */
    private static float startT = -1f, endT = -1f, wind;
    /**
     * The wind loop currently handed to the sound manager; tick() replaces it once it stops or is
     * no longer active.
     */
    private static WindSound sound;

    /** Camera basis plus per-slice camera distance + transmittance, baked once per frame for visibility(). */
    private static Vec3 cam = Vec3.ZERO, camRight = new Vec3(1, 0, 0), camUp = new Vec3(0, 1, 0), camFwd = new Vec3(0, 0, -1);
    /**
     * SLICE_D holds each slice's distance along the camera's forward axis, and SLICE_T the
     * transmittance left after that slice and every nearer one.
     */
    private static final float[] SLICE_D = new float[SLICES], SLICE_T = new float[SLICES];
    /**
     * FxClock time of the last bake; -1 until the first render that passes its early return.
     */
    private static float visFrame = -1f;

    /** Transmittance of the slices in front of this world point; 1 where clear or when no recent frame was baked. */
    public static float visibility(double x, double y, double z) {
        // Renders that return early stop refreshing visFrame, so half a second later every point
        // reads as clear.
        if (visFrame < 0f || FxClock.sec() - visFrame > 0.5f) return 1f;
        // Signed depth along the forward axis; a point behind the camera is negative, the loop
        // breaks at slice 0, and the result is 1.
        double d = (x - cam.x) * camFwd.x + (y - cam.y) * camFwd.y + (z - cam.z) * camFwd.z;
        float v = 1f;
        // Keeps the transmittance of the farthest slice still nearer than d. With distances 2,
        // 2.36, 2.79 and 3.29, d = 3 returns SLICE_T[2].
        for (int i = 0; i < SLICES; i++) { if (!(SLICE_D[i] < d)) break; v = SLICE_T[i]; }
        return v;
    }

    private AshStormFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AshStormFx::render);
        Services.Client.HOOKS.onClientTick(AshStormFx::tick);
    }

    public static void onStorm(ClientLevel level, AbilityFxPayload p) {
        float now = FxClock.sec();
        // aux.x is read as remaining ticks, so 600 gives 30 seconds.
        float left = (float) p.aux().x / 20f;
        wind = (float) p.aux().y;
        if (left > 0f) {
            // A new arrival ramp starts only when the storm is effectively off and not still
            // departing; otherwise only the end moves, keeping the level continuous.
            if (strength(now) <= 0.001f && (endT < 0f || now > endT)) startT = now;
            endT = now + left;
        } else if (endT > now) {
            // endT is placed so the departure term starts at the current arrival level.
            endT = now - RAMP + Math.min(now - startT, RAMP);
            // Pushing startT back at least RAMP pins the arrival term at 1. Example: started 10 s
            // ago, endT becomes now-12, so departure reads smooth(10/22), the old arrival value.
            startT = Math.min(startT, now - RAMP);
        }
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or beyond 1 gives 1.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3 - 2 * x);
    }

    /** 0..1, wobbled so the storm breathes instead of pulsing flat. */
    static float strength(float t) {
        if (startT < 0f || t < startT) return 0f;
        // Arrival term times departure term; each rises over RAMP seconds.
        float k = smooth((t - startT) / RAMP) * smooth((endT - t + RAMP) / RAMP);
        if (t > endT + RAMP) return 0f;
        // The product of sines lies in [-1,1], so the wobble factor ranges from 0.64 to 1.0.
        return k * (0.82f + 0.18f * Mth.sin(t * 0.37f) * Mth.sin(t * 0.13f + 1f));
    }

    private static void tick(Minecraft mc) {
        float t = FxClock.sec();
        // Without a level or player, or outside the afterlife sky, the storm is cleared so it
        // cannot resume later.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) { endT = startT = -1f; }
        float k = strength(t);

        if (k > 0.01f && mc.player != null && !mc.isPaused()) {
            RandomSource r = mc.player.getRandom();
            // Count scales with strength, e.g. k = 0.5 spawns 7 per tick, within ±16 blocks
            // horizontally and 3.6 below to 8.4 above the player.
            for (int i = 0; i < (int) (14 * k); i++) {
                mc.level.addParticle(ParticleTypes.ASH,
                    mc.player.getX() + (r.nextDouble() - 0.5) * 32,
                    mc.player.getY() + (r.nextDouble() - 0.3) * 12,
                    mc.player.getZ() + (r.nextDouble() - 0.5) * 32, 0, 0, 0);
            }
        }
        // Also restarts the loop after the sound manager drops it, not only after WindSound stops
        // itself.
        if (k > 0.01f && (sound == null || sound.isStopped() || !mc.getSoundManager().isActive(sound))) {
            sound = new WindSound();
            mc.getSoundManager().play(sound);
        }
    }

    /**
     * Listener-relative looping wind whose volume and pitch follow strength() every sound tick.
     */
    private static final class WindSound extends AbstractTickableSoundInstance {
        WindSound() {
            super(SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            // Starts near-silent; the first tick() sets the real volume.
            this.volume = 0.01f;
            this.pitch = 0.5f;
        }

        @Override
        public void tick() {
            float k = AshStormFx.strength(FxClock.sec());
            // Stopping here lets the client tick create a fresh instance if the storm returns.
            if (k <= 0.005f) { stop(); return; }
            this.volume = 0.65f * k;
            // Pitch runs from 0.48 at calm to 0.56 at full strength.
            this.pitch = 0.48f + 0.08f * k;
        }
    }

    /**
     * Deterministic integer hash of index and salt into [0,1) from 24 bits, so each puff, streak
     * or mote keeps its layout across frames.
     */
    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Storm wind: a unit direction + 0..1 strength, or null when calm.
     */
    public static float[] windNow() {
        Minecraft mc = Minecraft.getInstance();
        float k = strength(FxClock.sec());
        if (k <= 0.01f || !AfterlifeSkyFx.in(mc)) return null;
        // The second element pairs with the z axis in render(), which builds the wind vector as
        // (cos, 0, sin).
        return new float[] { Mth.cos(wind), Mth.sin(wind), k };
    }

    private static float ramp(float t) {
        // Eased arrival/departure envelope in [0,1] (the storm building).
        if (startT < 0f || t < startT || t > endT + RAMP) return 0f;
        // Same envelope as strength() but without the wobble, so render() can separate pacing from
        // gusting.
        return smooth((t - startT) / RAMP) * smooth((endT - t + RAMP) / RAMP);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        float t = FxClock.sec();
        float k = strength(t);
        float u = ramp(t);   // pacing (arrives/departs), not the airborne amount
        // Returning here skips the bake, which is what lets visibility() go stale.
        if (k <= 0.005f || mc.level == null || !AfterlifeSkyFx.in(mc)) return;

        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        // Forward is the rotated -Z axis, matching the camera's view direction.
        Vector3f f3 = rot.transform(new Vector3f(0, 0, -1));
        camRight = new Vec3(r3.x(), r3.y(), r3.z());
        camUp = new Vec3(u3.x(), u3.y(), u3.z());
        Vec3 fwd = new Vec3(f3.x(), f3.y(), f3.z());
        camFwd = fwd;
        Vec3 wv = new Vec3(Mth.cos(wind), 0, Mth.sin(wind));
        // Bake the per-slice distance and accumulated transmittance once per frame.
        float gust = k / Math.max(0.001f, u);
        float tr = 1f;
        for (int si = 0; si < SLICES; si++) {
            float f = si / (float) (SLICES - 1);
            SLICE_D[si] = NEAR * (float) Math.pow(FAR / NEAR, f);
            // Far slices fill first: at u = 0.5 the farthest slice gets smooth(0.75) = 0.84 and
            // the nearest only smooth(0.25) = 0.16; the nearest needs u above 1/3 to appear at
            // all.
            tr *= 1f - Math.max(0f, SLICE_A * smooth(u * 1.5f - (1f - f) * 0.5f) * gust);
            SLICE_T[si] = tr;
        }
        visFrame = t;

        // Layer 0 — far-field slices, log-spaced out to 90 blocks. Each slice
        // eats a share of what's left, so the smog thickens with distance.
        float tint0 = Mth.lerp(u, 0.60f, 0.72f);
        float tint1 = Mth.lerp(u, 0.30f, 0.60f);
        float tint2 = Mth.lerp(u, 0.32f, 0.52f);
        ctx.submitNodeCollector().order(-6).submitCustomGeometry(new PoseStack(), FxTypes.haze(WHITE), (pose, buf) -> {
            for (int si = 0; si < SLICES; si++) {
                float f = si / (float) (SLICES - 1);
                // Same distance ladder as SLICE_D, recomputed inside the deferred callback.
                float d = NEAR * (float) Math.pow(FAR / NEAR, f);
                float a = SLICE_A * smooth(u * 1.5f - (1f - f) * 0.5f) * gust;
                if (a < 0.001f) continue;
                Vec3 c0 = cam.add(fwd.scale(d));
                // At 6d each side, the quad spans 12 times its distance.
                float half = d * 6f;   // wide enough to fill the view at this distance
                Vec3 right = camRight.scale(half);
                Vec3 up = camUp.scale(half);
                quad(pose, buf, c0.subtract(right).add(up), c0.add(right).add(up),
                    c0.add(right).subtract(up), c0.subtract(right).subtract(up),
                    0, 1, 0, 1, tint0, tint1, tint2, a);
            }
        });

        // Layer 1 — near field: large smoke puffs, streaked ash and fine motes, all drifting on the wind.
        ctx.submitNodeCollector().order(-5).submitCustomGeometry(new PoseStack(), FxTypes.haze(PUFF), (pose, buf) -> {
            // Large soft smoke puffs wrapped within 36 blocks, faded out close to the camera.
            for (int i = 0; i < 70; i++) {
                float B = 36f;
                // Puffs drift downwind at 9–12 blocks per second inside a 72-block box that wraps
                // around the camera.
                Vec3 rel = wrapped(i, 200, B, -5f, 7f, wv, 9f + 3f * hash(i, 204), t);
                double d = rel.length();
                // Fades in between 5 and 11 blocks, so puffs never sit in the camera's face.
                float a = 0.17f * k * smooth((float) (d - 5) / 6f);
                if (a < 0.005f) continue;
                float size = 6f + 10f * hash(i, 205);   // 6–16 blocks
                puff(pose, buf, cam.add(rel), size, hash(i, 206) * 6.283f + t * 0.3f * (hash(i, 207) - 0.5f), 0, 0.74f, 0.66f, 0.60f, a);
            }
        });
        ctx.submitNodeCollector().order(-4).submitCustomGeometry(new PoseStack(), FxTypes.haze(STREAK), (pose, buf) -> {
            for (int i = 0, n = (int) (650 * k); i < n; i++) {
                float B = 16f;
                Vec3 rel = wrapped(i, 100, B, -3f, 7f, wv, 16f + 6f * hash(i, 107), t);
                rel = rel.add(0, 0.35 * Mth.sin(t * 1.9f + i), 0);
                double d = rel.length();
                // Fades in past 1 block and out within 3 blocks of the box edge, hiding the jump
                // when a streak wraps.
                float a = 0.5f * k * smooth((float) (d - 1) / 1.5f) * smooth((float) (B - d) / 3f);
                if (a < 0.01f) continue;
                // Streaks point downwind with a small vertical sway that matches the bob applied
                // to their position.
                Vec3 along = wv.add(0, 0.06 * Mth.cos(t * 1.9f + i), 0).normalize();
                streak(pose, buf, cam.add(rel), along, 1.2f + 1.4f * hash(i, 108), 0.03f + 0.04f * hash(i, 109), 0.84f, 0.76f, 0.70f, a);
            }
        });
        ctx.submitNodeCollector().order(-4).submitCustomGeometry(new PoseStack(), FxTypes.haze(PUFF), (pose, buf) -> {
            // Many tiny motes wrapped within 12 blocks of the camera.
            for (int i = 0, n = (int) (900 * k); i < n; i++) {
                float B = 12f;
                Vec3 rel = wrapped(i, 300, B, -3f, 6f, wv, 13f + 7f * hash(i, 307), t);
                rel = rel.add(0.25 * Mth.sin(t * 2.7f + i * 0.7f), 0.5 * Mth.sin(t * 2.3f + i * 1.7f), 0.25 * Mth.cos(t * 2.1f + i));
                double d = rel.length();
                // Both fades keep motes from popping at the camera and at the wrap boundary.
                float a = 0.8f * k * smooth((float) (d - 0.6) / 1.0f) * smooth((float) (B - d) / 2.5f);
                if (a < 0.01f) continue;
                float size = 0.05f + 0.04f * hash(i, 308);
                puff(pose, buf, cam.add(rel), size, 0f, 0, 0.86f, 0.78f, 0.72f, a);
            }
        });
    }

    /**
     * Moves a hashed point along the wind for t seconds, then wraps it into a box around the
     * camera and returns a camera-relative offset. With B = 16, a shifted coordinate of 40 wraps
     * to 8, giving x = -8.
     */
    private static Vec3 wrapped(int i, int salt, float B, float lo, float hi, Vec3 wv, float v, float t) {
        double bx = (hash(i, salt) * 2 - 1) * B + wv.x * v * t - cam.x;
        // Vertical drift uses wv.y, which the render callers set to 0, so height only varies by
        // hash.
        double by = lo + hash(i, salt + 1) * (hi - lo) + wv.y * v * t * 0.2 - cam.y;
        double bz = (hash(i, salt + 2) * 2 - 1) * B + wv.z * v * t - cam.z;
        double x = Mth.positiveModulo(bx + B, 2 * B) - B;
        double z = Mth.positiveModulo(bz + B, 2 * B) - B;
        // x and z end in [-B, B), y in [lo, hi).
        double y = Mth.positiveModulo(by - lo, hi - lo) + lo;
        return new Vec3(x, y, z);
    }

    private static void streak(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, Vec3 along, float len, float wid, float r, float g, float b, float a) {
        Vec3 L = along.scale(len / 2f);
        Vec3 toCam = cam.subtract(c);
        // The width axis is perpendicular to both the streak and the view line, so the ribbon
        // faces the camera.
        Vec3 A = along.cross(toCam);
        double al = A.length();
        // Looking straight along the streak leaves no width axis, so it is skipped.
        if (al < 1e-6) return;
        A = A.scale(wid / 2f / al);
        quad(pose, buf, c.subtract(L).subtract(A), c.subtract(L).add(A),
            c.add(L).add(A), c.add(L).subtract(A), 0, 1, 0, 1, r, g, b, a);
    }

    private static void puff(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float size, float ang, int cell, float r, float g, float b, float a) {
        float cs = Mth.cos(ang) * size / 2f, sn = Mth.sin(ang) * size / 2f;
        // Rotates the half-size billboard axes by ang inside the camera plane.
        Vec3 ax = camRight.scale(cs).add(camUp.scale(sn));
        Vec3 ay = camUp.scale(cs).subtract(camRight.scale(sn));
        quad(pose, buf, p.subtract(ax).subtract(ay), p.add(ax).subtract(ay),
            p.add(ax).add(ay), p.subtract(ax).add(ay), 0, 1, 1, 0, r, g, b, a);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float u0, float u1, float v0, float v1, float r, float g, float b, float a) {
        // First winding, with UVs matched to the corners; puff() passes v0 = 1 and v1 = 0 to flip
        // V.
        vtx(pose, buf, p0, u0, v0, r, g, b, a);
        vtx(pose, buf, p1, u1, v0, r, g, b, a);
        vtx(pose, buf, p2, u1, v1, r, g, b, a);
        vtx(pose, buf, p3, u0, v1, r, g, b, a);
        // Both windings: overlays must be visible from the inside too.
        vtx(pose, buf, p3, u0, v1, r, g, b, a);
        vtx(pose, buf, p2, u1, v1, r, g, b, a);
        vtx(pose, buf, p1, u1, v0, r, g, b, a);
        vtx(pose, buf, p0, u0, v0, r, g, b, a);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float r, float g, float b, float a) {
        // Positions are written relative to cam, since each layer uses a fresh PoseStack; 0xF000F0
        // is full-bright packed light, so the storm ignores world lighting.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0)
            .setNormal(pose, 0, 1, 0);
    }
}
