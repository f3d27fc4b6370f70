/*
 * Keeps a client-side table of soul states that `handle` updates from server payloads and that
 * `render`, once hooked in by `register`, advances and draws each frame. `handle` only sets
 * targets and marks souls missing from a payload as gone. `render` fades gone souls out and
 * deletes them once faded. Each frame `render` collects three lists: camera-relative billboard
 * quads (glow, embers, trail), 3D flame jobs and labels. It then submits them in that order, and
 * labels appear only while the HUD is shown or dev recording is on.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.net.RealmSoulsPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Soul wisps shown while in the realm. The server sends each soul's
 * position; every wisp follows it smoothly (exponential follow), fades
 * in and out, bobs and pulses, leaves a fading trail along its path,
 * carries a 3D flame and - within 22 blocks - sheds tiny ember sparks.
 * Wisps beyond that range are projected onto a near horizon. Labels
 * show the name and distance.
 */
public final class RealmSoulsFx {

    private static final Identifier TEX = Ronova.id("textures/entity/fx/soul_wisp.png");
    /**
     * Packed full-bright light value, used for every billboard vertex and for label text.
     */
    private static final int FULL = 0x00F000F0;
    /**
     * Inside NEAR, wisps are drawn at their true offset and embers exist; beyond it, `place`
     * squeezes any distance into the NEAR..NEAR+PROJ_EXTRA shell.
     */
    private static final float NEAR = 22f, PROJ_EXTRA = 5f; // ≈27 horizon
    /**
     * MIN_ANGULAR keeps a projected wisp at least 0.011 blocks wide per block of shown distance;
     * FADE_S is the time alpha needs to go from 0 to 1.
     */
    private static final float SIZE = 0.9f, MIN_ANGULAR = 0.011f, FADE_S = 0.6f;
    /**
     * One trail sample every 0.08 s, and at most TRAIL_N of them, gives roughly 0.8 s of history.
     */
    private static final float TRAIL_DT = 0.08f;
    private static final int TRAIL_N = 10;

    /**
     * `target` is the last server position and `pos` the smoothed drawn position; the random
     * `phase` desyncs the animations of different souls.
     */
    private static final class Soul {
        String name;
        Vec3 target, pos;
        boolean gone;
        float alpha;
        float phase;
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
        float trailT;
        Vec3 vel = Vec3.ZERO;                  // smoothed residual flight motion
        /**
         * Each ember is a float[8] in world space: x, y, z, vx, vy, vz, age, life.
         */
        final List<float[]> embers = new ArrayList<>();
        float emberT;
        final SoulFlame3D flame = new SoulFlame3D();
    }

    private static final Map<UUID, Soul> SOULS = new HashMap<>();
    /**
     * -1 means no previous frame, so the first frame after a reset gets dt 0.
     */
    private static long lastNs = -1L;

    private RealmSoulsFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(RealmSoulsFx::render);
    }

    /**
     * Any soul that is unknown or has fully faded gets a new state placed at its position with
     * alpha 0, so it fades in on the spot rather than gliding there.
     */
    public static void handle(RealmSoulsPayload p) {
        Map<UUID, Boolean> seen = new HashMap<>();
        for (RealmSoulsPayload.Soul s : p.souls()) {
            seen.put(s.id(), true);
            Soul st = SOULS.get(s.id());
            if (st == null || (st.gone && st.alpha <= 0.01f)) {
                st = new Soul();
                st.pos = s.pos();
                st.phase = (float) (Math.random() * 6.283);
                SOULS.put(s.id(), st);
            } else if (st.target != null && st.target.distanceToSqr(s.pos()) > 48 * 48) {
                st.pos = s.pos();              // genuine teleport
                st.trail.clear();
            }
            st.name = s.name();
            st.target = s.pos();
            st.gone = false;
        }
        // Absent souls are only flagged here; `render` fades them and removes them once alpha
        // drops to 0.01 or less.
        for (var e : SOULS.entrySet())
            if (!seen.containsKey(e.getKey())) e.getValue().gone = true;
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or below 0 or at or
     * above 1 gives 0 or 1.
     */
    private static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1, x);
        return x * x * (3 - 2 * x);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the realm drops all state and resets the clock, so coming back starts with dt 0
        // instead of one huge step.
        if (!RealmFx.inRealm(mc)) {
            SOULS.clear();
            lastNs = -1L;
            return;
        }
        if (SOULS.isEmpty()) return;

        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a 0.5 s stall advances the animation by only 0.1 s.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        // Animation time wraps every 1000 s to keep float precision, at the cost of a phase jump
        // at the wrap.
        float t = (now % 1_000_000_000_000L) / 1_000_000_000f;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f right = rot.transform(new Vector3f(1, 0, 0));
        Vector3f up = rot.transform(new Vector3f(0, 1, 0));
        // This gives a frame-rate-independent follow fraction: at dt = 1/60 it is 1 - e^-0.15 ≈
        // 0.139, so `pos` closes about 14% of the gap each frame.
        float follow = 1 - (float) Math.exp(-dt * 9);

        List<float[]> draws = new ArrayList<>();
        List<Object[]> flames = new ArrayList<>();
        List<Object[]> labels = new ArrayList<>();

        SOULS.values().removeIf(s -> s.gone && s.alpha <= 0.01f);
        for (Soul s : SOULS.values()) {
            // fade is driven only by the gone flag set in handle
            s.alpha = Math.max(0, Math.min(1, s.alpha + (s.gone ? -dt : dt) / FADE_S));

            Vec3 prev = s.pos;
            s.pos = s.pos.add(s.target.subtract(s.pos).scale(follow));
            if (dt > 0) {
                // The velocity is smoothed at rate 4 per second; embers use it below to drift
                // backwards against the flight direction.
                Vec3 inst = s.pos.subtract(prev).scale(1 / dt);
                s.vel = s.vel.add(inst.subtract(s.vel).scale(1 - Math.exp(-dt * 4)));
            }

            s.trailT += dt;
            if (s.trailT >= TRAIL_DT) {
                // Resetting to 0 rather than subtracting keeps samples at least TRAIL_DT apart at
                // any frame rate.
                s.trailT = 0;
                s.trail.addFirst(s.pos);
                while (s.trail.size() > TRAIL_N) s.trail.removeLast();
            }

            float a = smooth(s.alpha);
            float pulse = 1 + 0.08f * (float) Math.sin(t * 3 + s.phase);
            float bob = 0.08f * (float) Math.sin(t * 1.7 + s.phase * 2);
            Vec3 at = s.pos.add(0, bob, 0);
            // flame flicker from layered time-sines
            float flick = 0.82f + 0.10f * (float) Math.sin(t * 9.1 + s.phase)
                    + 0.06f * (float) Math.sin(t * 15.7 + s.phase * 3)
                    + 0.04f * (float) Math.sin(t * 23.3 + s.phase * 5);

            // body glow billboard
            float[] head = place(at, cam, SIZE * pulse);
            // Billboard entries are camera-relative x, y, z, full size and opacity, as read by
            // `billboard`; the glow is 2.6 times the placed size.
            draws.add(new float[]{head[0], head[1], head[2], head[3] * 2.6f, a * 0.40f * flick});
            // 3D flame
            s.flame.step(at, dt, t, s.phase);
            // The third value is 1 inside NEAR and the projection shrink factor beyond it, so the
            // flame scales like the glow.
            flames.add(new Object[]{s, head, head[3] / (SIZE * pulse), a * flick, at});

            // embers: only spawned and kept while the soul is near and present
            boolean near = at.distanceTo(cam) <= NEAR;
            if (near && !s.gone) {
                // This spawns nine embers per second, e.g. dt 0.05 adds 0.45, so an ember appears
                // every second or third frame.
                s.emberT += dt * 9;
                while (s.emberT >= 1) {
                    s.emberT -= 1;
                    // Embers start on a random ring 0.12 to 0.30 blocks around the wisp.
                    double ang = Math.random() * 6.283, r = 0.12 + Math.random() * 0.18;
                    s.embers.add(new float[]{ // x y z vx vy vz age life
                            (float) (at.x + Math.cos(ang) * r),
                            (float) (at.y + 0.10 + Math.random() * 0.3),
                            (float) (at.z + Math.sin(ang) * r),
                            (float) (Math.cos(ang) * 0.25 - s.vel.x * 0.3),
                            (float) (0.7 + Math.random() * 0.8),
                            (float) (Math.sin(ang) * 0.25 - s.vel.z * 0.3),
                            0, (float) (0.6 + Math.random() * 0.9)});
                }
            }
            // Iterating backwards keeps `remove(e)` from skipping entries; once the soul is no
            // longer near, all its embers vanish in the same frame.
            for (int e = s.embers.size() - 1; e >= 0; e--) {
                float[] m = s.embers.get(e);
                m[6] += dt;
                if (m[6] >= m[7] || !near) {
                    s.embers.remove(e);
                    continue;
                }
                m[0] += m[3] * dt;
                m[1] += m[4] * dt;
                m[2] += m[5] * dt;
                // Only horizontal speed is damped, so embers keep rising at their launch speed.
                m[3] *= (float) Math.exp(-dt * 1.5);
                m[5] *= (float) Math.exp(-dt * 1.5);
                m[3] += (float) Math.sin(t * 5 + e) * dt * 0.6f; // wander
                // `q` is the age fraction: size falls to half and opacity to zero over the ember's
                // life.
                float q = m[6] / m[7], fl = 0.7f + 0.3f * (float) Math.sin(t * 20 + e * 1.7);
                draws.add(new float[]{(float) (m[0] - cam.x), (float) (m[1] - cam.y),
                        (float) (m[2] - cam.z), 0.09f * (1 - 0.5f * q), a * fl * (1 - smooth(q))});
            }

            // fading trail
            int i = 0;
            for (Vec3 tp : s.trail) {
                i++;
                // `k` falls from 10/11 for the newest sample to 1/11 for the oldest; size and
                // opacity (via k²) drop with it.
                float k = 1 - i / (float) (TRAIL_N + 1);
                // The current bob is added to old samples, so the whole trail bobs together with
                // the head.
                float[] q = place(tp.add(0, bob, 0), cam, SIZE * (0.35f + 0.45f * k));
                draws.add(new float[]{q[0], q[1], q[2], q[3], a * 0.35f * k * k});
            }
            double dist = at.distanceTo(cam);
            // The label distance is the real rounded distance in blocks, not the projected one.
            labels.add(new Object[]{head, s.name, (int) Math.round(dist), a});
        }

        // billboards: additive iris type when available, soft type otherwise
        boolean add = FxTypes.additiveIris();
        float tf = t;
        // A fresh PoseStack is used because every draw entry is already camera-relative.
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(),
                add ? FxTypes.glowIris(TEX) : FxTypes.soft(TEX), (pose, buf) -> {
                    for (float[] d : draws) billboard(pose, buf, d, right, up, add);
                });

        RenderType ft = add ? FxTypes.glowIris(TEX) : FxTypes.glowAdd(TEX);
        // emit both faces when the flame render type culls back faces
        boolean both = !FxTypes.noCull(ft);
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(), ft, (pose, buf) -> {
            for (Object[] f : flames) {
                Soul so = (Soul) f[0];
                so.flame.emit(pose, buf, (float[]) f[1], (Float) f[2],
                        (Vec3) f[4], (Float) f[3], tf, so.phase, both);
            }
        });

        // With the HUD hidden, labels are skipped unless dev recording is active.
        if (mc.gui.hud.isHidden() && !DevHooks.get().recording()) return;
        Font font = mc.font;
        for (Object[] l : labels) {
            float[] h = (float[]) l[0];
            float a = (float) l[3];
            if (a < 0.05f) continue;
            float d = (float) Math.sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]);
            // Text scale grows 0.0026 per block of shown distance with a floor of 0.012, and the
            // two are equal at about 4.6 blocks.
            float sc = Math.max(0.012f, 0.0026f * d);
            Component text = Component.literal((String) l[1]).append(
                    Component.literal("  " + l[2] + " m").withColor(0xD08888));
            PoseStack ps = new PoseStack();
            // The label is lifted 1.8 sizes above the head, plus up to 0.12 more at the NEAR
            // distance.
            ps.translate(h[0], h[1] + h[3] * 1.8f + 0.12f * d / NEAR, h[2]);
            ps.rotate(rot);
            // Flipping y is needed because font coordinates grow downward.
            ps.scale(sc, -sc, sc);
            int ai = Math.round(a * 255);
            // The fade goes into the top alpha byte, over a fixed pale tint.
            int color = (ai << 24) | 0x00FFE6E0;
            boolean dome = FxTypes.shadersOn() || RealmFx.DH_LOADED;
            int bg = dome ? 0 : Math.round(a * 80) << 24; // clean in the dome
            ctx.submitNodeCollector().submitText(ps, -font.width(text) / 2f, -9,
                    text.getVisualOrderText(), dome, Font.DisplayMode.NORMAL,
                    FULL, color, bg, 0);
        }
    }

    /**
     * Beyond NEAR the distance is compressed exponentially: at dist 322, shown = 22 + 5·(1 − e^-1)
     * ≈ 25.16, and the size is scaled by shown/dist but kept at least 0.011·25.16 ≈ 0.277.
     */
    private static float[] place(Vec3 p, Vec3 cam, float size) {
        Vec3 d = p.subtract(cam);
        double dist = d.length();
        if (dist <= NEAR || dist < 1e-4) return new float[]{(float) d.x, (float) d.y, (float) d.z, size};
        double shown = NEAR + PROJ_EXTRA * (1 - Math.exp(-(dist - NEAR) / 300));
        Vec3 q = d.scale(shown / dist);
        return new float[]{(float) q.x, (float) q.y, (float) q.z,
                (float) Math.max(size * shown / dist, MIN_ANGULAR * shown)};
    }

    private static void billboard(PoseStack.Pose pose, VertexConsumer buf, float[] d,
                                  Vector3f right, Vector3f up, boolean add) {
        // Opacity at or below 0.004 emits nothing.
        float h = d[3] / 2, a = d[4];
        if (a <= 0.004f) return;
        float rx = right.x * h, ry = right.y * h, rz = right.z * h;
        float ux = up.x * h, uy = up.y * h, uz = up.z * h;
        // For additive types opacity darkens the colour while alpha stays at 1; otherwise the
        // colour stays white and opacity goes into alpha.
        float c = add ? a : 1.0f, al = add ? 1.0f : a;
        vtx(pose, buf, d[0] - rx + ux, d[1] - ry + uy, d[2] - rz + uz, 0, 0, c, al);
        vtx(pose, buf, d[0] + rx + ux, d[1] + ry + uy, d[2] + rz + uz, 1, 0, c, al);
        vtx(pose, buf, d[0] + rx - ux, d[1] + ry - uy, d[2] + rz - uz, 1, 1, c, al);
        vtx(pose, buf, d[0] - rx - ux, d[1] - ry - uy, d[2] - rz - uz, 0, 1, c, al);
        // The same quad is emitted again in reverse winding, so it shows from both sides whether
        // or not the type culls back faces.
        vtx(pose, buf, d[0] - rx - ux, d[1] - ry - uy, d[2] - rz - uz, 0, 1, c, al);
        vtx(pose, buf, d[0] + rx - ux, d[1] + ry - uy, d[2] + rz - uz, 1, 1, c, al);
        vtx(pose, buf, d[0] + rx + ux, d[1] + ry + uy, d[2] + rz + uz, 1, 0, c, al);
        vtx(pose, buf, d[0] - rx + ux, d[1] - ry + uy, d[2] - rz + uz, 0, 0, c, al);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf,
                            float x, float y, float z, float u, float v, float c, float a) {
        // Every vertex gets full-bright light, no overlay and a fixed up normal.
        buf.addVertex(pose, x, y, z).setColor(c, c, c, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
