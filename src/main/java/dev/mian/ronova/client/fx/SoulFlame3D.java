package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural volumetric 3D flame. A Verlet rope rising from a root point with a strong
 * vertical acceleration and a small lateral slosh; emitted as two nested shell spheres at
 * the head plus two nested camera-side tubes along the rope.
 */
final class SoulFlame3D {
    static final float R = 0.3f;
    private static final int N = 8;         // flame keypoints above the root
    private static final float SEG = 0.126f;// rest distance between keypoints
    private static final int LAT = 9;
    private static final int LON = 14;
    private static final int SIDES = 8;
    /**
     * Packs block and sky light at 15 each (240 in each half).
     */
    private static final int FULL = 0x00F000F0; // fullbright light coords
    /** UV sampled for every vertex. */
    private static final float TU = 0.5f, TV = 0.5f;

    private final Vec3[] p = new Vec3[N];
    private final Vec3[] pp = new Vec3[N];
    private boolean init;

    /** Advance the rope toward the root above {@code center}; resets it when uninitialised or too far away. */
    void step(Vec3 center, float dt, float t, float ph) {
        Vec3 root = center.add(0, 0.165F, 0);
        // The threshold is 0.126 * 8 * 0.75 = 0.756. After a larger jump, for example a teleport,
        // the rope snaps back to a straight column instead of stretching across the gap.
        if (!init || p[1].distanceTo(root) > SEG * N * 0.75F) {
            for (int i = 0; i < N; i++) { p[i] = root.add(0, i * SEG, 0); pp[i] = p[i]; }
            init = true;
        }
        // Up to 4 substeps of at most 1/60 s; damping scaled per 60 fps.
        int sub = Math.max(1, Math.min(4, (int) Math.ceil(dt / (1f / 60f))));
        float h = dt / sub;
        // Keeps 0.86 of velocity per 1/60 s whatever the substep size. With h = 1/120 the factor
        // is sqrt(0.86) ≈ 0.927.
        double damp = Math.pow(0.86, h * 60f);

        for (int s = 0; s < sub; s++) {
            // The root is re-pinned every substep so the constraints always hang the rope from a
            // fixed base.
            p[0] = root; pp[0] = root;
            for (int i = 1; i < N; i++) {               // strong vertical push, small lateral slosh
                // k runs from 0 at the root to 1 at the tip, so the slosh grows toward the tip.
                float k = i / (float) (N - 1);
                double ax = k * 2.2 * Math.sin(t * 3.1 + i * 1.3 + ph) + k * 1.2 * Math.sin(t * 7.3 + i * 0.7 + ph * 2);
                double az = k * 2.2 * Math.cos(t * 2.7 + i * 1.1 + ph) + k * 1.2 * Math.cos(t * 6.1 + i * 0.9 + ph * 3);
                double ay = 9.0;
                Vec3 v = p[i].subtract(pp[i]).scale(damp);
                pp[i] = p[i];
                p[i] = p[i].add(v).add(ax * h * h, ay * h * h, az * h * h);
            }
            // Works root-first and only ever moves the child, so each point is placed from its
            // already settled parent. After a pass every link is exactly SEG long, giving a total
            // length of 7 * 0.126 = 0.882.
            for (int it = 0; it < 4; it++)               // distance constraints keep a clean rope
                for (int i = 1; i < N; i++) {
                    Vec3 d = p[i].subtract(p[i - 1]); double len = d.length();
                    // Coincident points would divide by zero.
                    if (len < 1.0e-6) continue;
                    p[i] = p[i - 1].add(d.scale(SEG / len));
                }
        }
    }

    /** Emit the head spheres and the rope tubes as quads, anchored at {@code head} = {x, y, z};
     *  the rope offsets from {@code center} are scaled by {@code k}. {@code both} also emits the
     *  reversed winding. */
    void emit(PoseStack.Pose pose, VertexConsumer buf, float[] head, float k, Vec3 center,
              float alpha, float t, float ph, boolean both) {
        if (alpha <= 0.01f) return;
        float hx = head[0], hy = head[1], hz = head[2];
        // Head: inner bright core + flickering outer shell.
        sphere(pose, buf, hx, hy, hz, 0.15f * k, 0, t, ph, new float[]{1.0f, 0.86f, 0.84f}, 1.0f * alpha, 1.4f, both);
        sphere(pose, buf, hx, hy, hz, 0.30f * k, 1, t, ph, new float[]{0.95f, 0.16f, 0.18f}, 0.75f * alpha, 0.7f, both);
        // Rope: outer wide red tube + inner thinner hot one.
        float[][] pts = new float[N][3];
        for (int i = 0; i < N; i++) {
            // The offset from center is scaled around head. The first point lands at head + (0,
            // 0.165 * k, 0).
            pts[i][0] = hx + (float) (p[i].x - center.x) * k;
            pts[i][1] = hy + (float) (p[i].y - center.y) * k;
            pts[i][2] = hz + (float) (p[i].z - center.z) * k;
        }
        tube(pose, buf, pts, 0.186f * k, t, ph, new float[]{0.95f, 0.18f, 0.2f}, 0.8f * alpha, both);
        tube(pose, buf, pts, 0.090f * k, t, ph, new float[]{1.0f, 0.60f, 0.55f}, 0.55f * alpha, both);
    }

    /* ---------------------------------------------------------------- sphere blob -- */

    /** Build a lat-lon sphere, then emit each cell as a quad. */
    private static void sphere(PoseStack.Pose pose, VertexConsumer buf,
                               float cx, float cy, float cz, float r, int shell, float t, float ph,
                               float[] col, float alpha, float pw, boolean both) {
        float[][][] v = new float[LAT + 1][LON + 1][4];
        for (int i = 0; i <= LAT; i++) {
            // Latitude runs from -π/2 to π/2. Column LON repeats column 0, which closes the seam.
            double la = Math.PI * (i / (double) LAT - 0.5);
            for (int j = 0; j <= LON; j++) {
                double lo = 2 * Math.PI * j / (double) LON;
                float nx = (float) (Math.cos(la) * Math.cos(lo));
                float ny = (float) Math.sin(la);
                float nz = (float) (Math.cos(la) * Math.sin(lo));
                float rr = r;
                if (shell == 1) { // flickering surface, stretched upward at the top
                    float n = (float) (Math.sin(nx * 3.1 + t * 4.3 + ph) * Math.sin(nz * 2.7 - t * 3.7 + ph * 2)
                            + Math.sin(ny * 4.0f - t * 6.0f + ph));
                    float up = Math.max(0, ny);
                    // At the top pole the shell stretches by up to 35%, scaled by a flicker factor
                    // between 0.2 and 1.0.
                    rr = r * (1f + 0.08f * n + 0.35f * up * up * (0.6f + 0.4f * (float) Math.sin(t * 9.0f + lo * 3 + ph)));
                }
                float x = cx + nx * rr, y = cy + ny * rr, z = cz + nz * rr;
                // silhouette fade: brightness from normal against the direction to the origin
                float vl = (float) Math.sqrt(x * x + y * y + z * z) + 1.0e-5f;
                // f is the cosine between the normal and the direction to the pose-space origin.
                // Sides facing the origin stay bright and the rim fades to 0.
                float f = Math.max(0f, -(nx * x + ny * y + nz * z) / vl);
                v[i][j][0] = x; v[i][j][1] = y; v[i][j][2] = z;
                // pw sharpens the falloff. The core uses 1.4, and the outer shell uses 0.7 for a
                // wider glow.
                v[i][j][3] = alpha * (float) Math.pow(f, pw);
            }
        }
        for (int i = 0; i < LAT; i++)
            for (int j = 0; j < LON; j++)
                quad(pose, buf, v[i][j], v[i][j + 1], v[i + 1][j + 1], v[i + 1][j], col, both);
    }

    /* ----------------------------------------------------------------- rope tube -- */

    /** Tapering tube along the rope; only the side facing the origin is lit. */
    private static void tube(PoseStack.Pose pose, VertexConsumer buf,
                             float[][] pts, float r0, float t, float ph, float[] col, float alpha, boolean both) {
        int n = pts.length;
        float[][][] ring = new float[n][SIDES + 1][4];
        for (int i = 0; i < n; i++) {
            // Needs at least two points, or q divides by zero.
            float q = i / (float) (n - 1);
            int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
            float tx = pts[i1][0] - pts[i0][0], ty = pts[i1][1] - pts[i0][1], tz = pts[i1][2] - pts[i0][2];
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz) + 1.0e-6f;
            tx /= tl; ty /= tl; tz /= tl;                       // tangent
            float vx = -pts[i][0], vy = -pts[i][1], vz = -pts[i][2]; // point -> origin
            float s1x = ty * vz - tz * vy, s1y = tz * vx - tx * vz, s1z = tx * vy - ty * vx; // tangent x view
            float sl = (float) Math.sqrt(s1x * s1x + s1y * s1y + s1z * s1z);
            // When the tangent points straight at the origin the cross product vanishes, so the X
            // axis is used instead.
            if (sl < 1.0e-6f) { s1x = 1; s1y = 0; s1z = 0; sl = 1; }
            s1x /= sl; s1y /= sl; s1z /= sl;
            float s2x = ty * s1z - tz * s1y, s2y = tz * s1x - tx * s1z, s2z = tx * s1y - ty * s1x; // tangent x s1
            // (1 - q)^0.8 collapses the last ring to a point. The sine term pulses the radius by
            // ±15%.
            float r = r0 * (float) Math.pow(1 - q, 0.8) * (0.85f + 0.15f * (float) Math.sin(t * 11.0f + i * 2.1 + ph));
            // Gives 1 at the root, 0.425 at mid-rope and 0 at the tip.
            float along = (1 - q) * (1 - q * 0.3f);                       // fade toward the tip
            float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1.0e-5f;
            // Vertex SIDES repeats vertex 0 to close the ring.
            for (int j = 0; j <= SIDES; j++) {
                double an = 2 * Math.PI * j / SIDES;
                float c = (float) Math.cos(an), s = (float) Math.sin(an);
                float nx = s1x * c + s2x * s, ny = s1y * c + s2y * s, nz = s1z * c + s2z * s;
                float f = Math.max(0f, (nx * vx + ny * vy + nz * vz) / vl); // facing side only
                ring[i][j][0] = pts[i][0] + nx * r;
                ring[i][j][1] = pts[i][1] + ny * r;
                ring[i][j][2] = pts[i][2] + nz * r;
                ring[i][j][3] = alpha * along * f;
            }
        }
        for (int i = 0; i < n - 1; i++)
            for (int j = 0; j < SIDES; j++)
                quad(pose, buf, ring[i][j], ring[i][j + 1], ring[i + 1][j + 1], ring[i + 1][j], col, both);
    }

    /** Emit a quad (v0, v1, v2, v3), plus the reversed winding when {@code both} is set. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf,
                            float[] v0, float[] v1, float[] v2, float[] v3, float[] col, boolean both) {
        // Cells with a summed alpha of 0.004 or less are skipped, saving 4 or 8 vertices.
        if (v0[3] + v1[3] + v2[3] + v3[3] <= 0.004f) return;    // fully-faded cell
        vtx(pose, buf, v0, col); vtx(pose, buf, v1, col); vtx(pose, buf, v2, col); vtx(pose, buf, v3, col);
        if (both) { // opposite winding so the face shows from either side
            vtx(pose, buf, v3, col); vtx(pose, buf, v2, col); vtx(pose, buf, v1, col); vtx(pose, buf, v0, col);
        }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, float[] v, float[] col) {
        float a = v[3];
        // Fading is carried by scaling RGB; the alpha channel is always written as 1.
        buf.addVertex(pose, v[0], v[1], v[2]).setColor(col[0] * a, col[1] * a, col[2] * a, 1f)
                .setUv(TU, TV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
