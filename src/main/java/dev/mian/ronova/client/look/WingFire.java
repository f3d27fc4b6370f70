/*
 * Draws animated flame tongues and embers along point chains read once from a JSON resource.
 * chains() lazily parses the resource into arrays of points that carry an arc length; any failure
 * is logged and yields an empty set, so render then draws nothing. For every chain, render derives
 * a stable id per tongue and ember from seed, chain and side, and hash turns that id and a cycle
 * counter into pseudo-random position, size, lean and colour that stay fixed for one cycle. at
 * interpolates positions by arc length, tongue and ember build camera-facing quads, and emit
 * writes each quad in both windings.
 */
package dev.mian.ronova.client.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Flame tongues and embers along the wing quill chains, drawn as camera-facing
 * quads from beam_atlas.png (1024×1536). Chains are loaded from wing_fire.json
 * in wing space and mirrored for the left wing.
 */
public final class WingFire {
    public static final Identifier TEXTURE = Ronova.id("textures/entity/fx/beam_atlas.png");
    private static final float AW = 1024f, AH = 1536f;
    private static final int TONGUES = 16, EMBERS = 12;
    /** Whether the wing fire is rendered; currently off. */
    public static final boolean ENABLED = false;

    private WingFire() {
    }

    private static float[][][] chains;   // [chain][point][7 values, index 6 = arc length]

    /**
     * A missing resource makes the reader constructor throw, which the catch turns into an empty
     * chain set.
     */
    private static float[][][] chains() {
        if (chains == null) {
            try (InputStream in = WingFire.class.getResourceAsStream("/assets/ronova/meshes/wing_fire.json")) {
                JsonArray a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
                chains = new float[a.size()][][];
                for (int c = 0; c < a.size(); c++) {
                    JsonArray ch = a.get(c).getAsJsonArray();
                    chains[c] = new float[ch.size()][7];
                    for (int i = 0; i < ch.size(); i++) {
                        JsonArray p = ch.get(i).getAsJsonArray();
                        for (int k = 0; k < 7; k++) chains[c][i][k] = p.get(k).getAsFloat();
                    }
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("wing_fire.json: {}", e.toString());
                chains = new float[0][][];
            }
        }
        return chains;
    }

    /**
     * Deterministically mixes two ints into a float in [0, 1) from its low 24 bits, so equal
     * inputs always give the same value.
     */
    private static float hash(int a, int b) {
        int h = a * 668265261 ^ b * 374761393;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return (h & 0xffffff) / (float) 0x1000000;
    }

    /**
     * Binary search needs non-decreasing arc lengths at index 6; a one-point chain has zero span,
     * so k = 0 returns that point.
     */
    private static float[] at(float[][] ch, float s) {   // chain point at arc length s → [x,y,z]
        int lo = 0, hi = ch.length - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (ch[mid][6] < s) lo = mid;
            else hi = mid;
        }
        float d = ch[hi][6] - ch[lo][6];
        float k = d > 1e-6f ? (s - ch[lo][6]) / d : 0f;
        return new float[]{
                ch[lo][0] + (ch[hi][0] - ch[lo][0]) * k,
                ch[lo][1] + (ch[hi][1] - ch[lo][1]) * k,
                ch[lo][2] + (ch[hi][2] - ch[lo][2]) * k};
    }

    /**
     * intensity 0..1 scales flame size and alpha; timeSec drives the animation;
     * mirror — left wing (x mirror).
     */
    public static void render(PoseStack.Pose pose, VertexConsumer buf,
                              float intensity, float timeSec, int seed, boolean mirror) {
        if (intensity <= 0.01f) return;
        // Mapping the origin through the inverted pose gives the camera position in the pose's
        // local space.
        Vector3f cam = new Matrix4f(pose.pose()).invert().transformPosition(new Vector3f());
        float sx = mirror ? -1f : 1f;
        float[][][] cs = chains();
        for (int c = 0; c < cs.length; c++) {
            float[][] ch = cs[c];
            float len = ch[ch.length - 1][6];
            // Seed, chain and side feed the id, so mirrored wings and separate chains flicker
            // independently.
            int base = seed * 977 + c * 131 + (mirror ? 7919 : 0);
            for (int i = 0; i < TONGUES; i++) {
                int id = base + i;
                float period = 0.5f + 0.6f * hash(id, 1);
                // Each tongue has a period of 0.5 to 1.1 s with a random phase; cycle ticks once
                // per period and re-rolls placement, while k runs 0 to 1 within it.
                float tt = timeSec / period + hash(id, 2);
                int cycle = (int) Math.floor(tt);
                float k = tt - cycle;
                // The envelope rises from 0 to 1 at mid-cycle and falls back, so each tongue grows
                // and fades in place.
                float env = (float) Math.pow(Math.sin(Math.PI * k), 0.7);
                float s = (0.04f + 0.92f * hash(id, cycle * 3 + 5)) * len;
                // flames shrink toward the chain ends
                float edgeK = Math.min(1f, Math.min(s, len - s) / (len * 0.12f));
                float h = (0.22f + 0.50f * hash(id, cycle * 5 + 7)) * (0.55f + 0.45f * intensity)
                        * (0.45f + 0.55f * env) * (0.5f + 0.5f * edgeK);
                float w = h * (0.42f + 0.30f * hash(id, cycle * 7 + 9));
                float lean = (hash(id, cycle * 11 + 13) - 0.5f) * 0.7f
                        + 0.12f * (float) Math.sin(timeSec * 3f + i);
                float tone = (float) Math.pow(hash(id, cycle * 13 + 17), 0.8);
                // Low tones give deep red (70, 18, 18); squaring the tone for green and blue keeps
                // mid tones orange before reaching white at 1.
                int r = (int) (70 + 185 * tone), g = (int) (18 + 237 * tone * tone),
                        b = (int) (18 + 237 * tone * tone);
                int alpha = (int) (255 * Math.min(1f, env * 1.3f) * intensity);
                float[] p = at(ch, s);
                float px = p[0] * sx, py = p[1] + 0.03f, pz = p[2];
                // flipbook: 8 frames, 4 columns × 2 rows
                int frame = Math.floorMod((int) (timeSec * 12f + hash(id, 3) * 8f), 8);
                tongue(pose, buf, cam, px, py, pz, w, h, lean, frame, r, g, b, alpha);
            }
            for (int i = 0; i < EMBERS; i++) {
                // The +500 offset keeps ember ids apart from tongue ids.
                int id = base + 500 + i;
                float period = 0.8f + 0.7f * hash(id, 1);
                float tt = timeSec / period + hash(id, 2);
                int cycle = (int) Math.floor(tt);
                float k = tt - cycle;
                float s = (0.05f + 0.9f * hash(id, cycle * 3 + 5)) * len;
                float[] p = at(ch, s);
                // Subtracting rise from y moves the ember the same way as a tongue tip, by up to
                // 0.5 to 1 unit over a cycle.
                float rise = k * (0.5f + 0.5f * hash(id, cycle + 9));
                float drift = (hash(id, cycle * 7 + 11) - 0.5f) * 0.3f * k;
                float size = (0.018f + 0.02f * hash(id, cycle + 13)) * (1f - 0.5f * k);   // shrink as they rise
                // sin(πk) fades each ember in and out within its cycle.
                int alpha = (int) (255 * Math.sin(Math.PI * k) * intensity);
                boolean pink = hash(id, cycle + 17) < 0.4f;   // pink cinders among warm ones
                ember(pose, buf, cam, p[0] * sx + drift, p[1] - rise, p[2], size,
                        pink ? 255 : 255, pink ? 150 : 45, pink ? 140 : 40, alpha);
            }
        }
    }

    /** Tongue quad: base at (x,y,z), tip h above, leaning sideways. */
    private static void tongue(PoseStack.Pose pose, VertexConsumer buf, Vector3f cam,
                               float x, float y, float z, float w, float h, float lean,
                               int frame, int r, int g, int b, int a) {
        float dx = cam.x - x, dz = cam.z - z;   // face camera around vertical
        float l = (float) Math.sqrt(dx * dx + dz * dz) + 1e-6f;
        // Offsets are perpendicular to the horizontal camera direction, so the quad turns about
        // the vertical axis to face the viewer.
        float ox = -dz / l * w * 0.5f, oz = dx / l * w * 0.5f;
        float tx = -dz / l * h * lean, tz = dx / l * h * lean;   // lean sideways relative to the camera
        // atlas cell for the frame, inset by 2px against bleeding
        float u0 = (512 + (frame % 4) * 128 + 2) / AW, u1 = (512 + (frame % 4 + 1) * 128 - 2) / AW;
        float v0 = (256 + (frame / 4) * 192 + 2) / AH, v1 = (256 + (frame / 4 + 1) * 192 - 2) / AH;
        float[][] q = {
                {x - ox, y, z - oz, u0, v1},
                {x + ox, y, z + oz, u1, v1},
                {x + ox + tx, y - h, z + oz + tz, u1, v0},
                {x - ox + tx, y - h, z - oz + tz, u0, v0}};
        emit(pose, buf, q, r, g, b, a);
    }

    private static void ember(PoseStack.Pose pose, VertexConsumer buf, Vector3f cam,
                              float x, float y, float z, float size, int r, int g, int b, int a) {
        float dx = cam.x - x, dz = cam.z - z;
        float l = (float) Math.sqrt(dx * dx + dz * dz) + 1e-6f;
        float ox = -dz / l * size, oz = dx / l * size;
        // Every ember uses the same fixed atlas cell, drawn as a square of half-size size.
        float u0 = 514 / AW, u1 = 766 / AW, v0 = 2 / AH, v1 = 254 / AH;
        float[][] q = {
                {x - ox, y + size, z - oz, u0, v1}, {x + ox, y + size, z + oz, u1, v1},
                {x + ox, y - size, z + oz, u1, v0}, {x - ox, y - size, z - oz, u0, v0}};
        emit(pose, buf, q, r, g, b, a);
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, float[][] q, int r, int g, int b, int a) {
        // Nearly transparent quads are skipped; each remaining quad emits 8 vertices.
        if (a <= 2) return;
        int[][] orders = {{0, 1, 2, 3}, {3, 2, 1, 0}};   // both windings, visible from either side
        for (int[] order : orders) {
            for (int o : order) {
                buf.addVertex(pose, q[o][0], q[o][1], q[o][2])
                        .setColor(r, g, b, a)
                        .setUv(q[o][3], q[o][4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(15728880)   // full bright
                        .setNormal(pose, 0f, 1f, 0f);
            }
        }
    }
}
