/*
 * Draws an animated, textured aura quad at a moving tip and leaves a fading trail of copies behind
 * it. Callers report tip positions per key through track, which lays new echoes along the path
 * since that key's last sample. render, registered as a level render hook, drops expired echoes
 * and submits the rest as quads that stretch, grow, rise and fade. Both aura and render need load
 * to have read the mesh rectangle, atlas frames and frame rate from a JSON resource. ECHOES and
 * LAST are shared static state that clear empties.
 */
package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FeatherAuraFx {
    static final Identifier TEX = Ronova.id("textures/entity/fx/eye_spear_aura.png");
    /**
     * Distance between neighbouring echoes, and also the smallest move that counts as a new
     * sample.
     */
    private static final float SPACING = 0.14f;
    private static final float LIFE = 0.34f;
    /**
     * Divided by tip speed to give echo life, so faster motion gives shorter-lived echoes.
     */
    private static final float TRAIL_LEN = 2.8f;
    private static final int FULL = 0xF000F0;
    private static final Random RND = new Random();

    /**
     * Quad extents {x0, y0, x1, y1}: x runs along dir and y along the side axis, and both are
     * multiplied by scale.
     */
    private static float[] rect;
    /**
     * Per-frame normalized UV bounds {u0, v0, u1, v1}, inset half a texel on each side.
     */
    private static float[][] frames;
    private static float fps = 16f;
    /**
     * Set on the first load call so a failed read is not retried.
     */
    private static boolean tried;

    /**
     * Fixed snapshot of one trail point: born is a nanoTime stamp, life is in seconds, and phase
     * offsets its animation frame.
     */
    private record Echo(Vec3 tip, Vec3 dir, Vec3 n, float scale, long born, float life, int phase) {}

    private static final List<Echo> ECHOES = new ArrayList<>();
    /**
     * Keys compare by identity, so distinct objects are tracked separately even if equal; the
     * value is {last tip, its nanoTime}.
     */
    private static final Map<Object, Object[]> LAST = new IdentityHashMap<>();

    private FeatherAuraFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(FeatherAuraFx::render);
    }

    public static void clear() {
        ECHOES.clear();
        LAST.clear();
    }

    /**
     * rect is assigned last, so any failure leaves it null and every later call returns false.
     */
    private static boolean load() {
        if (tried) return rect != null;
        tried = true;
        try (InputStream in = FeatherAuraFx.class.getResourceAsStream("/assets/ronova/meshes/eye_spear_aura.json")) {
            if (in == null) return false;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray r = o.getAsJsonArray("rect");
            JsonArray fr = o.getAsJsonArray("frames");
            JsonArray at = o.getAsJsonArray("atlas");
            float aw = at.get(0).getAsFloat();
            float ah = at.get(1).getAsFloat();
            float[][] f = new float[fr.size()][];
            for (int i = 0; i < f.length; i++) {
                JsonArray c = fr.get(i).getAsJsonArray();
                // Example: cell 0,0,64,64 in a 256x256 atlas gives u0 = 0.5/256 and u1 = 63.5/256,
                // which keeps sampling off neighbouring cells.
                f[i] = new float[]{
                        (c.get(0).getAsFloat() + 0.5f) / aw,
                        (c.get(1).getAsFloat() + 0.5f) / ah,
                        (c.get(2).getAsFloat() - 0.5f) / aw,
                        (c.get(3).getAsFloat() - 0.5f) / ah};
            }
            fps = o.get("fps").getAsFloat();
            frames = f;
            rect = new float[]{
                    r.get(0).getAsFloat(), r.get(1).getAsFloat(),
                    r.get(2).getAsFloat(), r.get(3).getAsFloat()};
        } catch (Exception e) {
            Ronova.LOGGER.error("eye_spear_aura.json", e);
        }
        return rect != null;
    }

    /**
     * With shaders on, the transIris type is preferred and softNoSort is used when it returns
     * null.
     */
    static RenderType type() {
        if (FxTypes.shadersOn()) {
            RenderType t = FxTypes.transIris(TEX);
            if (t != null) return t;
            return FxTypes.softNoSort(TEX);
        }
        return FxTypes.layered(TEX);
    }

    /**
     * The first call for a key only records an anchor and spawns nothing.
     */
    static void track(Object key, Vec3 tip, Vec3 dir, Vec3 n, float scale, long now) {
        Object[] last = LAST.get(key);
        if (last == null) {
            LAST.put(key, new Object[]{tip, now});
            return;
        }
        Vec3 at = (Vec3) last[0];
        long atNs = (long) last[1];
        double dist = at.distanceTo(tip);
        // The anchor is left in place, so small moves add up until they reach SPACING.
        if (dist < SPACING) return;
        LAST.put(key, new Object[]{tip, now});
        // A jump over 6 blocks moves the anchor but bridges no echoes across the gap.
        if (dist > 6.0) return;
        float dt = Math.max(0.001f, (now - atNs) / 1.0e9f);
        // Example: 0.5 blocks in 0.05 s is a speed of 10, so life = 2.8/10 = 0.28 s, inside the
        // 0.08 to 0.34 range.
        float life = Mth.clamp(TRAIL_LEN / Math.max(0.1f, (float) dist / dt), 0.08f, LIFE);
        // For dist 0.5 this gives 3 echoes at fractions 0.28, 0.56 and 0.84, with birth times
        // interpolated so older points fade first.
        int n0 = (int) (dist / SPACING);
        for (int i = 1; i <= n0; i++) {
            double k = i * SPACING / dist;
            ECHOES.add(new Echo(at.lerp(tip, k), dir, n, scale,
                    atNs + (long) ((now - atNs) * k), life, RND.nextInt(64)));
        }
    }

    /**
     * Without an anchor, the next track call restarts the trail instead of bridging from a stale
     * point.
     */
    static void forget(Object key) {
        LAST.remove(key);
    }

    /** Парящая аура у наконечника: кадр кольца выбирается по времени. */
    static void aura(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 tip,
                     Vec3 dir, Vec3 n, float scale, float alpha, float time, int seed) {
        if (!load()) return;
        // floorMod keeps the index in range; seed desynchronizes separate auras.
        float[] uv = frames[Math.floorMod((int) (time * fps) + seed, frames.length)];
        quad(pose, buf, cam, tip, dir, n, scale, 1f, 1f, 0f, alpha, uv, !FxTypes.noCull(type()));
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 tip,
                             Vec3 dir, Vec3 n, float scale, float stretch, float grow,
                             float lift, float a, float[] uv, boolean both) {
        // A null normal makes a billboard that uses the part of the to-camera vector perpendicular
        // to dir.
        if (n == null) {
            Vec3 toCam = cam.subtract(tip);
            n = toCam.subtract(dir.scale(toCam.dot(dir)));
            // When the camera lies on the dir line, any perpendicular is chosen: world up, or the
            // x axis when dir is nearly vertical.
            if (n.lengthSqr() < 1.0e-8) {
                n = java.lang.Math.abs(dir.y) < 0.9 ? dir.cross(new Vec3(0, 1, 0)) : dir.cross(new Vec3(1, 0, 0));
            }
            n = n.normalize();
        }
        Vec3 up = n.cross(dir).normalize();
        // Only x0 is stretched, so the x1 edge stays at a fixed offset from the tip.
        float x0 = rect[0] * stretch, x1 = rect[2];
        float y0 = rect[1] * grow, y1 = rect[3] * grow;
        Vec3 o = tip.add(0, lift, 0);
        Vec3[] pt = {
                o.add(dir.scale(x0 * scale)).add(up.scale(y1 * scale)),
                o.add(dir.scale(x1 * scale)).add(up.scale(y1 * scale)),
                o.add(dir.scale(x1 * scale)).add(up.scale(y0 * scale)),
                o.add(dir.scale(x0 * scale)).add(up.scale(y0 * scale))
        };
        float[][] t = {{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};
        // The second pass reverses the winding so the quad also shows from behind when the type
        // culls.
        for (int w = 0; w < (both ? 2 : 1); w++) {
            for (int i = 0; i < 4; i++) {
                int k = w == 0 ? i : 3 - i;
                // Positions are camera-relative because geometry is submitted with a fresh
                // identity PoseStack.
                buf.addVertex(pose, (float) (pt[k].x - cam.x), (float) (pt[k].y - cam.y),
                                (float) (pt[k].z - cam.z))
                        .setColor(1f, 1f, 1f, Math.min(1f, a))
                        .setUv(t[k][0], t[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(FULL)
                        .setNormal(pose, 0f, 1f, 0f);
            }
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        if (ECHOES.isEmpty()) return;
        long now = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        // While paused, expired echoes are kept rather than pruned.
        if (!mc.isPaused()) {
            ECHOES.removeIf(e -> (now - e.born()) / 1.0e9f > e.life());
        }
        if (ECHOES.isEmpty() || !load()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        // A snapshot is taken because the geometry callback may run after ECHOES changes.
        List<Echo> echoes = List.copyOf(ECHOES);
        RenderType type = type();
        boolean both = !FxTypes.noCull(type);
        ctx.submitNodeCollector().order(2).submitCustomGeometry(
                new PoseStack(), type,
                (pose, buf) -> {
                    for (Echo e : echoes) {
                        float age = (now - e.born()) / 1.0e9f;
                        float f = Mth.clamp(age / e.life(), 0f, 1f);
                        // Example: f=0 gives 0.28, f=0.03 gives about 0.66 after the fade-in ramp
                        // reaches 1, f=0.5 gives 0.175, and f=1 gives 0.
                        float a = (1f - f) * (1f - f) * 0.7f
                                * Mth.clamp(f / 0.05f + 0.4f, 0f, 1f);
                        float[] uv = frames[Math.floorMod((int) (age * fps * 1.5f) + e.phase(),
                                frames.length)];
                        // Over its life an echo stretches to 1.9x length and 1.5x height and rises
                        // 0.3.
                        quad(pose, buf, cam, e.tip(), e.dir(), e.n(), e.scale(),
                                1f + 0.9f * f, 1f + 0.5f * f, 0.3f * f, a, uv, both);
                    }
                });
    }
}
