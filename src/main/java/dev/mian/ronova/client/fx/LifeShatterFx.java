/*
 * Spawns and draws a short glass-shatter burst around a point. shatter() stamps one flash entry
 * and a batch of shard arrays with the same System.nanoTime value, fires two dust bursts through
 * AfterlifeDecayFx and plays local sounds. register() hooks render into level render submission.
 * Each frame, render drops shards older than their own lifetime and flashes older than 0.5 s, then
 * submits two custom-geometry batches: lit textured triangles for shards, and glow billboards plus
 * a ring for flashes. Every position, size and fade is computed from age alone, so no per-tick
 * update is needed and the static lists are the only shared state.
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shatter effect: tumbling glass shards, two dust bursts, a shock ring and two
 * flashes (soft + hard), with breaking sounds.
 */
public final class LifeShatterFx {
    // Glass pieces use the orb bands texture.
    private static final Identifier BANDS = Ronova.id("textures/entity/fx/orb_bands.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/flame_soft.png");
    private static final Random RND = new Random();

    // piece: px py pz vx vy vz t0 life size ax ay az spin u0 v0
    // flash: x y z tSpawnNs radius
    private static final List<double[]> PIECES = new ArrayList<>();
    private static final List<double[]> FLASHES = new ArrayList<>();

    private LifeShatterFx() {
    }

    /**
     * Must run once before any shatter output can appear, because render is only reached through
     * this hook.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(LifeShatterFx::render);
    }

    /**
     * @param epicenter middle of the bubble
     * @param radius    bubble radius (shards + ring scale with it)
     * @param revealed  larger shatter: more shards and dust, louder sounds
     */
    public static void shatter(Vec3 epicenter, double radius, boolean revealed) {
        // One stamp is shared by the flash and every shard so they age together; render measures
        // age with the same clock and casts the stored double back to long.
        long now = System.nanoTime();
        FLASHES.add(new double[]{epicenter.x, epicenter.y, epicenter.z, now, radius});
        int shards = revealed ? 34 : 12;
        for (int i = 0; i < shards; i++) {
            // Normalising three Gaussian components gives a random direction, and the +0.3 on y
            // tilts shards upward on average.
            Vec3 dir = new Vec3(RND.nextGaussian(), RND.nextGaussian() + 0.3, RND.nextGaussian())
                    .normalize();
            // Gives 1.75 to 5.25 blocks per second for the larger shatter and 1.1 to 3.3
            // otherwise.
            double speed = (revealed ? 3.5 : 2.2) * (0.5 + RND.nextDouble());
            Vec3 axis = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize();
            // Shards start 0.6 radius out along their direction. Life is 0.7–1.3 s, size is
            // 0.25–0.55 of the radius, and spin is up to ±14 rad/s about a random axis. UV starts
            // stay in 0–0.7 so the 0.3-wide patch used by tri ends inside 0..1.
            PIECES.add(new double[]{
                    epicenter.x + dir.x * radius * 0.6, epicenter.y + dir.y * radius * 0.6,
                    epicenter.z + dir.z * radius * 0.6,
                    dir.x * speed, dir.y * speed, dir.z * speed, now,
                    0.7 + RND.nextDouble() * 0.6, radius * (0.25 + RND.nextDouble() * 0.3),
                    axis.x, axis.y, axis.z, (RND.nextDouble() * 2 - 1) * 14,
                    RND.nextDouble() * 0.7, RND.nextDouble() * 0.7 // texture UV start
            });
        }
        // A red burst with more particles, followed by a warmer amber one; counts and the last
        // argument grow for the larger shatter.
        AfterlifeDecayFx.burst(epicenter, revealed ? 36 : 14,
                new float[]{1f, 0.14f, 0.2f}, revealed ? 1.6 : 1.0);
        AfterlifeDecayFx.burst(epicenter, revealed ? 20 : 8,
                new float[]{1f, 0.85f, 0.4f}, revealed ? 1.3 : 0.8);
        Minecraft mc = Minecraft.getInstance();
        // Sounds need a loaded level; without one only the visuals are queued.
        if (mc.level != null) {
            mc.level.playLocalSound(epicenter.x, epicenter.y, epicenter.z,
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, revealed ? 1.4f : 1.0f,
                    revealed ? 0.8f : 1.2f, false);
            mc.level.playLocalSound(epicenter.x, epicenter.y, epicenter.z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS,
                    revealed ? 1.4f : 0.9f, revealed ? 0.6f : 1.0f, false);
            // The larger shatter adds a beacon deactivation sound.
            if (revealed) mc.level.playLocalSound(epicenter.x, epicenter.y, epicenter.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.4f, false);
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        // Skips the camera math and both submissions when nothing is alive.
        if (PIECES.isEmpty() && FLASHES.isEmpty()) return;
        long now = System.nanoTime();
        // Age in seconds is compared with the shard's own life (index 7), so short-lived shards
        // leave first.
        PIECES.removeIf(p -> (now - (long) p[6]) / 1e9 > p[7]);
        FLASHES.removeIf(f -> (now - (long) f[3]) / 1e9 > 0.5);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Camera right and up in world space, used to keep flash billboards and the ring facing
        // the viewer.
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());
        // The callbacks capture these copies rather than the live lists, so later changes to
        // PIECES or FLASHES don't alter a submitted batch.
        List<double[]> pieces = List.copyOf(PIECES);
        List<double[]> flashes = List.copyOf(FLASHES);

        RenderType lit = FxTypes.lit(BANDS);
        // When the type still culls, each face is emitted a second time with reversed winding so
        // it shows from both sides.
        boolean lb = !FxTypes.noCull(lit);
        // Shard alpha is cut to 0.55 when additiveIris reports true.
        float tint = FxTypes.additiveIris() ? 0.55f : 1f;
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), lit,
                (pose, buf) -> {
                    for (double[] p : pieces) {
                        float age = (float) ((now - (long) p[6]) / 1e9);
                        // k runs 0 to 1 over the shard's life; expired shards were removed above
                        // using the same now, so k never passes 1.
                        float k = age / (float) p[7];
                        // Drag then gravity - shards tumble, slow, and sink.
                        double drag = Math.exp(-age * 2.2);
                        // v(1-e^(-2.2t))/2.2 is the distance covered by a velocity decaying as
                        // e^(-2.2t), so a shard coasts at most v/2.2 from its start. Example:
                        // speed 3 at t=1 gives 3·0.889/2.2 ≈ 1.21 blocks, and gravity subtracts
                        // 1.6·1² = 1.6 from y.
                        Vec3 c = new Vec3(p[0] + p[3] * (1 - drag) / 2.2,
                                p[1] + p[4] * (1 - drag) / 2.2 - 1.6 * age * age,
                                p[2] + p[5] * (1 - drag) / 2.2);
                        // Spin angle is the rate (index 12) times age, so tumbling is steady.
                        Quaternionf q = new Quaternionf().fromAxisAngleRad(
                                (float) p[9], (float) p[10], (float) p[11],
                                (float) (p[12] * age));
                        // Size falls as 1-k²: 0.75 of full size at half life, zero at the end.
                        double s = p[8] * (1 - k * k);
                        // Three offsets form an uneven triangle around c, rotated by the shard's
                        // current spin.
                        Vector3f a = q.transform(new Vector3f(0, (float) s, 0));
                        Vector3f b = q.transform(new Vector3f((float) (s * 0.9), (float) (-s * 0.6), 0));
                        Vector3f cc = q.transform(new Vector3f((float) (-s * 0.8), (float) (-s * 0.5),
                                (float) (s * 0.2)));
                        // Alpha falls linearly to zero as k reaches 1.
                        float al = (1 - k) * tint;
                        float u0 = (float) p[13];
                        float v0 = (float) p[14];
                        tri(pose, buf, cam, c, a, b, cc, u0, v0, al, lb);
                    }
                });

        // Flashes use the emissive glow type.
        RenderType glow = FxTypes.glow(SOFT);
        boolean gb = !FxTypes.noCull(glow);
        float boost = FxTypes.glowBoost();
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), glow,
                (pose, buf) -> {
                    for (double[] f : flashes) {
                        // k spans 0 to 1 over the fixed 0.5 s. The ring's radius follows sqrt(k),
                        // so it moves fast early: 5.5r at k=0.25. Its half-width shrinks from
                        // 0.35r+0.02 to 0.02.
                        float age = (float) ((now - (long) f[3]) / 1e9);
                        float k = age / 0.5f;
                        Vec3 c = new Vec3(f[0], f[1], f[2]);
                        double r = f[4];
                        // Squared fade: at k=0.5 the strength is a quarter of boost.
                        float a = (1 - k) * (1 - k) * boost; // warm white core
                        // Outer billboard grows from 1.5r to 6.5r with green and blue lowered for
                        // a warm tint.
                        board(pose, buf, cam, c, right, up, r * (1.5 + 5 * k), a, 0.95f * a, 0.85f * a, gb);
                        // Inner white billboard grows more slowly, from r to 3r, so it stays
                        // inside the outer one.
                        board(pose, buf, cam, c, right, up, r * (1 + 2 * k), a, a, a, gb);
                        // The shock ring expands to ten times the bubble radius.
                        ring(pose, buf, cam, c, right, up, r * (1 + 9 * Math.sqrt(k)),
                                r * 0.35 * (1 - k) + 0.02, (1 - k) * boost, gb);
                    }
                });
    }

    /**
     * Emits one quad whose fourth vertex repeats the third, sampling a triangle inside a 0.3-wide
     * texture patch at (u0, v0).
     */
    private static void tri(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
            Vector3f a, Vector3f b, Vector3f d, float u0, float v0, float al, boolean both) {
        Vec3 pa = c.add(a.x, a.y, a.z);
        Vec3 pb = c.add(b.x, b.y, b.z);
        Vec3 pd = c.add(d.x, d.y, d.z);
        float s = 0.3f;
        vl(pose, buf, cam, pa, u0 + s * 0.5f, v0, al);
        vl(pose, buf, cam, pb, u0 + s, v0 + s, al);
        vl(pose, buf, cam, pd, u0, v0 + s, al);
        // The last vertex is repeated so the triangle fills a quad.
        vl(pose, buf, cam, pd, u0, v0 + s, al);
        // The back face lists the same vertices in reverse order.
        if (both) {
            vl(pose, buf, cam, pd, u0, v0 + s, al);
            vl(pose, buf, cam, pb, u0 + s, v0 + s, al);
            vl(pose, buf, cam, pa, u0 + s * 0.5f, v0, al);
            vl(pose, buf, cam, pa, u0 + s * 0.5f, v0, al);
        }
    }

    /**
     * Vertices are written relative to the camera with white colour, so the texture alone gives
     * the shard its colour; alpha is clamped to 0..1.
     */
    private static void vl(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
            float u, float v, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(1f, 1f, 1f, Mth.clamp(a, 0f, 1f))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** Flat ring in the camera plane - a shockwave. */
    private static void ring(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
            Vec3 right, Vec3 up, double rad, double w, float a, boolean both) {
        // Forty segments, each a quad spanning radius rad-w to rad+w in the plane of right and up,
        // so the ring always faces the camera.
        int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 d0 = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 d1 = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            Vec3 i0 = c.add(d0.scale(rad - w)), o0 = c.add(d0.scale(rad + w));
            Vec3 i1 = c.add(d1.scale(rad - w)), o1 = c.add(d1.scale(rad + w));
            // Fading is carried by RGB scaled by a, since v writes alpha as 1; green and blue are
            // lowered for a warm tone.
            float r = a, g = 0.8f * a, b = 0.6f * a;
            v(pose, buf, cam, i0, 0f, 0.5f, r, g, b);
            v(pose, buf, cam, o0, 1f, 0.5f, r, g, b);
            v(pose, buf, cam, o1, 1f, 0.5f, r, g, b);
            v(pose, buf, cam, i1, 0f, 0.5f, r, g, b);
            if (both) {
                v(pose, buf, cam, i1, 0f, 0.5f, r, g, b);
                v(pose, buf, cam, o1, 1f, 0.5f, r, g, b);
                v(pose, buf, cam, o0, 1f, 0.5f, r, g, b);
                v(pose, buf, cam, i0, 0f, 0.5f, r, g, b);
            }
        }
    }

    /**
     * Draws a square of half-size s centred on c in the camera plane, mapped to the whole texture.
     */
    private static void board(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
            Vec3 right, Vec3 up, double s, float r, float g, float b, boolean both) {
        Vec3 ax = right.scale(s), ay = up.scale(s);
        Vec3 p0 = c.subtract(ax).subtract(ay), p1 = c.add(ax).subtract(ay);
        Vec3 p2 = c.add(ax).add(ay), p3 = c.subtract(ax).add(ay);
        v(pose, buf, cam, p0, 0f, 1f, r, g, b);
        v(pose, buf, cam, p1, 1f, 1f, r, g, b);
        v(pose, buf, cam, p2, 1f, 0f, r, g, b);
        v(pose, buf, cam, p3, 0f, 0f, r, g, b);
        if (both) {
            v(pose, buf, cam, p3, 0f, 0f, r, g, b);
            v(pose, buf, cam, p2, 1f, 0f, r, g, b);
            v(pose, buf, cam, p1, 1f, 1f, r, g, b);
            v(pose, buf, cam, p0, 0f, 1f, r, g, b);
        }
    }

    /**
     * RGB is capped at 1 because boost can push the products higher; alpha is always written as 1.
     */
    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
            float u, float vv, float r, float g, float b) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
