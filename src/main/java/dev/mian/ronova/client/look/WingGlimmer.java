/*
 * Draws twinkling spark quads over a wing. Glint points, each six floats of position and normal,
 * are read from a JSON resource on the first render and cached. Each call walks a fixed set of
 * slots, and hashes of the slot id and its current cycle choose that spark's period, phase, point,
 * size, spin and color, so a slot jumps to a new point every cycle. Each lit spark is emitted as
 * two quads, one per face. Mirroring flips x of the position and normal and offsets the slot ids,
 * so the two wings twinkle differently.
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

/**
 * Twinkling glint sparks on the wings, drawn at points (position and normal) loaded
 * once from a mesh resource.
 */
public final class WingGlimmer {
    public static final Identifier TEXTURE = Ronova.id("textures/entity/fx/wing_glint.png");
    private static final int SLOTS = 22;

    /**
     * Null until first use; a failed load stores an empty array, so loading is not retried and
     * render draws nothing.
     */
    private static float[][] pts;

    private WingGlimmer() {}

    private static float[][] points() {
        if (pts == null) pts = load("/assets/ronova/meshes/custom_wing_glints.json");
        return pts;
    }

    private static float[][] load(String path) {
        // A missing resource, malformed JSON or a row shorter than six values throws, is logged
        // below and yields no points.
        try (InputStream in = WingGlimmer.class.getResourceAsStream(path)) {
            JsonArray a = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonArray();
            float[][] out = new float[a.size()][6];
            for (int i = 0; i < a.size(); i++) {
                JsonArray p = a.get(i).getAsJsonArray();
                // Each row holds x, y, z, then the normal's x, y, z.
                for (int k = 0; k < 6; k++) out[i][k] = p.get(k).getAsFloat();
            }
            return out;
        } catch (Exception e) {
            Ronova.LOGGER.warn("{}: {}", path, e.toString());
            return new float[0][6];
        }
    }

    /** Hash of (slot, cycle): a re-drawn slot lands somewhere else. */
    private static float hash(int a, int b) {
        int h = a * 0x27d4eb2d ^ b * 0x165667b1;
        h = (h ^ (h >>> 15)) * 0x85ebca6b;
        h ^= h >>> 13;
        // Keeping the low 24 bits gives a value in [0, 1) in exact steps of 1/16777216.
        return (h & 0xffffff) / 16777216f;
    }

    public static void render(PoseStack.Pose pose, VertexConsumer buf, float timeSec, int seed, boolean mirror) {
        float[][] p = points();
        if (p.length == 0) return;
        float sx = mirror ? -1f : 1f; // mirrors the mesh's local x for the other wing
        for (int i = 0; i < SLOTS; i++) {
            // Slot 3 with seed 2, unmirrored: id = 3 + 262 = 265.
            int id = i + (mirror ? 0x1eef : 0) + seed * 131;
            // Period lies between 0.9 and 2.0 seconds.
            float period = 0.9f + 1.1f * hash(id, 1);
            float tt = timeSec / period + hash(id, 2); // per-slot phase
            int cycle = (int) Math.floor(tt);
            float k = tt - cycle;
            if (k > 0.5f) continue; // dark for the second half of each cycle
            // Over k from 0 to 0.5 this rises from 0 to 1 at k = 0.25 and falls back to 0.
            float env = (float) Math.sin(Math.PI * k / 0.5f); // smooth on, smooth off
            float[] q = p[(int) (hash(id, cycle * 7 + 3) * p.length) % p.length];
            float size = (0.025f + 0.04f * hash(id, cycle * 5 + 11)) * env;
            float ang = hash(id, cycle * 3 + 17) * 1.57f;
            // About a third of the sparks are crimson, the rest pale gold.
            boolean crimson = hash(id, cycle + 23) < 0.35f;
            int r = 255, g = crimson ? 90 : 225, b = crimson ? 90 : 220;
            // At env 0.5 this gives 255 × 0.65 = 165.
            int al = (int) (255f * Math.min(1f, env * 1.3f)); // alpha follows the envelope

            float nx = q[3] * sx, ny = q[4], nz = q[5];
            // Tangent basis perpendicular to the point's normal.
            float ax, ay, az;
            // Crossing the normal with the y axis, or with the x axis when the normal is near
            // vertical, avoids a degenerate cross product; the epsilon below guards the division.
            if (Math.abs(ny) < 0.9f) { ax = -nz; ay = 0; az = nx; } else { ax = 0; ay = nz; az = -ny; }
            float l = (float) Math.sqrt(ax * ax + ay * ay + az * az) + 1e-6f;
            ax /= l; ay /= l; az /= l;
            // The cross product of normal and first axis completes the basis.
            float bx = ny * az - nz * ay, by = nz * ax - nx * az, bz = nx * ay - ny * ax;
            float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
            // Both axes are turned by up to about 90 degrees and scaled to the spark size.
            float ux = (ax * c + bx * s) * size, uy = (ay * c + by * s) * size, uz = (az * c + bz * s) * size;
            float vx = (bx * c - ax * s) * size, vy = (by * c - ay * s) * size, vz = (bz * c - az * s) * size;

            // Draw both faces, nudged apart along the normal, so the spark shows from either side.
            for (int face = -1; face <= 1; face += 2) {
                float ox = q[0] * sx + nx * 0.012f * face;
                float oy = q[1] + ny * 0.012f * face;
                float oz = q[2] + nz * 0.012f * face;
                float[][] corner = {
                        {-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}
                };
                // The back face reverses the winding so its front side points along the flipped
                // normal.
                int[] order = face > 0 ? new int[]{0, 1, 2, 3} : new int[]{3, 2, 1, 0};
                for (int o : order) {
                    float[] cc = corner[o];
                    // Light 0xF000F0 is full block and sky light, so sparks ignore scene lighting.
                    buf.addVertex(pose, ox + ux * cc[0] + vx * cc[1],
                                    oy + uy * cc[0] + vy * cc[1], oz + uz * cc[0] + vz * cc[1])
                            .setColor(r, g, b, al).setUv(cc[2], cc[3])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                            .setNormal(pose, nx * face, ny * face, nz * face);
                }
            }
        }
    }
}
