/*
 * Each client tick, while the player flies and steers in the realm, a boost level ramps toward 1
 * and a sprint surge builds on top of it. Together they scale the player's flying speed, and both
 * fall back when steering stops or the player leaves the realm. Every frame, submit reads both
 * levels interpolated by partial tick and keeps a pool of world-space streaks in a tube along the
 * smoothed direction of travel. It draws those streaks, plus an expanding double ring after the
 * surge crosses its threshold. All state is static and shared by tick and submit. register must
 * run first so the per-streak tables are filled and the tick hook is installed.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

/**
 * Flight boost inside the realm: steering while flying ramps up the flying
 * speed, sprinting on top of that builds a surge, and speed streaks plus a
 * shock ring are drawn around the camera along the direction of travel.
 */
public final class RealmBoost {
    /**
     * At 20 ticks per step, boost rises by (1/20)/6 ≈ 0.0083 per tick, so going from 0 to 1 takes
     * 120 ticks.
     */
    public static final float RAMP_S = 6f;
    /**
     * Decay is (1/20)/0.9 ≈ 0.056 per tick, so a full boost drains in 18 ticks.
     */
    public static final float DROP_S = 0.9f;
    /**
     * At full eased boost the flying speed is 0.05 × 3.5 = 0.175 before any surge.
     */
    public static final float MAX_MUL = 3.5f;
    private static final float BASE = 0.05F;

    private static final Identifier BLOOM = Ronova.id("textures/entity/fx/soul_wisp.png");
    /**
     * Packed light value passed to setLight on every vertex.
     */
    private static final int FULL = 0xF000F0;
    /**
     * Indexes below 115 follow the boost level and the rest follow the surge, as the i % 115 and i
     * < 115 checks in submit show.
     */
    private static final int N = 230;

    /**
     * The surge fills in 44 ticks and drains in 12 ticks (SURGE_DROP_S). At full strength
     * SURGE_ADD multiplies the speed by 1.8.
     */
    public static final float SURGE_S = 2.2f;
    public static final float SURGE_DROP_S = 0.6f;
    public static final float SURGE_ADD = 0.8f;
    private static float surge, surgePrev;
    /**
     * Zero means no ring has been triggered yet, which submit reads as "skip the ring".
     */
    private static long boomNs;

    private static float boost, boostPrev;
    /**
     * Set once tick has overwritten the flying speed, so leaving the realm restores 0.05 a single
     * time.
     */
    private static boolean applied;

    /**
     * Fixed per-streak tables filled in register. SA is a base angle, SR a radius from 2.5 to 11.5
     * and SL a length factor from 0.6 to 1.4.
     */
    private static final float[] SA = new float[N];
    private static final float[] SR = new float[N];
    private static final float[] SZ = new float[N];
    private static final float[] SL = new float[N];

    /**
     * Zero marks the first frame, which gives dt = 0.
     */
    private static long lastNs;

    /**
     * Streak heads in world coordinates, kept across frames so the camera moves past them. A false
     * seeded flag forces every one to respawn.
     */
    private static final double[] PX = new double[N];
    private static final double[] PY = new double[N];
    private static final double[] PZ = new double[N];
    private static boolean seeded;
    private static Vec3 lastCam;
    /**
     * Smoothed camera velocity in blocks per second; dir is the last normalized player motion and
     * serves as the fallback axis.
     */
    private static Vec3 vel = Vec3.ZERO;
    private static Vec3 boomAt, boomDir;
    private static Vec3 dir = new Vec3(0, 0, 1);

    private RealmBoost() {
    }

    public static void register() {
        Services.Client.HOOKS.onClientTick(RealmBoost::tick);
        // The fixed seed gives the same layout each run. pow(x, 0.7) pushes radii outward: x = 0.5
        // gives 0.616, so a radius of about 8.0.
        Random r = new Random(7L);
        for (int i = 0; i < N; i++) {
            SA[i] = (float) (r.nextDouble() * Math.PI * 2);
            SR[i] = 2.5f + 9.0f * (float) Math.pow(r.nextDouble(), 0.7);
            SZ[i] = r.nextFloat();
            SL[i] = 0.6f + 0.8f * r.nextFloat();
        }
    }

    public static float level(float pt) {
        // Interpolates between ticks, then applies smoothstep b²(3−2b). For example, 0.25 maps to
        // 0.156 and 0.5 stays 0.5.
        float b = boostPrev + (boost - boostPrev) * pt;
        return b * b * (3f - 2f * b);
    }

    /**
     * Smoothed sprint surge level, interpolated by partial tick.
     */
    public static float surgeLevel(float pt) {
        float s = surgePrev + (surge - surgePrev) * pt;
        return s * s * (3f - 2f * s);
    }

    private static void tick(net.minecraft.client.Minecraft mc) {
        // The previous values are copied before the pause check, so while paused previous equals
        // current and the drawn level freezes.
        boostPrev = boost;
        surgePrev = surge;
        LocalPlayer p = mc.player;
        if (p == null || mc.isPaused()) {
            return;
        }
        boolean realm = RealmFx.inRealm(mc);
        Abilities ab = p.getAbilities();
        if (!realm) {
            // Outside the realm both levels snap to zero, previous values included, so nothing
            // fades out.
            boostPrev = boost = 0f;
            surgePrev = surge = 0f;
            if (applied) {
                ab.setFlyingSpeed(0.05F);
                applied = false;
            }
            return;
        }
        Options o = mc.options;
        boolean steering = o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown()
                || o.keyRight.isDown() || o.keyJump.isDown() || o.keyShift.isDown();
        Vec3 v = p.getDeltaMovement();
        double sp = v.length();
        // Requires flying, a held movement key and a speed above 0.2 blocks per tick.
        boolean going = ab.flying && steering && sp > 0.2;
        boost = going
                ? Math.min(1f, boost + (1f / 20) / RAMP_S)
                : Math.max(0f, boost - (1f / 20) / DROP_S);
        float e = boost * boost * (3f - 2f * boost);

        float was = surge;
        surge = going && p.isSprinting()
                ? Math.min(1f, surge + (1f / 20) / SURGE_S)
                : Math.max(0f, surge - (1f / 20) / SURGE_DROP_S);
        // crossing the surge threshold starts a new shock ring
        if (was < 0.35f && surge >= 0.35f) {
            boomNs = System.nanoTime();
            boomAt = null;
        }
        // The eased surge is weighted by 0.4 to 1 according to the eased boost. With surge 1 and e
        // = 0.5, se = 0.7.
        float se = surge * surge * (3f - 2f * surge) * (0.4f + 0.6f * e);

        // With e = 1 and se = 1, the result is 0.05 × 3.5 × 1.8 = 0.315.
        ab.setFlyingSpeed(BASE * (1f + (MAX_MUL - 1f) * e) * (1f + SURGE_ADD * se));
        applied = true;

        // dir only updates while moving, so hovering keeps the last heading.
        if (sp > 0.05) {
            dir = v.normalize();
        }
        if (se > 0.3f && mc.level != null) {
            // Spawns feathers 1.5 blocks behind the player at a height of 1, two per tick once se
            // exceeds 0.7.
            Vec3 at = p.position().add(0, 1.0, 0).subtract(dir.scale(1.5));
            FeatherFx.burst(at, se > 0.7f ? 2 : 1, 0.25f, 0.0, 0.35);
        }
    }

    static void submit(LevelRenderHooks.Context ctx, Vec3 cam) {
        net.minecraft.client.Minecraft mc =
                net.minecraft.client.Minecraft.getInstance();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float lv = level(pt);

        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall cannot spike the velocity estimate.
        float dt = lastNs == 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        float sv = surgeLevel(pt);
        if (lv < 0.02f || mc.player == null) {
            // Resetting here makes the next appearance reseed the streaks around the current
            // camera.
            seeded = false;
            lastCam = null;
            vel = Vec3.ZERO;
            return;
        }
        // smoothed camera velocity, ignoring teleport-sized jumps
        if (lastCam != null && dt > 0f) {
            Vec3 inst = cam.subtract(lastCam).scale(1f / dt);
            if (inst.length() < 400.0) {
                // k = 1 − e^(−8·dt). At dt ≈ 0.0167, k ≈ 0.125. Jumps faster than 400 blocks/s are
                // ignored, but lastCam still moves on.
                float k = 1f - (float) Math.exp(-dt * 8f);
                vel = vel.add(inst.subtract(vel).scale(k));
            }
        }
        lastCam = cam;
        double speed = vel.length();
        Vec3 f = speed > 0.5 ? vel.scale(1.0 / speed) : dir;
        // When f is nearly vertical the cross product with up vanishes, so the x axis is used as
        // the side vector.
        Vec3 sc = f.cross(new Vec3(0, 1, 0));
        Vec3 side = sc.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : sc.normalize();
        Vec3 up = side.cross(f).normalize();

        // respawn streaks that left the tube around the travel axis
        java.util.Random rnd = ThreadLocalRandom.current();
        for (int i = 0; i < N; i++) {
            Vec3 d = new Vec3(PX[i] - cam.x, PY[i] - cam.y, PZ[i] - cam.z);
            double along = d.dot(f);
            double off = d.subtract(f.scale(along)).length();
            // The tube spans 16 behind to 40 ahead with a radius of 14, which lies beyond the
            // largest SR of 11.5.
            if (!seeded || along < -16 || along > 40 || off > 14) {
                // The first seeding fills −16 to 30 along the axis. Later respawns land 22 to 38
                // ahead, so streaks enter from the front.
                double a = !seeded
                        ? -16 + rnd.nextDouble() * 46
                        : 22 + rnd.nextDouble() * 16;
                // Up to 0.6 rad of jitter keeps respawns from tracing identical lines.
                double ang = SA[i] + rnd.nextDouble() * 0.6;
                double rr = SR[i];
                Vec3 q = cam.add(f.scale(a))
                        .add(side.scale(Math.cos(ang) * rr))
                        .add(up.scale(Math.sin(ang) * rr));
                PX[i] = q.x;
                PY[i] = q.y;
                PZ[i] = q.z;
            }
        }
        seeded = true;

        // The ring's position and axis are captured on the first frame after tick clears boomAt,
        // so the ring stays put while the camera flies on.
        if (boomNs != 0 && boomAt == null) {
            boomAt = cam;
            boomDir = f;
        }
        RenderType type = FxTypes.additiveIris()
                ? FxTypes.glowIris(BLOOM)
                : FxTypes.glowAdd(BLOOM);
        float lev = lv, surgeLev = sv;
        // Progress runs from 0 to 1 over 0.9 s. The value 2 means the ring is never drawn.
        float boomK = boomNs == 0 ? 2f : ((now - boomNs) / 1e9f) / 0.9f;
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (int i = 0; i < N; i++) {
                float need = (i % 115) / 115f;
                float lvl = (i < 115 ? lev : surgeLev);
                // Streak i appears once the level exceeds 0.7 × need and is fully shown 0.3 later.
                // For i = 57, need ≈ 0.496, so it starts at 0.347 and is full at 0.647.
                float show = Math.max(0f, Math.min(1f, (lvl - need * 0.7f) / 0.3f));
                if (show <= 0.01f) {
                    continue;
                }
                Vec3 c = new Vec3(PX[i], PY[i], PZ[i]);
                float z = (float) c.subtract(cam).dot(f);
                // Fades in over the first 6 blocks behind the camera and out between 28 and 38
                // ahead.
                float fade = Math.max(0f, Math.min(1f, Math.min((z + 16) / 6f, (38 - z) / 10f)));
                // With lev = 1, no surge and SL = 1, the length is 11.
                float len = (2f + 9f * lev + 14f * surgeLev) * SL[i];
                Vec3 tail = c.subtract(f.scale(len));
                Vec3 axis = f;
                // Width runs across both the axis and the view offset, so the quad faces roughly
                // toward the camera.
                Vec3 sd = axis.cross(c.subtract(cam));
                sd = sd.lengthSqr() < 1e-6 ? side : sd.normalize();
                float w = (0.05f + 0.06f * SL[i]) * (1f + 0.6f * surgeLev);
                float al = 0.55f * show * fade * (0.6f + 0.4f * lev) * (1f + 0.5f * surgeLev);
                // Every third streak takes a stronger green-blue tint as the surge grows.
                float r = al, g = (0.12f + 0.35f * surgeLev * (i % 3 == 0 ? 1f : 0.4f)) * al,
                        b = (0.14f + 0.35f * surgeLev * (i % 3 == 0 ? 1f : 0.4f)) * al;
                vtx(pose, buf, cam, c.add(sd.scale(w)), 0.5f, 0f, r, g, b);
                vtx(pose, buf, cam, c.subtract(sd.scale(w)), 0.5f, 1f, r, g, b);
                // Tail vertices carry zero colour, so the streak tapers off toward its tail.
                vtx(pose, buf, cam, tail.subtract(sd.scale(w * 0.4)), 0.5f, 1f, 0, 0, 0);
                vtx(pose, buf, cam, tail.add(sd.scale(w * 0.4)), 0.5f, 0f, 0, 0, 0);
                // For a render type that culls, the same quad is emitted again with reverse
                // winding so it shows from both sides.
                if (!FxTypes.noCull(type)) {
                    vtx(pose, buf, cam, tail.add(sd.scale(w * 0.4)), 0.5f, 0f, 0, 0, 0);
                    vtx(pose, buf, cam, tail.subtract(sd.scale(w * 0.4)), 0.5f, 1f, 0, 0, 0);
                    vtx(pose, buf, cam, c.subtract(sd.scale(w)), 0.5f, 1f, r, g, b);
                    vtx(pose, buf, cam, c.add(sd.scale(w)), 0.5f, 0f, r, g, b);
                }
            }
            if (boomK < 1f) {
                float boomT = boomK;
                float boomFade = (1f - boomT) * (1f - boomT);
                for (int ring = 0; ring < 2; ring++) {
                    // Radius grows from 2.5 to 18.5, and the second ring is 0.7 as wide. Thickness
                    // grows from 0.5 to 2.1.
                    double rad = (2.5 + 16f * boomT) * (ring == 0 ? 1.0 : 0.7);
                    double th = 0.5 + 1.6 * boomT;
                    Vec3 bf = boomDir != null ? boomDir : f;
                    Vec3 bs = bf.cross(new Vec3(0, 1, 0));
                    Vec3 rs = bs.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : bs.normalize();
                    Vec3 ru = rs.cross(bf).normalize();
                    // The centre starts 6 blocks ahead and drifts to 20; the second ring sits 2
                    // blocks behind the first.
                    Vec3 o = (boomAt != null ? boomAt : cam).add(bf.scale(6f + 14f * boomT - ring * 2));
                    float al = 0.9f * boomFade * (ring == 0 ? 1f : 0.6f);
                    float ringR = al, ringG = 0.25f * al, ringB = 0.28f * al;
                    int seg = 48;
                    for (int s = 0; s < seg; s++) {
                        // 48 segments, each a quad from the inner edge to the outer edge of the
                        // band.
                        double q0 = s * Math.PI * 2 / seg, q1 = (s + 1) * Math.PI * 2 / seg;
                        Vec3 d0 = rs.scale(Math.cos(q0)).add(ru.scale(Math.sin(q0)));
                        Vec3 d1 = rs.scale(Math.cos(q1)).add(ru.scale(Math.sin(q1)));
                        Vec3 i0 = o.add(d0.scale(rad - th)), i1 = o.add(d1.scale(rad - th));
                        Vec3 o0 = o.add(d0.scale(rad + th)), o1 = o.add(d1.scale(rad + th));
                        vtx(pose, buf, cam, i0, 0.5f, 0f, ringR, ringG, ringB);
                        vtx(pose, buf, cam, i1, 0.5f, 0f, ringR, ringG, ringB);
                        vtx(pose, buf, cam, o1, 0.5f, 1f, ringR, ringG, ringB);
                        vtx(pose, buf, cam, o0, 0.5f, 1f, ringR, ringG, ringB);
                        if (!FxTypes.noCull(type)) {
                            vtx(pose, buf, cam, o0, 0.5f, 1f, ringR, ringG, ringB);
                            vtx(pose, buf, cam, o1, 0.5f, 1f, ringR, ringG, ringB);
                            vtx(pose, buf, cam, i1, 0.5f, 0f, ringR, ringG, ringB);
                            vtx(pose, buf, cam, i0, 0.5f, 0f, ringR, ringG, ringB);
                        }
                    }
                }
            }
        });
    }

    private static void vtx(com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            com.mojang.blaze3d.vertex.VertexConsumer buf, Vec3 cam, Vec3 p,
            float u, float v, float r, float g, float b) {
        // Positions are made camera-relative, colours are clamped to at most 1, and the normal is
        // fixed as up.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
