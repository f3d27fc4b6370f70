package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The afterlife sky: a procedural dome of noise-warped wave ribbons drawn as world
 * geometry, occasional eyes appearing in the sky, and drifting ambient particles.
 *
 * Tuning: mesh density (LON/LAT), and the shape/strength of the waves (skyColor + domeWaves).
 *
 * Tech note: when the chosen render type culls, the dome re-emits both winding orders
 * so it is visible from either side.
 */
public final class AfterlifeSkyFx {
    private AfterlifeSkyFx() {}

    private static final Identifier TEX = Ronova.id("textures/entity/fx/death_all.png");

    /** Texture used for the sky eyes. */
    private static final Identifier EYE_TEX = Ronova.id("textures/entity/fx/death_all_sky.png");

    // Mesh resolution of the dome.
    private static final int LON = 84;
    private static final int LAT = 42;

    /** Recompute the vertex field every N frames (and whenever the buffer is rebuilt). */
    private static final int DOME_EVERY = 3;
    private static float[] vertexData = new float[0];
    private static float domeRadius = -1f;
    /** Wave intensity; set in render() depending on whether shaders are on, read by skyColor(). */
    private static float domeWaves = 1f;
    private static int domeFrame = 0;

    // Eye events: in each of two staggered schedules, a slot may raise one eye in the sky,
    // anchored at the camera position seen when the event first appears.
    private static final int SLOT = 2400;           // 2 min cycle
    private static final int HOLD = 200;            // 10s held
    private static final int RAMP = 16;
    private static final float SLOT_P = 0.35f;      // chance a slot shows an eye
    private static final Map<Long, Vec3> EYE_ORIGIN = new HashMap<>();
    private static final float EYE_D = 160f;
    private static boolean forceEye = false;    // DevHooks "eye" cheat — one eye in a fixed direction
    private static Vec3 forceOrigin = null;
    /** Game time until which a bell-summoned eye keeps the forced eye up. */
    private static long bellEyeUntil = Long.MIN_VALUE;


    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeSkyFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeSkyFx::tick);
    }

    /** FX {@code afterlife_bell_eye}: three rings raise the forced eye over the bell ({@code pos}) for one eye's hold. */
    static void onBellEye(ClientLevel level, AbilityFxPayload p) {
        forceEye = true;
        forceOrigin = p.pos();
        bellEyeUntil = level.getGameTime() + HOLD + RAMP * 2;
    }

    public static boolean in(Minecraft mc) {
        return mc.level != null && mc.level.dimension().equals(RonovaAfterlife.KEY);
    }

    private static void tick(Minecraft mc) {
        if (!in(mc) || mc.player == null) return;
        if (mc.isPaused()) return;

        // The dev hook is polled once every 20 game ticks, not every tick.
        if (mc.level.getGameTime() % 20 == 0) {
            String eye = DevHooks.get().read("eye");
            forceEye = eye != null || mc.level.getGameTime() < bellEyeUntil;
            // Only exactly three space-separated numbers replace the origin. A parse failure keeps
            // the previous one.
            if (eye != null) try {
                String[] p = eye.split(" +");
                // If DevHooks supplies coordinates, pin that position. Bare "eye" anchors
                // at the camera the first time it is drawn.
                if (p.length == 3)
                    forceOrigin = new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
            } catch (Exception ignored) {}
        }

        // Ambient particles scattered around the player.
        RandomSource r = mc.player.getRandom();
        double cx = mc.player.getX(), cy = mc.player.getY(), cz = mc.player.getZ();
        for (int i = 0; i < 3; i++) {
            // Particles spawn in a box ±36 blocks wide and ±24 blocks tall around the player, and
            // one in three is a leaf.
            double x = cx + (r.nextDouble() * 2 - 1) * 36, y = cy + (r.nextDouble() * 2 - 1) * 24, z = cz + (r.nextDouble() * 2 - 1) * 36;
            if (r.nextInt(3) == 0)
                mc.level.addParticle(ParticleTypes.RED_POPLAR_LEAVES, x, y, z, 0, 0, 0);
            else
                mc.level.addParticle(ParticleTypes.CRIMSON_SPORE, x, y, z, 0, 0, 0);
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!in(mc)) return;
        // Wrapping at 1000 s keeps float t precise. The wave phase jumps once each wrap.
        long time = System.nanoTime() % 1000000000000L;
        float t = time / 1000000000f;

        // Dome radius: just past the render distance, but kept inside the far limit.
        float r = Math.min(FarClamp.limit() * 0.97f, mc.options.getEffectiveRenderDistance() * 16 * 1.08f + 48);
        RenderType single = FxTypes.softNoSortNoCull(TEX);  // single pass, no culling
        RenderType type = single != null ? single : (FxTypes.transIris(TEX) != null ? FxTypes.transIris(TEX) : FxTypes.softNoSort(TEX));
        // Re-render back faces too (both winding orders in the mesh) unless we got the
        // single two-sided pass — so the dome is never culled/holed from below.
        boolean both = (single == null) && !FxTypes.noCull(type);

        // Wave strength differs with and without shaders.
        domeWaves = FxTypes.shadersOn() ? 1.6f : 2.2f;

        // Each row has one more column than LON because column LON repeats longitude 2π, which
        // closes the seam.
        int w = LON + 1;
        // Only rewrite the vertex buffer when it's rebuilt, the radius changed, or it's a
        // wave-refresh frame — the cached field is emitted every frame.
        boolean rebuild = vertexData.length < (LAT + 1) * w * 9 || domeRadius != r;
        if (rebuild) { vertexData = new float[(LAT + 1) * w * 9]; domeRadius = r; }
        // On a rebuild frame the short-circuit skips domeFrame++, so the three-frame cadence
        // counts only non-rebuild frames.
        if (rebuild || domeFrame++ % DOME_EVERY == 0) {
            for (int i = 0; i <= LAT; i++) {
                double u = i / (double) LAT * 2 - 1;                   // -1 (bottom) .. +1 (top)
                // At u=0 the slope of |u|^1.5 is zero, so rows cluster near the horizon. For
                // example, u=0.5 gives la ≈ 0.555 rad, and row 21 lies exactly on the horizon.
                double la = Math.PI / 2 * Math.signum(u) * Math.pow(Math.abs(u), 1.5); // density toward horizon
                for (int j = 0; j <= LON; j++)
                    vtx(vertexData, (i * w + j) * 9, la, Math.PI * 2 * j / LON, t, r);
            }
        }

        // The dome uses order -3, below the eyes' -2.
        ctx.submitNodeCollector().order(-3).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (int i = 0; i < LAT; i++) {
                for (int j = 0; j < LON; j++) {
                    int a = i * w + j + 1, b = i * w + j, c = (i + 1) * w + j, d = (i + 1) * w + j + 1;
                    emit(pose, buf, a); emit(pose, buf, b); emit(pose, buf, c); emit(pose, buf, d);
                    if (both) { emit(pose, buf, d); emit(pose, buf, c); emit(pose, buf, b); emit(pose, buf, a); } // reversed
                }
            }
        });

        // Sky eyes: the forced dev eye, then the scheduled eye events.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        RenderType eyeSingle = FxTypes.softNoSortNoCull(EYE_TEX);
        RenderType eyeType = eyeSingle != null ? eyeSingle : FxTypes.softNoSort(EYE_TEX);
        boolean eyeBoth = eyeSingle == null;
        Vec3 camPos = ctx.levelState().cameraRenderState.pos;
        // Eyes are drawn at 80% of the dome radius, which keeps them inside the dome.
        float farD = r * 0.8f;
        if (forceEye) {
            // forceOrigin is never cleared when the hook goes away, so a later bare "eye" reuses
            // the first anchor.
            if (forceOrigin == null) forceOrigin = camPos;
            Vec3 dir = dirOf(-(float) Math.PI / 2, 0.25f);   // fixed yaw, low on the dome
            Vec3 o = forceOrigin.add(dir.scale(EYE_D));
            Vec3 drawDir = o.subtract(camPos).normalize();
            ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(), eyeType,
                    (pose, buf) -> DeathAuthorityFx.drawSkyEye(pose, buf, camPos, drawDir, farD, 0.35f * farD, 1f, t, 7, eyeBoth, eyeTint(drawDir, t)));
        }
        for (int s = 0; s < 2; s++) {
            // Schedule 1 is shifted half a slot (1200 ticks) so that the two schedules' slots
            // overlap instead of lining up.
            long sl = (long) Math.floor((now + s * SLOT * 0.5) / SLOT);
            int slI = (int) sl, seed = 700 + s * 10;
            // A slot shows an eye only when its hash is at most 0.35.
            if (hash(slI, s, seed) > SLOT_P) continue;
            // The start falls within the slot and leaves room for the whole 232-tick event (16 +
            // 200 + 16). For example, with s=1 and now=3000: sl=1, the slot starts at 1200, and st
            // lies in 1200..3368.
            double st = sl * SLOT - s * SLOT * 0.5 + hash(slI, s, seed + 1) * (SLOT - HOLD - RAMP * 2);
            double el = now - st;
            if (el < 0 || el > HOLD + RAMP * 2) continue;
            // The eye fades in over 16 ticks, holds for 200, and fades out over 16. Line 166 then
            // smooths this with smoothstep.
            float op = (float) (el < RAMP ? el / RAMP : el > HOLD + RAMP ? (HOLD + RAMP * 2 - el) / RAMP : 1);
            op = op * op * (3 - 2 * op);
            float faceYaw = hash(slI, s, seed + 2) * (float) (Math.PI * 2);
            float pitch = 0.02f + hash(slI, s, seed + 3) * 0.60f;
            float eyeSize = 0.22f + hash(slI, s, seed + 4) * 0.20f;
            float fOp = op; int fSeed = slI * 7 + s;
            // The slot goes in the upper bits and the schedule (0 or 1) in the low two, so each
            // (slot, schedule) pair gets its own anchor.
            long eyeKey = ((long) slI << 2) | s;
            // The eye is anchored where the camera was on its first drawn frame, so it stays put
            // in the world while the player moves. The draw direction is recomputed from the live
            // camera.
            Vec3 o = EYE_ORIGIN.computeIfAbsent(eyeKey, kk -> camPos);
            // Once more than eight anchors pile up, every key except the current one is dropped,
            // so the map stays small over a long session.
            if (EYE_ORIGIN.size() > 8) EYE_ORIGIN.keySet().removeIf(kk -> kk != eyeKey);
            Vec3 dir = dirOf(faceYaw, pitch);
            Vec3 eyePos = o.add(dir.scale(EYE_D));
            Vec3 drawDir = eyePos.subtract(camPos).normalize();
            ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(), eyeType,
                    (pose, buf) -> DeathAuthorityFx.drawSkyEye(pose, buf, camPos, drawDir, farD, eyeSize * farD, fOp, t, fSeed, eyeBoth, eyeTint(drawDir, t)));
        }
    }

    private static void vtx(float[] out, int o, double lat, double lon, float t, float rad) {
        double cl = Math.cos(lat);
        float dx = (float) (cl * Math.cos(lon)), dy = (float) Math.sin(lat), dz = (float) (cl * Math.sin(lon));
        float[] c = new float[3];
        skyColor(dx, dy, dz, t, c);
        out[o] = dx * rad; out[o + 1] = dy * rad; out[o + 2] = dz * rad;
        out[o + 3] = c[0]; out[o + 4] = c[1]; out[o + 5] = c[2];
        out[o + 6] = -dx; out[o + 7] = -dy; out[o + 8] = -dz;      // inward normal
    }

    // Vertical base gradient plus three interfering, noise-warped wave ribbons drifting
    // through the sky.
    private static void skyColor(float dx, float dy, float dz, float t, float[] out) {
        final float DARK_R = 0.60f, DARK_G = 0.16f, DARK_B = 0.28f;
        final float MID_R = 0.24f, MID_G = 0.04f, MID_B = 0.11f;
        float cr, cg, cb, e = dy;
        if (e >= 0) {
            // For example, e=0.5 gives k ≈ 0.616.
            float k = (float) Math.pow(e, 0.7);                // steeper toward the zenith
            cr = Mth.lerp(k, DARK_R, MID_R); cg = Mth.lerp(k, DARK_G, MID_G); cb = Mth.lerp(k, DARK_B, MID_B);
        } else {
            // The colour is fully dark once e ≤ -0.4545. The haze is 0.1 at the horizon and about
            // 0.04 at e = -0.1.
            float k = Mth.clamp(-e * 2.2f, 0, 1);              // darkens quickly below horizon
            float haze = (float) Math.exp(-(-e) * 9) * 0.1f;   // haze just below the horizon
            cr = Mth.lerp(k, 0.56f, 0.16f) + haze;
            cg = Mth.lerp(k, 0.16f, 0.03f) + haze * 0.3f;
            cb = Mth.lerp(k, 0.27f, 0.07f) + haze * 0.5f;
        }
        float warp1 = (noise3(dx * 2.2f + t * 0.08f, dy * 2.2f + t * 0.03f, dz * 2.2f - t * 0.06f) - 0.5f) * 5.5f;
        float warp2 = (noise3(dx * 3.5f - t * 0.11f, dy * 3.5f + t * 0.07f, dz * 3.5f) - 0.5f) * 2.2f;
        float warp = warp1 + warp2;
        float p1 = (dx * 0.12f + dy * 1.0f + dz * 0.08f) * 7.0f + warp + t * 0.25f;
        float p2 = (-dx * 0.18f + dy * 1.0f + dz * 0.22f) * 11.0f + warp * 1.3f - t * 0.32f;
        float p3 = (dx * 0.08f + dy * 1.0f - dz * 0.14f) * 13.0f + warp2 * 2.5f + t * 0.40f;
        float s1 = 0.5f + 0.5f * Mth.sin(p1);
        float s2 = 0.5f + 0.5f * Mth.sin(p2);
        float s3 = 0.5f + 0.5f * Mth.sin(p3);
        float boost = domeWaves;
        // Fourth powers sharpen the sine peaks into narrow ribbons. Line 219's squares give a
        // wider, softer halo.
        float ribbon = (s1*s1*s1*s1 * 0.35f + s2*s2*s2*s2 * 0.25f + s3*s3*s3*s3 * 0.12f) * boost;
        float halo = (s1*s1 * 0.16f + s2*s2 * 0.08f) * boost;
        // Visibility rises from 0.3 at e ≤ -0.5 to 1.0 at e ≥ 0.7.
        float vis = 0.3f + 0.7f * Mth.clamp((e + 0.5f) / 1.2f, 0, 1);
        float grain = 0.85f + 0.3f * noise3(dx * 4.0f + t * 0.15f, dy * 4.0f, dz * 4.0f);
        float wave = (ribbon * grain + halo) * vis;
        cr += wave * 0.50f; cg += wave * 0.14f; cb += wave * 0.24f;
        out[0] = Mth.clamp(cr, 0, 1); out[1] = Mth.clamp(cg, 0, 1); out[2] = Mth.clamp(cb, 0, 1);
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, int q) {
        float[] v = vertexData;
        int o = q * 9;
        // Every dome vertex samples the same texel at the glow region's centre, so the colour
        // comes from the vertex colours.
        float u = (DeathAuthorityFx.GLOW[0] + DeathAuthorityFx.GLOW[2]) * 0.5f;      // glow region center
        float vv = (DeathAuthorityFx.GLOW[1] + DeathAuthorityFx.GLOW[3]) * 0.5f;
        // 15728880 is 0xF000F0, full block and sky light, so world lighting never darkens the
        // dome.
        buf.addVertex(pose, v[o], v[o + 1], v[o + 2]).setColor(v[o + 3], v[o + 4], v[o + 5], 1f)
                // v scaled by 1/2.75
                .setUv(u, vv * (1 / 2.75f)).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                .setNormal(pose, v[o + 6], v[o + 7], v[o + 8]);
    }

    private static float hash(int x, int y, int z) {
        // Int overflow wraps in Java, which mixes the bits. The low 24 bits are mapped to 0..1
        // inclusive.
        int h = x * 374761393 + y * 668265263 + z * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / (float) 0xFFFFFF;
    }

    private static float noise3(float x, float y, float z) {
        // This is trilinear value noise with smoothstep fade, so the result stays within 0..1.
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy); fz = fz * fz * (3 - 2 * fz);
        float c00 = Mth.lerp(fx, hash(ix, iy, iz), hash(ix + 1, iy, iz));
        float c10 = Mth.lerp(fx, hash(ix, iy + 1, iz), hash(ix + 1, iy + 1, iz));
        float c01 = Mth.lerp(fx, hash(ix, iy, iz + 1), hash(ix + 1, iy, iz + 1));
        float c11 = Mth.lerp(fx, hash(ix, iy + 1, iz + 1), hash(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(fz, Mth.lerp(fy, c00, c10), Mth.lerp(fy, c01, c11));
    }

    /** A matching atmosphere tint for the sky eye, taken from the sky color in its direction. */
    private static float[] eyeTint(Vec3 d, float t) {
        float[] c = new float[3];
        skyColor((float) d.x, (float) d.y, (float) d.z, t, c);
        return new float[] { c[0], c[1], c[2], 0.20f };
    }

    private static Vec3 dirOf(float yaw, float pitch) {
        // This is a unit vector: yaw 0 points to +X and pitch rises toward +Y.
        return new Vec3(Mth.cos(pitch) * Mth.cos(yaw), Mth.sin(pitch), Mth.cos(pitch) * Mth.sin(yaw));
    }
}
