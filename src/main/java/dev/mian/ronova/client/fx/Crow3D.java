/*
 * Loads a crow mesh and two optional lighter meshes from JSON resources on first use. It turns
 * each vertex into camera-relative world coordinates, bending the wings at a shoulder and a wrist
 * hinge, and writes each triangle to a vertex consumer as a four-vertex quad with flat lighting
 * and an optional burning dissolve. ready() must return true before draw runs, since draw reads
 * the base arrays without checking them. Posing, draw and tipWorld share static scratch state: the
 * trig fields, point3 and worldVerts. So each call recomputes the angles with trig before it poses
 * any points.
 */
package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Crow mesh loaded from JSON, with a {@code fold} degree of freedom that swings
 * the outer wing piece on a wrist hinge and a shoulder hinge that raises the
 * whole wing by {@code wingDeg}.
 */
final class Crow3D {

    static final Identifier TEX = Ronova.id("textures/entity/fx/crow3d.png");
    /**
     * Packed light value passed to setLight on every vertex, so brightness comes only from the
     * colour computed in draw.
     */
    private static final int FULL = 0x00F000F0;

    /**
     * Each vertex row holds seven floats: x, y, z, the texture u and v at 3 and 4, the part id at
     * 5 and the outer-piece flag at 6 (set when above 0.5).
     */
    private static float[][] baseVerts, lod1Verts, lod2Verts;
    /**
     * Each row holds three indices into the vertex array of the same detail level.
     */
    private static int[][] baseTris, lod1Tris, lod2Tris;
    // per-triangle erosion 0..1 (1 = protected core, 0 = eaten first)
    private static float[] baseErosion, lod1Erosion, lod2Erosion;
    /**
     * Shoulder hinge at (hingeX, hingeY) and wrist hinge at (wristX, hingeY), in mesh units of the
     * part-1 wing.
     */
    private static float hingeX, hingeY, wristX;
    /**
     * Keeps this default until loadMesh replaces it; tipWorld reads it.
     */
    static float[] tip = {0.5f, 0f, 0f};
    /**
     * Volatile so the unlocked first check in ready() sees values written by the thread that
     * loaded the mesh.
     */
    private static volatile boolean failed, loaded;
    private static final Vec3 LIGHT = new Vec3(0.35, 0.85, 0.4).normalize();

    private Crow3D() {}

    /**
     * Double-checked lock, so the mesh loads at most once. After a failure it keeps returning
     * false and never retries.
     */
    static boolean ready() {
        if (!loaded && !failed) {
            synchronized (Crow3D.class) {
                if (!loaded && !failed) loadMesh();
            }
        }
        return loaded;
    }

    private static void loadMesh() {
        try {
            JsonObject o = load("crow3d");
            baseVerts = verts(o);
            baseTris = tris(o);
            hingeX = o.getAsJsonArray("hinge").get(0).getAsFloat();
            hingeY = o.getAsJsonArray("hinge").get(1).getAsFloat();
            wristX = o.get("wrist").getAsFloat();
            JsonArray tp = o.getAsJsonArray("tip");
            tip = new float[] {tp.get(0).getAsFloat(), tp.get(1).getAsFloat(), tp.get(2).getAsFloat()};
            baseErosion = erosion(baseVerts, baseTris);
            Ronova.LOGGER.info("crow3d loaded: {} verts, {} tris", baseVerts.length, baseTris.length);
            // The LOD fields are assigned only after both files parse and erode, so either both
            // LODs are set or neither is. draw relies on this when it uses lod2 after testing only
            // lod1Verts.
            try {
                JsonObject l1 = load("crow3d_lod1");
                JsonObject l2 = load("crow3d_lod2");
                float[][] v1 = verts(l1);
                int[][] t1 = tris(l1);
                float[][] v2 = verts(l2);
                int[][] t2 = tris(l2);
                float[] e1 = erosion(v1, t1);
                float[] e2 = erosion(v2, t2);
                lod1Verts = v1; lod1Tris = t1; lod2Verts = v2; lod2Tris = t2;
                lod1Erosion = e1; lod2Erosion = e2;
            } catch (Exception e) {
                Ronova.LOGGER.warn("crow3d LODs not loaded: {}", e.toString());
            }
            // Set even when the LODs failed; draw then uses the base mesh only.
            loaded = true;
        } catch (Exception e) {
            failed = true;
            Ronova.LOGGER.warn("crow3d mesh not loaded, falling back to sprites: {}", e.toString());
        }
    }

    // "eaten" mask: radial falloff from the body centre mixed with smooth noise
    private static float[] erosion(float[][] vs, int[][] ts) {
        float[] out = new float[ts.length];
        for (int i = 0; i < ts.length; i++) {
            float x = 0, y = 0, z = 0;
            for (int k = 0; k < 3; k++) {
                x += vs[ts[i][k]][0] / 3f;
                y += vs[ts[i][k]][1] / 3f;
                z += vs[ts[i][k]][2] / 3f;
            }
            // The centroid's distance is stretched by 4 in y and 2 in z, divided by 0.5 and capped
            // at 1. For a centroid at the origin r is 0, giving 0.6 + 0.4n, so the core stays
            // above 0.6. At x = 0.5, r is 1, leaving only 0.4n.
            float r = Math.min(1f, (float) Math.sqrt(x * x + 4f * y * y + 2f * z * z) / 0.5f);
            float n = noise(x * 14f, y * 14f, z * 14f);
            // The floor of 0.02 means a dissolve of 0 removes nothing.
            out[i] = Math.max(0.02f, Math.min(1f, 0.6f * (1f - r) + 0.4f * n));
        }
        return out;
    }

    private static float noise(float x, float y, float z) {
        double s = Math.sin(x * 1.7 + 1.3) * Math.cos(y * 2.3 - 0.7)
                + Math.sin(z * 1.9 + x * 0.6) * 0.6
                + Math.sin((x + y + z) * 3.1) * 0.35;
        // The three terms span at most ±(1 + 0.6 + 0.35) = ±1.95. Dividing by 3.9 and adding 0.5
        // maps that into 0..1, and the clamp only guards rounding.
        return (float) Math.max(0, Math.min(1, 0.5 + s / 3.9));
    }

    private static JsonObject load(String name) throws IOException {
        // A missing resource gives a null stream, which fails inside the reader. loadMesh catches
        // that as an Exception.
        try (InputStream in = Crow3D.class.getResourceAsStream("/assets/ronova/meshes/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static float[][] verts(JsonObject o) {
        JsonArray va = o.getAsJsonArray("v");
        float[][] out = new float[va.size()][7];
        for (int i = 0; i < va.size(); i++) {
            JsonArray a = va.get(i).getAsJsonArray();
            for (int k = 0; k < 7; k++) out[i][k] = a.get(k).getAsFloat();
        }
        return out;
    }

    private static int[][] tris(JsonObject o) {
        JsonArray ta = o.getAsJsonArray("t");
        int[][] out = new int[ta.size()][3];
        for (int i = 0; i < ta.size(); i++) {
            JsonArray a = ta.get(i).getAsJsonArray();
            // Indices are not range-checked here. An out-of-range one throws in erosion while
            // loading, which marks a base failure or skips the LODs.
            out[i] = new int[] {a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
        }
        return out;
    }

    // The pose, in code:
    //   part 0 is the body and stays as authored; parts 1 and 2 are the two wings.
    //   fold 0..1 turns the outer piece about the wrist hinge and folds it back,
    //   then the whole wing rotates about the shoulder hinge by wingDeg.
    static float[] pose(float x, float y, float z, int part, boolean outer, float wingDeg, float fold) {
        return pose(x, y, z, part, outer, wingDeg, fold, 0f);
    }

    // hand adds extra degrees to the outer piece's rotation about the wrist
    static float[] pose(float x, float y, float z, int part, boolean outer, float wingDeg,
                        float fold, float hand) {
        // Writes the shared trig fields, then poses into a new array; draw instead reuses point3.
        trig(wingDeg, fold, hand);
        float[] r = new float[3];
        poseInto(x, y, z, part, outer, r);
        return r;
    }

    private static float cosFoldA, sinFoldA, cosFoldB, sinFoldB, cosWing, sinWing;

    private static void trig(float wingDeg, float fold, float hand) {
        // At fold 1 the outer piece turns -22° in-plane and 58° back; hand adds straight onto the
        // in-plane angle.
        double fa = Math.toRadians(-22f * fold + hand);
        double fb = Math.toRadians(58f * fold);
        cosFoldA = (float) Math.cos(fa); sinFoldA = (float) Math.sin(fa);
        cosFoldB = (float) Math.cos(fb); sinFoldB = (float) Math.sin(fb);
        double a = Math.toRadians(wingDeg);
        cosWing = (float) Math.cos(a); sinWing = (float) Math.sin(a);
    }

    private static void poseInto(float x, float y, float z, int part, boolean outer, float[] out) {
        if (part == 0) { out[0] = x; out[1] = y; out[2] = z; return; }
        // Part 2 is flipped into part 1's frame, posed with the same hinges, then flipped back
        // when out[0] is written.
        float s = (part == 1) ? 1f : -1f;
        float lx = x * s, ly = y, lz = z;
        if (outer) {
            // wrist hinge: in-plane turn, then fold back along z with foreshortening
            float dx = lx - wristX, dy = ly - hingeY;
            // Rotates about the wrist point (wristX, hingeY) by the in-plane fold angle.
            float nx = dx * cosFoldA - dy * sinFoldA;
            float ny = dx * sinFoldA + dy * cosFoldA;
            // Swings the piece back about a vertical axis at the wrist. At fold 1 an offset of nx
            // = 0.2 moves z by about -0.17 and shrinks x to about 0.106.
            float nz = lz - nx * sinFoldB;
            nx *= cosFoldB;
            lx = wristX + nx; ly = hingeY + ny; lz = nz;
        }
        // The shoulder turn applies to inner and outer pieces alike, so a folded outer piece
        // follows the wing.
        float dx = lx - hingeX, dy = ly - hingeY;
        float rx = dx * cosWing - dy * sinWing;
        float ry = dx * sinWing + dy * cosWing;
        out[0] = (hingeX + rx) * s;
        out[1] = hingeY + ry;
        out[2] = lz;
    }

    /**
     * Scratch output reused for every vertex in draw.
     */
    private static final float[] point3 = new float[3];

    /**
     * Draws the crow at {@code p} facing {@code fwd}, scaled by {@code size},
     * wings at {@code wingDeg}.
     */
    static void draw(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                     Vec3 p, Vec3 fwd, float size, float wingDeg, float fold, float alpha, float dissolve) {
        draw(pose, buf, cam, p, fwd, size, wingDeg, fold, 0f, alpha, dissolve);
    }

    static void draw(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                     Vec3 p, Vec3 fwd, float size, float wingDeg,
                     float fold, float hand, float alpha, float dissolve) {
        Vec3 f = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        // Limits pitch before renormalising. A forward vector pointing straight up still stays
        // vertical, which is why right falls back to +x when the cross product vanishes.
        f = new Vec3(f.x, Math.max(-0.6, Math.min(0.6, f.y)), f.z).normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(f).normalize();

        // LOD by the crow's approximate pixel size on screen, unless a minimum LOD is forced
        float[][] vs = baseVerts; int[][] ts = baseTris; float[] erode = baseErosion;
        // A forced level is used only if it loaded. With minLod 1 the size rule is skipped, so
        // lod2 is never chosen. When the LODs are absent, the base mesh is drawn.
        if (minLod >= 2 && lod2Verts != null) { vs = lod2Verts; ts = lod2Tris; erode = lod2Erosion; }
        else if (minLod == 1 && lod1Verts != null) { vs = lod1Verts; ts = lod1Tris; erode = lod1Erosion; }
        else if (lod1Verts != null) {
            Minecraft mc = Minecraft.getInstance();
            double tanHalf = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
            // Approximate projected height in pixels. For size 1 at distance 10, window height
            // 1080 and fov 70: 0.1 × 540 / 0.70 ≈ 77, below 80, so lod2. Distance is floored at
            // 0.3 and the tangent at 0.2.
            double px = (size / Math.max(0.3, p.distanceTo(cam)))
                    * mc.getWindow().getHeight() / 2 / Math.max(0.2, tanHalf);
            if (px < 80) { vs = lod2Verts; ts = lod2Tris; erode = lod2Erosion; }
            else if (px < 220) { vs = lod1Verts; ts = lod1Tris; erode = lod1Erosion; }
        }
        // three spare vertices at the end hold the shrunken copy of a burning triangle
        if (worldVerts.length < vs.length * 3 + 9) {
            // Grows only. It holds 3 floats per vertex, plus the 9 spare floats that are
            // overwritten by each burning triangle.
            worldVerts = new float[vs.length * 3 + 9];
        }
        // Positions are relative to the camera, so the float values stay small.
        float ox = (float) (p.x - cam.x), oy = (float) (p.y - cam.y), oz = (float) (p.z - cam.z);

        // The angles are the same for every vertex, so the trig runs once per draw.
        trig(wingDeg, fold, hand);
        for (int i = 0; i < vs.length; i++) {
            float[] q = vs[i];
            poseInto(q[0], q[1], q[2], (int) q[5], q[6] > 0.5f, point3);
            float[] l = point3;
            // x-right -> minus "right" so that the whole crow is mirrored right-to-left
            float lx = -l[0] * size, ly = l[1] * size, lz = l[2] * size;
            worldVerts[i * 3] = ox + (float) (right.x * lx + up.x * ly + f.x * lz);
            worldVerts[i * 3 + 1] = oy + (float) (right.y * lx + up.y * ly + f.y * lz);
            worldVerts[i * 3 + 2] = oz + (float) (right.z * lx + up.z * ly + f.z * lz);
        }

        float lxl = (float) LIGHT.x, lyl = (float) LIGHT.y, lzl = (float) LIGHT.z;
        float band = 0.14f;

        // Each triangle's erosion value is matched by index, so erode must come from the same LOD
        // as ts.
        for (int ti = 0; ti < ts.length; ti++) {
            int[] tr = ts[ti];
            // dissolve: triangles with the lowest erosion value vanish first
            float left = erode[ti] - dissolve;
            if (left <= 0f) continue;
            int ia = tr[0] * 3, ib = tr[1] * 3, ic = tr[2] * 3;
            // edge "burn": everything close to vanishing reddens and shrinks
            float burn = left < band ? (1f - left / band) : 0f;
            if (burn > 0f) {
                // shrink the triangle toward its centroid
                float k = 1f - burn * 0.85f;
                int s0 = vs.length * 3;
                for (int q = 0; q < 3; q++) {
                    float m = (worldVerts[ia + q] + worldVerts[ib + q] + worldVerts[ic + q]) / 3f;
                    worldVerts[s0 + q] = m + (worldVerts[ia + q] - m) * k;
                    worldVerts[s0 + 3 + q] = m + (worldVerts[ib + q] - m) * k;
                    worldVerts[s0 + 6 + q] = m + (worldVerts[ic + q] - m) * k;
                }
                ia = s0; ib = s0 + 3; ic = s0 + 6;
            }
            float ux = worldVerts[ib] - worldVerts[ia];
            float uy = worldVerts[ib + 1] - worldVerts[ia + 1];
            float uz = worldVerts[ib + 2] - worldVerts[ia + 2];
            float vx = worldVerts[ic] - worldVerts[ia];
            float vy = worldVerts[ic + 1] - worldVerts[ia + 1];
            float vz = worldVerts[ic + 2] - worldVerts[ia + 2];
            // The normal comes from the edge cross product. Shrinking keeps its direction, and its
            // length is divided out when computing dot.
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float nl = nx * nx + ny * ny + nz * nz;
            if (nl < 1e-12f) continue;

            float dot = (nx * lxl + ny * lyl + nz * lzl) / (float) Math.sqrt(nl);
            // abs(dot) lights both faces equally, with shade between 0.62 and 1.
            float sh = 0.62f + 0.38f * Math.abs(dot);
            float r = sh, g = sh, b = sh;
            // burn above 0.35 means less than about 0.091 of erosion is left. Then h runs from 0
            // to 1, and green and blue rise slightly toward full burn.
            if (burn > 0.35f) {
                // flat ember colour sampled from a white texel
                float h = (burn - 0.35f) / 0.65f;
                float er = 1f, eg = 0.12f + 0.25f * h, eb = 0.10f + 0.15f * h;
                vtxUv(pose, buf, ia, er, eg, eb, alpha);
                vtxUv(pose, buf, ib, er, eg, eb, alpha);
                vtxUv(pose, buf, ic, er, eg, eb, alpha);
                vtxUv(pose, buf, ic, er, eg, eb, alpha); // last vertex repeated to emit the triangle as a quad
            } else {
                // At burn 0.35, green and blue fall to 0.3 of the shade.
                if (burn > 0f) { g = sh * (1f - burn * 2f); b = sh * (1f - burn * 2f); } // reddening near the edge
                // UVs come from the mesh vertex even when the position was shrunk.
                vtx(pose, buf, ia, vs[tr[0]], r, g, b, alpha);
                vtx(pose, buf, ib, vs[tr[1]], r, g, b, alpha);
                vtx(pose, buf, ic, vs[tr[2]], r, g, b, alpha);
                vtx(pose, buf, ic, vs[tr[2]], r, g, b, alpha); // last vertex repeated to emit the triangle as a quad
            }
        }
    }

    private static float[] worldVerts = new float[0];

    /** Minimum mesh LOD: 0 = chosen by screen size, 1 = light, 2 = lightest. */
    static int minLod;

    /**
     * Fixed UV used for every ember vertex.
     */
    private static final float WHITE_U = 0.9688f, WHITE_V = 0.8672f;

    /**
     * o is a float offset into worldVerts, not a vertex index. Every vertex gets an up normal and
     * full light.
     */
    private static void vtxUv(PoseStack.Pose pose, VertexConsumer buf, int o,
                              float r, float g, float b, float a) {
        buf.addVertex(pose, worldVerts[o], worldVerts[o + 1], worldVerts[o + 2])
                .setColor(r, g, b, a).setUv(WHITE_U, WHITE_V)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Same as vtxUv but takes the texture coordinates from the mesh vertex row.
     */
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, int o, float[] q,
                            float r, float g, float b, float a) {
        buf.addVertex(pose, worldVerts[o], worldVerts[o + 1], worldVerts[o + 2])
                .setColor(r, g, b, a).setUv(q[3], q[4])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0f, 1f, 0f);
    }

    /** World position of the wing tip on the given side. */
    static Vec3 tipWorld(Vec3 p, Vec3 fwd, float size, float wingDeg, float fold, int side) {
        // Same as the full overload with no extra wrist turn.
        return tipWorld(p, fwd, size, wingDeg, fold, 0f, side);
    }

    /**
     * Builds the same facing basis as draw, so the returned point matches the drawn tip.
     */
    static Vec3 tipWorld(Vec3 p, Vec3 fwd, float size, float wingDeg, float fold, float hand, int side) {
        Vec3 f = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        f = new Vec3(f.x, Math.max(-0.6, Math.min(0.6, f.y)), f.z).normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(f).normalize();
        // A positive side poses part 1, any other value part 2. Multiplying tip x by side cancels
        // part 2's mirror, so both use the stored tip. This overwrites the shared trig fields.
        float[] l = pose(tip[0] * side, tip[1], tip[2], side > 0 ? 1 : 2, true, wingDeg, fold, hand);
        // Negates x like draw and adds to p directly, giving absolute world coordinates, not
        // camera-relative ones.
        return p.add(right.scale(-l[0] * size)).add(up.scale(l[1] * size)).add(f.scale(l[2] * size));
    }
}
