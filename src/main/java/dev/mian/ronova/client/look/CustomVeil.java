/*
 * Simulates and draws veil cloth per entity, plus a static clip, the same way as the dress. Here
 * the sim uses the veil configuration and also receives a root frame: the head's rotation and
 * offset relative to the body. The result is stepped with the body frame and body yaw. simulate
 * returns pixel-unit positions and normals, and drawVeil scales them back to block units.
 */
package dev.mian.ronova.client.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class CustomVeil {
    private CustomVeil() {}

    public static final Identifier TEXTURE = Ronova.id("textures/entity/custom_veil.png");
    public static final Identifier CLIP_TEXTURE = Ronova.id("textures/entity/custom_veil_clip.png");

    /**
     * Block units per pixel; sim positions are in pixels.
     */
    private static final float PX = 1/16f;

    /**
     * A veil simulation stamped with the last time it was stepped.
     */
    private static final class Sim {
        final DressSim sim;
        double lastSeen;
        Sim(DressSim s) {
            sim = s;
        }
    }
    /**
     * Live simulations, one per LookKey value.
     */
    private static final Map<Integer, Sim> SIMS = new HashMap<>();

    public static void clear() {
        SIMS.clear();
    }

    /**
     * Loaded lazily on the first sim creation and reused for every later entity.
     */
    private static float[][] weights;
    private static float[][] heads;
    private static int[] parents;

    /**
     * Parses veil.w as per-vertex weight rows and bones as parent index and head xyz; a read
     * failure becomes UncheckedIOException.
     */
    private static void loadRig() {
        try (InputStream in = CustomVeil.class.getResourceAsStream(
                "/assets/ronova/meshes/custom_veil.json")) {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray w = root.getAsJsonObject("veil").getAsJsonArray("w");
            weights = new float[w.size()][];
            for (int i = 0; i < w.size(); i++) {
                JsonArray a = w.get(i).getAsJsonArray();
                weights[i] = new float[a.size()];
                for (int k = 0; k < a.size(); k++) weights[i][k] = a.get(k).getAsFloat();
            }
            JsonArray b = root.getAsJsonArray("bones");
            heads = new float[b.size()][3];
            parents = new int[b.size()];
            for (int i = 0; i < b.size(); i++) {
                JsonObject o = b.get(i).getAsJsonObject();
                parents[i] = o.get("parent").getAsInt();
                JsonArray h = o.getAsJsonArray("head");
                for (int k = 0; k < 3; k++) heads[i][k] = h.get(k).getAsFloat();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns {positions, normals} per vertex, or null when the mesh has no veil group.
     */
    public static float[][] simulate(
            AvatarRenderState s, SkirtPhysics.Pose phys, BodyFrame f,
            ModelPart body, ModelPart head) {
        var g = WingMesh.customVeil().group("veil");
        if (g == null) return null;
        double t = s.ageInTicks / 20.0;

        Sim st = SIMS.get(LookKey.of(s.id));
        if (st == null) {
            if (weights == null) loadRig();
            float[] v = g.v();
            // Eight floats per vertex; only position and normal seed the sim.
            int n = v.length / 8;
            float[] pos = new float[n * 3];
            float[] nor = new float[n * 3];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 3; k++) {
                    pos[i * 3 + k] = v[i * 8 + k] / PX;
                    nor[i * 3 + k] = v[i * 8 + 5 + k];
                }
            }
            // Unlike the dress, the veil sim is built with DressSim.Config.veil().
            st = new Sim(new DressSim(pos, weights, heads, parents, DressSim.Config.veil()));
            st.sim.setNormals(nor);
            SIMS.put(LookKey.of(s.id), st);
        }
        double now = System.nanoTime() / 1e9;
        st.lastSeen = now;
        // Over 8 sims, any unstepped for more than 10 seconds are removed.
        if (SIMS.size() > 8) SIMS.values().removeIf(o -> Math.abs(now - o.lastSeen) > 10);

        // rel = Rbodyᵀ·Rhead is the head's rotation seen from the body, which is identity when
        // both share angles.
        Matrix3f rb = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot);
        Matrix3f rbt = new Matrix3f(rb).transpose();
        Matrix3f rel = new Matrix3f(rbt).mul(
                new Matrix3f().rotationZYX(head.zRot, head.yRot, head.xRot));
        // The head pivot relative to the body pivot is rotated into body space by the transpose.
        // For example, with no body rotation, a head at y=0 over a body at y=0 gives a zero
        // offset.
        Vector3f off = new Vector3f(head.x - body.x, head.y - body.y, head.z - body.z);
        rbt.transform(off);
        // The root frame is set before step, so this frame's head pose drives the step.
        st.sim.setRootFrame(rows(rel), new float[] {off.x, off.y, off.z});

        // Flip of x and y composed with a body-yaw rotation of −(180 − bodyRot) degrees.
        Matrix3f m3 = new Matrix3f().scaling(-1f, -1f, 1f)
                .mul(new Matrix3f().rotationY((float) Math.toRadians(-(180.0 - s.bodyRot))));
        float[] out = new float[(g.v().length / 8) * 3];
        SkirtPhysics.Ground gd = phys.ground();
        Vector3f c = f.c();
        st.sim.step(rows(f.a()), new float[] {c.x, c.y, c.z}, rows(m3),
                s.x, s.y, s.z, t, gd::rawPx, out);
        // The clone keeps the returned normals fixed while the sim keeps its own array.
        return new float[][] {out, st.sim.normals().clone()};
    }

    /**
     * Row-major flattening of JOML's column-indexed fields.
     */
    private static float[] rows(Matrix3f m) {
        return new float[] {m.m00, m.m10, m.m20, m.m01, m.m11, m.m21, m.m02, m.m12, m.m22};
    }

    /**
     * Scales simulated pixel positions by PX and keeps the mesh UVs.
     */
    public static void drawVeil(float[][] sim, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
        var g = WingMesh.customVeil().group("veil");
        if (g == null || sim == null) return;
        float[] v = g.v();
        float[] p = sim[0], nr = sim[1];
        for (int idx : g.q()) {
            int o = idx * 8;
            buf.addVertex(pose, p[idx * 3] * PX, p[idx * 3 + 1] * PX, p[idx * 3 + 2] * PX).setColor(color)
                    .setUv(v[o + 3], v[o + 4]).setOverlay(overlay).setLight(light)
                    .setNormal(pose, nr[idx * 3], nr[idx * 3 + 1], nr[idx * 3 + 2]);
        }
    }

    /**
     * Draws the clip group unsimulated, straight from the mesh data.
     */
    public static void drawClip(PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
        var g = WingMesh.customVeil().group("clip");
        if (g == null) return;
        float[] v = g.v();
        for (int idx : g.q()) {
            int o = idx * 8;
            buf.addVertex(pose, v[o], v[o + 1], v[o + 2]).setColor(color)
                    .setUv(v[o + 3], v[o + 4]).setOverlay(overlay).setLight(light)
                    .setNormal(pose, v[o + 5], v[o + 6], v[o + 7]);
        }
    }
}
