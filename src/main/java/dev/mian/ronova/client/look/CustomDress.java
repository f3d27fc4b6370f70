/*
 * Runs and draws a per-entity cloth simulation for the dress mesh, plus static clasps. On first
 * use, simulate loads the bone rig from JSON and seeds a DressSim from the mesh vertices in pixel
 * units. On each frame it steps that sim with the body frame, a body-yaw matrix, the world
 * position and ground heights. It returns positions and normals, which draw turns back into block
 * units for the vertex buffer.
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

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class CustomDress {
    private CustomDress() {}

    public static final Identifier TEXTURE = Ronova.id("textures/entity/custom_dress.png");
    public static final Identifier CLASP_TEXTURE = Ronova.id("textures/entity/custom_clasp.png");

    /**
     * Block units per model pixel: positions are divided by this for the sim and multiplied back
     * when drawn.
     */
    private static final float PX = 1/16f;

    public static void render(float[][] sim, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
        draw(sim, pose, buf, light, overlay, color);
    }

    /**
     * Pairs a simulation with the time it was last used, so idle ones can be evicted.
     */
    private static final class Sim {
        final DressSim sim;
        double lastSeen;
        Sim(DressSim s) { sim = s; }
    }
    private static final Map<Integer, Sim> SIMS = new HashMap<>();

    public static void clear() { SIMS.clear(); }

    /**
     * Rig data parsed once from JSON and shared by every Sim: per-vertex bone weights, bone head
     * positions and parent indices.
     */
    private static float[][] weights;
    private static float[][] heads;
    private static int[] parents;

    /**
     * Reads dress.w as one weight row per entry and bones[i].parent and bones[i].head as three
     * floats; an IO failure surfaces as UncheckedIOException.
     */
    private static void loadRig() {
        try (InputStream in = CustomDress.class.getResourceAsStream(
                "/assets/ronova/meshes/custom_dress.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray w = root.getAsJsonObject("dress").getAsJsonArray("w");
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
     * Returns {positions, normals} in pixel units, three floats per vertex, or null when the mesh
     * has no dress group.
     */
    public static float[][] simulate(AvatarRenderState s, SkirtPhysics.Pose phys, BodyFrame f, WingPhysics.Pose drift) {
        var g = WingMesh.customDress().group("dress");
        if (g == null) return null;
        // Seconds of entity age at 20 ticks per second.
        double t = s.ageInTicks / 20.0;

        Sim st = SIMS.get(LookKey.of(s.id));
        if (st == null) {
            if (weights == null) loadRig();
            float[] v = g.v();
            // Mesh vertices use a stride of 8 floats: position 0–2, UV 3–4, normal 5–7.
            int n = v.length / 8;
            float[] pos = new float[n * 3];
            float[] nor = new float[n * 3];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 3; k++) {
                    pos[i * 3 + k] = v[i * 8 + k] / PX;
                    nor[i * 3 + k] = v[i * 8 + 5 + k];
                }
            }
            st = new Sim(new DressSim(pos, weights, heads, parents));
            st.sim.setNormals(nor);
            SIMS.put(LookKey.of(s.id), st);
        }
        double now = System.nanoTime() / 1e9;
        st.lastSeen = now;
        // Eviction runs only with more than 8 sims and drops those unseen for over 10 s; the
        // current one was just stamped, so it stays.
        if (SIMS.size() > 8) SIMS.values().removeIf(o -> Math.abs(now - o.lastSeen) > 10);

        float[] hr = rows(f.a());
        Vector3f ht = f.c();

        // Flips x and y and turns by the body yaw; for example, bodyRot 180 gives a zero-angle
        // rotation, so only the flip remains.
        Matrix3f m3 = new Matrix3f().scaling(-1f, -1f, 1f)
                .mul(new Matrix3f().rotationY((float) Math.toRadians(-(180.0 - s.bodyRot))));
        float[] out = new float[(g.v().length / 8) * 3];
        SkirtPhysics.Ground gd = phys.ground();

        st.sim.step(hr, new float[] {ht.x, ht.y, ht.z}, rows(m3), s.x, s.y, s.z, t, gd::rawPx, out);

        // Normals are cloned so the returned array does not change when the sim steps again.
        return new float[][] {out, st.sim.normals().clone()};
    }

    /**
     * Flattens row by row: JOML's mCR is column C, row R, so m00, m10, m20 is the first row.
     */
    private static float[] rows(Matrix3f m) {
        return new float[] {m.m00, m.m10, m.m20, m.m01, m.m11, m.m21, m.m02, m.m12, m.m22};
    }

    /**
     * Clasps are not simulated; their stored positions and normals go straight to the buffer.
     */
    public static void drawClasps(PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
        var g = WingMesh.customDress().group("clasp");
        if (g == null) return;
        float[] v = g.v();
        for (int idx : g.q()) {
            int o = idx * 8;
            buf.addVertex(pose, v[o], v[o + 1], v[o + 2]).setColor(color)
                    .setUv(v[o + 3], v[o + 4]).setOverlay(overlay).setLight(light)
                    .setNormal(pose, v[o + 5], v[o + 6], v[o + 7]);
        }
    }

    /**
     * Takes positions and normals from sim, but UVs from the mesh, indexed by the same vertex
     * order.
     */
    public static void draw(float[][] sim, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
        var g = WingMesh.customDress().group("dress");
        if (g == null || sim == null) return;
        float[] v = g.v();
        int[] q = g.q();
        float[] p = sim[0], nr = sim[1];
        for (int i = 0; i < q.length; i++) {
            int idx = q[i];
            int o = idx * 8;
            buf.addVertex(pose, p[idx * 3] * PX, p[idx * 3 + 1] * PX, p[idx * 3 + 2] * PX).setColor(color)
                    .setUv(v[o + 3], v[o + 4]).setOverlay(overlay).setLight(light)
                    .setNormal(pose, nr[idx * 3], nr[idx * 3 + 1], nr[idx * 3 + 2]);
        }
    }
}
