package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space quads for the seal effect's floor: the spreading pit cells, the flat floor tops,
 * the sky beams, the contour curtains and the blast timing helpers.
 */
final class SealFloor {

    static final Identifier GLASS = Ronova.id("textures/entity/fx/seal_floor_glass.png");
    static final Identifier RIM = Ronova.id("textures/entity/fx/seal_floor_rim.png");
    static final Identifier COVER = Ronova.id("textures/entity/fx/seal_floor_cover.png");
    static final Identifier WALL = Ronova.id("textures/entity/fx/seal_floor_wall.png");
    static final Identifier SHEEN = Ronova.id("textures/entity/fx/seal_floor_sheen.png");

    static final int WALL_N = 9;
    static final float TILE = 48;          // blocks covered by one texture repeat
    static final float BEAM_AT = 5.0f;     // time the first beams start
    static final float BEAM_SPREAD = 2.1f; // spread of the beam start times after BEAM_AT
    static final float WALL_DEPTH = 5.0f;

    static final Identifier STARS = Ronova.id("textures/entity/fx/seal_stars_add.png");

    static final float BLAST_IN = 0.45f;
    static final float BLAST_HOLD = 0.5f;
    static final float BLAST_OUT = 0.1f;
    static final float BLAST_TAIL = 0.15f;

    /** World→local frame around the caster: origin (fox, foz) and the unit horizontal look
     *  direction (ffx, ffz). */
    private static double fox, foz;
    private static double ffx = 0, ffz = 1;   // local-z axis, unit

    /**
     * A look vector with almost no horizontal part falls back to +z, so the frame is always a unit
     * direction.
     */
    static void setFrame(Vec3 o, Vec3 look) {
        double l = Math.hypot(look.x, look.z);
        double nx = l < 1e-4 ? 0 : look.x / l;
        double nz = l < 1e-4 ? 1 : look.z / l;
        // locU and locV change with the frame, so cached hole answers and the spreading fill
        // become invalid.
        if (o.x != fox || o.z != foz || nx != ffx || nz != ffz) {
            // Hole lookups and the spreading cache depend on the frame.
            HOLE.clear();
            cellT = Float.NaN;
        }
        fox = o.x; foz = o.z; ffx = nx; ffz = nz;
    }

    /**
     * locU/locV and worldX/worldZ are exact inverses while (ffx, ffz) is unit length. Example:
     * with a +z look, u = −(x − fox) and v = −(z − foz).
     */
    static double locU(double x, double z) { return (x - fox) * -ffz + (z - foz) * ffx; }
    static double locV(double x, double z) { return -((x - fox) * ffx + (z - foz) * ffz); }
    static double worldX(double u, double v) { return fox + u * -ffz - v * ffx; }
    static double worldZ(double u, double v) { return foz + u * ffx - v * ffz; }

    static final float DEEP_A = 26, DEEP_B = 60;

    static final float FLOOR_AT = 3.45f; // floor wave start time
    static final float FLOOR_S = 1.9f;   // floor wave duration

    static final float EXPL_AT = 7.05f; // explosion start time

    /**
     * This is full block and sky light in Minecraft's packed light format.
     */
    private static final int FULL = 0x00F000F0;

    /** Rim points in normalized tile coordinates, from floor_rim.json. */
    private static float[][] rimPts;
    private static boolean[][] mask64; // 64×64 footprint mask from floor_mask64.json

    private SealFloor() {}

    /** Loads the rim points once; empty when the resource is missing or unreadable. */
    static float[][] rim() {
        if (rimPts == null) {
            // The field is set to empty before reading, so a missing or failed file is tried only
            // once.
            rimPts = new float[0][];
            try (java.io.InputStream in =
                         SealFloor.class.getResourceAsStream("/assets/ronova/seal/floor_rim.json")) {
                if (in != null) {
                    com.google.gson.JsonArray a = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("points");
                    rimPts = new float[a.size()][];
                    for (int i = 0; i < rimPts.length; i++) {
                        com.google.gson.JsonArray p = a.get(i).getAsJsonArray();
                        rimPts[i] = new float[]{p.get(0).getAsFloat(), p.get(1).getAsFloat()};
                    }
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("seal floor_rim.json: {}", e.toString());
            }
        }
        return rimPts;
    }

    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private static float hash(int i, int s) {
        // The int products overflow and wrap, as Java defines. The low 24 bits divided by 16777215
        // give a value in 0..1 inclusive.
        int h = i * 374761393 + s * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffffff) / 16777215f;
    }

    /** Smoothed value noise in [0, 1]. */
    private static float vnoise(float x, float y) {
        // Lattice corners are hashed as ix·92821 + iy, and the smoothstep-weighted bilinear blend
        // stays within 0..1.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(ix * 92821 + iy, 7), b = hash((ix + 1) * 92821 + iy, 7);
        float c = hash(ix * 92821 + iy + 1, 7), d = hash((ix + 1) * 92821 + iy + 1, 7);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    /** 0..1 arrival of a ragged front (window 5) that starts at {@link #FLOOR_AT} and runs out
     *  to 20 past {@code maxR}. Shared by the floor and the rim. */
    static float spread(Vec3 o, double x, double z, float t, float maxR) {
        // p reaches 1 at t = 3.45 + 1.9 = 5.35.
        float p = smooth((t - FLOOR_AT) / FLOOR_S);
        if (p <= 0) return 0;
        double dx = x - o.x, dz = z - o.z;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        float ang = (float) Math.atan2(dz, dx);
        // Angular and radial noise keep the front from reading as a circle; the angular
        // lobes drift with t.
        float rag = (vnoise(ang * 3.2f + 11, t * 0.8f) - 0.5f) * 14.0f
                + (vnoise(d * 0.08f, ang * 5.0f) - 0.5f) * 6.0f;
        // The extra 20 makes the front reach 1 everywhere inside maxR once p = 1. The rag term is
        // at most 7 + 3 = 10, so front − d − rag ≥ 20 − 10 = 10, which is past the 5-block window.
        // Example: maxR = 100, p = 0.5 gives front = 60; a point at d = 57.5 with rag 0 gets
        // smooth(0.5) = 0.5.
        float front = p * (maxR + 20);
        return smooth((front - d - rag) / 5.0f);
    }

    /** Draws the cached cells ({@link #cells}) as quads whose UVs shift toward the camera with
     *  {@code depth}, so the texture reads as lying inside a pit. */
    static void pit(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<float[]> ground,
                    Vec3 o, float t, float maxR, float depth, float scale, float r, float g, float b,
                    float a, int mode, Vector3f camFwd, boolean single) {
        pit(pose, buf, cam, ground, o, t, maxR, depth, scale, r, g, b, a, mode, camFwd, single,
                1e9f, false, false);
    }

    /** Cells whose camera distance exceeds {@code near} are dropped, and fade out over the
     *  10 blocks before it. {@code holesOnly} keeps only cells near a mask hole,
     *  {@code topsOnly} only cells whose first and last corner share a height. */
    static void pit(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<float[]> ground,
                    Vec3 o, float t, float maxR, float depth, float scale, float r, float g, float b,
                    float a, int mode, Vector3f camFwd, boolean single, float near,
                    boolean holesOnly, boolean topsOnly) {
        // cells() must run before visible(). A refill or rebuild resets visFrame, which forces
        // visibility to be recomputed for the new cells.
        float[] cells = cells(ground, cam, o, t, maxR, camFwd);
        byte[] vis = visible(cam);
        for (int c = 0; c < cellN; c++) if (vis[c] != 0) {
            int base = c * CELL_F;
            if ((holesOnly && cells[base + 24] == 0) || (topsOnly && cells[base + 1] != cells[base + 16])) continue;
            float dist = visDist[c];
            if (dist > near) continue;
            // The default near of 1e9 disables the fade. Example: near = 60 and dist = 55 give
            // smooth(0.5) = 0.5, so the cell is drawn at half alpha.
            float nf = near > 1e8f ? 1 : 1 - smooth((dist - (near - 10)) / 10);
            double y = cells[base + 1];
            double k = depth / Math.max(9, cam.y - y); // shift stays finite close to the surface
            boolean front = visFront[c];
            // Emit in the winding that faces the camera.
            for (int qq = 0; qq < 4; qq++) {
                int q = front ? qq : 3 - qq;
                int cb = base + q * 5;
                float px = cells[cb], py = cells[cb + 1], pz = cells[cb + 2];
                float fx = cells[cb + 3], fz = cells[cb + 4];
                float al = cells[base + 20 + q] * a * nf;
                // This pushes the texture anchor away from the camera, in proportion to the
                // horizontal offset. Example: depth 5 with the camera 20 above gives k = 0.25; a
                // corner 10 blocks away shifts 2.5, under the cap of 4.5.
                double sx = (px - cam.x) * k, sz = (pz - cam.z) * k;
                double sl = Math.sqrt(sx * sx + sz * sz), cap = depth * 0.9;
                if (sl > cap) { sx *= cap / sl; sz *= cap / sl; }
                double ux = fx + sx, uz = fz + sz;
                // In mode 1 the colour is scaled by alpha and alpha is 1. In other modes the
                // colour is passed through and alpha is clamped to 0..1.
                buf.addVertex(pose, px - (float) cam.x, py - (float) cam.y, pz - (float) cam.z)
                        .setColor(mode == 1 ? r * al : r, mode == 1 ? g * al : g, mode == 1 ? b * al : b,
                                mode == 1 ? 1 : Math.max(0, Math.min(1, al)))
                        .setUv((float) (locU(ux, uz) * scale), (float) (locV(ux, uz) * scale))
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                        .setNormal(pose, 0, 1, 0);
            }
        }
    }

    /** Loads the footprint mask once; all false when the resource is missing or unreadable. */
    private static boolean[][] mask64() {
        if (mask64 == null) {
            mask64 = new boolean[64][64];
            try (InputStream in = SealFloor.class.getResourceAsStream("/assets/ronova/seal/floor_mask64.json")) {
                if (in != null) {
                    JsonArray a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("rows");
                    // Missing rows or short rows leave those texels false; only the character '1'
                    // sets a texel.
                    for (int y = 0; y < 64 && y < a.size(); y++) {
                        String row = a.get(y).getAsString();
                        for (int x = 0; x < 64 && x < row.length(); x++) mask64[y][x] = row.charAt(x) == '1';
                    }
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("seal floor_mask64.json: {}", e.toString());
            }
        }
        return mask64;
    }

    private static final Map<Long, Boolean> HOLE = new HashMap<>();
    // per cell: 4 corners [x, y, z, fx, fz], alpha x4, hole, bound [cx, cy, cz, r], side, edge
    private static final int CELL_F = 31;

    /** Whether the footprint mask has a set texel within a block of the rectangle; cached
     *  per rectangle. */
    private static boolean holeNear(float x0, float x1, float z0, float z1) {
        // The key uses corners rounded to quarter blocks, so rectangles that differ by less than
        // that share one cached answer.
        long key = (long) Math.round(x0 * 4) << 40 ^ (long) Math.round(z0 * 4) << 20
                ^ (long) Math.round(x1 * 4) * 7919 ^ (long) Math.round(z1 * 4) * 104729;
        Boolean v = HOLE.get(key);
        if (v != null) return v;
        boolean[][] m = mask64();
        // Each mask texel covers 0.75 blocks, so the 64-texel mask repeats every 64 × 0.75 = 48
        // blocks, which equals TILE. Sampling in 0.75 steps over the rectangle grown by one block
        // visits every texel it touches.
        float px = 3.0f / 4;
        boolean hit = false;
        for (float x = x0 - 1; x <= x1 + 1 && !hit; x += px)
            for (float z = z0 - 1; z <= z1 + 1 && !hit; z += px) {
                // The mask is indexed [row = local v][column = local u]. floorMod wraps negative
                // local coordinates back into 0..63.
                int ix = Math.floorMod((int) Math.floor(locU(x, z) / px), 64);
                int iz = Math.floorMod((int) Math.floor(locV(x, z) / px), 64);
                hit = m[iz][ix];
            }
        if (HOLE.size() > 200_000) HOLE.clear(); // bounded cache: cleared wholesale when full
        HOLE.put(key, hit);
        return hit;
    }

    // ---- cached cell buffer (no per-call list/holder allocs) ----
    private static float[] cellBuf = new float[1024 * CELL_F];
    private static int cellN;
    private static float cellT = Float.NaN;   // t of the last spreading fill
    private static double cellCx, cellCz;
    private static List<float[]> builtFor;    // ground list the settled cells were built from
    private static int builtSize;
    private static long builtNs;
    private static boolean builtStatic;       // cellBuf holds the settled build

    private static void corner(int b, int q, float x, float y, float z, float fx, float fz) {
        int cb = b + q * 5;
        cellBuf[cb] = x; cellBuf[cb + 1] = y; cellBuf[cb + 2] = z; cellBuf[cb + 3] = fx; cellBuf[cb + 4] = fz;
    }

    /** Settled: rebuilt at most every half second or when the ground list changes.
     *  Spreading: refilled whenever t changes. */
    private static float[] cells(List<float[]> ground, Vec3 cam, Vec3 o, float t, float maxR, Vector3f camFwd) {
        // The floor wave ends at FLOOR_AT + FLOOR_S = 5.35. After that p is 1, so every corner
        // within maxR stays at full alpha even though the angular noise still drifts. Cells can
        // then be built once, with coarser 16-block cells.
        boolean settled = t > 5.4f;
        long nowNs = System.nanoTime();
        if (settled) {
            // The settled build is reused only while it is the same list object with the same size
            // and is less than half a second old. Edits that keep the size are picked up only when
            // that age runs out.
            if (builtStatic && builtFor == ground && builtSize == ground.size()
                    && nowNs - builtNs < 500_000_000L) return cellBuf;
            buildCells(ground, o, t, maxR, 16);
            builtStatic = true; builtFor = ground; builtSize = ground.size(); builtNs = nowNs;
            return cellBuf;
        }
        // cellT starts as NaN and is reset to NaN by setFrame. NaN never equals t, so the next
        // call always refills.
        if (t == cellT) return cellBuf;
        fillSpreading(ground, o, t, maxR);
        cellT = t;
        // The spreading fill has overwritten cellBuf, so the next settled call must rebuild.
        builtStatic = false;
        return cellBuf;
    }

    private static float[] tmpl = new float[0]; // spread-invariant template: [CELL_F per cell]
    // The angular part of the front noise is tabulated per fill in ANG_BINS bins, so each
    // corner only looks up its bin.
    private static float[] tmplSpr = new float[0]; // 4 corner [dist, angBin, rag] triples
    private static int tmplN;
    private static List<float[]> tmplFor;
    private static int tmplSize;
    private static Vec3 tmplO;
    private static final int ANG_BINS = 1024;
    private static final float[] RAG_T = new float[ANG_BINS];
    private static boolean noSpread; // template-bake mode: every cell kept at full alpha

    /** Spread value, or 1 while baking the template. */
    private static float sp(Vec3 o, double x, double z, float t, float maxR) {
        return noSpread ? 1 : spread(o, x, z, t, maxR);
    }

    /** Spreading path: cell geometry is baked once as a template, and each new t only
     *  recomputes the four corner alphas from their cached distance, angle bin and radial noise. */
    private static void fillSpreading(List<float[]> ground, Vec3 o, float t, float maxR) {
        // The template is rebuilt when the ground list object, its size or the origin value
        // changes. tmplO starts null, so the first call always bakes.
        boolean widened = tmplFor != ground || tmplSize != ground.size() || !o.equals(tmplO);
        if (widened) {
            // With noSpread set, sp returns 1, so no cell is dropped and the template holds every
            // 4-block cell. Alphas are filled in per t below.
            noSpread = true;
            buildCells(ground, o, t, maxR, 4);
            noSpread = false;
            if (cellN > 0) bound((cellN - 1) * CELL_F); // the last cell has no bound yet
            tmplN = cellN;
            tmpl = Arrays.copyOf(cellBuf, cellN * CELL_F);
            tmplSpr = new float[tmplN * 12];
            for (int c = 0; c < tmplN; c++) for (int q = 0; q < 4; q++) {
                double dx = tmpl[c * CELL_F + q * 5] - o.x, dz = tmpl[c * CELL_F + q * 5 + 2] - o.z;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                float ang = (float) Math.atan2(dz, dx);
                tmplSpr[c * 12 + q * 3] = d;
                // Angles in −π..π map to bins 0..1023. An angle of exactly π would give 1024,
                // which floorMod wraps to 0.
                tmplSpr[c * 12 + q * 3 + 1] = Math.floorMod((int) ((ang + Math.PI) / (2 * Math.PI) * ANG_BINS), ANG_BINS);
                tmplSpr[c * 12 + q * 3 + 2] = (vnoise(d * 0.08f, ang * 5.0f) - 0.5f) * 6.0f;
            }
            tmplFor = ground; tmplSize = ground.size(); tmplO = o;
        }
        // The cell set is about to change, so the per-frame visibility must be recomputed even
        // within the same frame.
        visFrame = Long.MIN_VALUE;
        cellN = 0;
        float p = smooth((t - FLOOR_AT) / FLOOR_S);
        // Before FLOOR_AT there are no cells at all; cellN stays 0.
        if (p <= 0) { return; }
        float front = p * (maxR + 20);
        for (int k = 0; k < ANG_BINS; k++) {
            // The table is evaluated at bin centres. Only the angular, time-drifting noise term is
            // binned; the radial term keeps the exact angle and is stored per corner.
            float ang = (float) ((k + 0.5) / ANG_BINS * 2 * Math.PI - Math.PI);
            RAG_T[k] = (vnoise(ang * 3.2f + 11, t * 0.8f) - 0.5f) * 14.0f;
        }
        // No copy is needed on growth, because every kept cell is rewritten from the template.
        if (cellBuf.length < tmplN * CELL_F) cellBuf = new float[tmplN * CELL_F];
        for (int c = 0; c < tmplN; c++) {
            float sum = 0; float[] al = SPR_A; // per-corner spread out-param — no per-cell allocs
            for (int q = 0; q < 4; q++) {
                int sb = c * 12 + q * 3;
                float v = smooth((front - tmplSpr[sb] - RAG_T[(int) tmplSpr[sb + 1]] - tmplSpr[sb + 2]) / 5.0f);
                al[q] = v; sum += v;
            }
            // A cell is kept when the sum of its four corner alphas reaches 0.01, the same cutoff
            // buildCells uses.
            if (sum < 0.01f) continue;
            int b = cellN++ * CELL_F;
            System.arraycopy(tmpl, c * CELL_F, cellBuf, b, CELL_F);
            cellBuf[b + 20] = al[0]; cellBuf[b + 21] = al[1]; cellBuf[b + 22] = al[2]; cellBuf[b + 23] = al[3];
        }
    }

    private static final float[] SPR_A = new float[4];
    private static FrustumIntersection frustum;
    private static long frame;

    /** Builds the cells for the ground faces: tops (d == 0) split into cs-sized quads, sides as
     *  column × depth bands pushed slightly outward. */
    private static void buildCells(List<float[]> ground, Vec3 o, float t, float maxR, float cs) {
        visFrame = Long.MIN_VALUE; // fresh cells, stale visibility
        cellN = 0;
        for (float[] f : ground) {
            // A ground face is [x, y, z, d, h, xSize, zSize]. d = 0 is a top at block y + 1; d =
            // 1..4 are sides h deep.
            int d = (int) f[3];
            // Tops are lifted 0.11 above the block surface.
            float top = f[1] + 1 + 0.11f;
            if (d == 0) {
                // Example: with cs = 4, a 10-block face becomes ceil(2.5) = 3 columns, each 3.33
                // blocks wide.
                int nx = (int) Math.ceil(f[5] / cs), nz = (int) Math.ceil(f[6] / cs);
                for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
                    float x0 = f[0] + f[5] * i / nx, x1 = f[0] + f[5] * (i + 1) / nx;
                    float z0 = f[2] + f[6] * j / nz, z1 = f[2] + f[6] * (j + 1) / nz;
                    float a00 = sp(o, x0, z0, t, maxR), a10 = sp(o, x1, z0, t, maxR);
                    float a11 = sp(o, x1, z1, t, maxR), a01 = sp(o, x0, z1, t, maxR);
                    if (a00 + a10 + a11 + a01 < 0.01f) continue;
                    int b = alloc();
                    // Index 29 holds side 0 and index 30 the top height; visible() reads both for
                    // its facing test.
                    cellBuf[b + 29] = 0;
                    cellBuf[b + 30] = top;
                    corner(b, 0, x0, top, z0, x0, z0);
                    corner(b, 1, x1, top, z0, x1, z0);
                    corner(b, 2, x1, top, z1, x1, z1);
                    corner(b, 3, x0, top, z1, x0, z1);
                    cellBuf[b + 20] = a00; cellBuf[b + 21] = a10;
                    cellBuf[b + 22] = a11; cellBuf[b + 23] = a01;
                    cellBuf[b + 24] = holeNear(x0, x1, z0, z1) ? 1 : 0;
                }
                continue;
            }
            // Sides: one quad per (column, depth band). The geometry moves outward by up to oo
            // with depth; the texture anchor moves outward by the full depth.
            float oo = 0.11f;
            boolean alongX = d <= 2;
            // d 1/2 are faces at min/max z facing −z/+z. d 3/4 are faces at min/max x facing
            // −x/+x.
            float ex = d == 4 ? f[0] + f[5] : f[0], ez = d == 2 ? f[2] + f[6] : f[2];
            float nxs = d == 3 ? -1 : d == 4 ? 1 : 0, nzs = d == 1 ? -1 : d == 2 ? 1 : 0;
            float len = alongX ? f[5] : f[6], h = f[4];
            int ne = (int) Math.ceil(len / cs), nv = (int) Math.ceil(h / cs);
            for (int i = 0; i < ne; i++) {
                // The end columns reach oo past the face ends.
                float s0 = len * i / ne - (i == 0 ? oo : 0), s1 = len * (i + 1) / ne + (i == ne - 1 ? oo : 0);
                float x0 = alongX ? ex + s0 : ex, x1 = alongX ? ex + s1 : ex;
                float z0 = alongX ? ez : ez + s0, z1 = alongX ? ez : ez + s1;
                float a0 = sp(o, x0, z0, t, maxR), a1 = sp(o, x1, z1, t, maxR);
                if (a0 + a1 < 0.01f) continue;
                for (int j = 0; j < nv; j++) {
                    float d0 = h * j / nv, d1 = h * (j + 1) / nv;
                    float o0 = oo * d0 / h, o1 = oo * d1 / h; // outward shift grows with depth
                    int b = alloc();
                    cellBuf[b + 29] = d;
                    // The edge is the face plane's fixed coordinate: z for d 1/2, x for d 3/4.
                    cellBuf[b + 30] = alongX ? ez : ex;
                    corner(b, 0, x0 + nxs * o0, top - d0, z0 + nzs * o0, x0 + nxs * d0, z0 + nzs * d0);
                    corner(b, 1, x1 + nxs * o0, top - d0, z1 + nzs * o0, x1 + nxs * d0, z1 + nzs * d0);
                    corner(b, 2, x1 + nxs * o1, top - d1, z1 + nzs * o1, x1 + nxs * d1, z1 + nzs * d1);
                    corner(b, 3, x0 + nxs * o1, top - d1, z0 + nzs * o1, x0 + nxs * d1, z0 + nzs * d1);
                    // Alpha varies only along the column, so every depth band under it fades in
                    // together.
                    cellBuf[b + 20] = a0; cellBuf[b + 21] = a1; cellBuf[b + 22] = a1; cellBuf[b + 23] = a0;
                    // hole keyed on the band's outward-shifted footprint
                    cellBuf[b + 24] = holeNear(Math.min(x0, x1) + Math.min(nxs * d0, nxs * d1),
                            Math.max(x0, x1) + Math.max(nxs * d0, nxs * d1),
                            Math.min(z0, z1) + Math.min(nzs * d0, nzs * d1),
                            Math.max(z0, z1) + Math.max(nzs * d0, nzs * d1)) ? 1 : 0;
                }
            }
        }
    }

    /** Next cell slot, growing the buffer when full. Bounds the previous cell, which is
     *  complete by now. */
    private static int alloc() {
        // The buffer doubles when full, so cell indices stay valid while the buffer grows.
        if ((cellN + 1) * CELL_F > cellBuf.length) cellBuf = Arrays.copyOf(cellBuf, cellBuf.length * 2);
        if (cellN > 0) bound((cellN - 1) * CELL_F);
        return cellN++ * CELL_F;
    }

    /** Bounding sphere (centre + radius at [25..28]) for the frustum test. */
    private static void bound(int b) {
        float mx = 0, my = 0, mz = 0;
        for (int q = 0; q < 4; q++) { mx += cellBuf[b + q * 5]; my += cellBuf[b + q * 5 + 1]; mz += cellBuf[b + q * 5 + 2]; }
        mx /= 4; my /= 4; mz /= 4;
        float r2 = 0;
        for (int q = 0; q < 4; q++) {
            float dx = cellBuf[b + q * 5] - mx, dy = cellBuf[b + q * 5 + 1] - my, dz = cellBuf[b + q * 5 + 2] - mz;
            r2 = Math.max(r2, dx * dx + dy * dy + dz * dz);
        }
        // The 0.5 padding keeps the sphere conservative for the frustum test.
        cellBuf[b + 25] = mx; cellBuf[b + 26] = my; cellBuf[b + 27] = mz; cellBuf[b + 28] = (float) Math.sqrt(r2) + 0.5f;
    }

    // ---- per-frame visibility: frustum + facing, decided once per frame, read by every pit call ----
    private static long visFrame = Long.MIN_VALUE;
    private static byte[] visBuf = new byte[1024];
    private static float[] visDist = new float[1024];  // horizontal camera distance, for the fade band
    private static boolean[] visFront = new boolean[1024]; // camera in front of the quad's plane: winding

    private static float[][] contourPts;

    static void beginFrame(Matrix4f viewProj) {
        frustum = new FrustumIntersection(viewProj);
        // Advancing the frame counter invalidates the visibility cache.
        frame++;
    }

    /** Sphere test against the current frame's frustum; passes while no frustum is set. */
    static boolean inView(double x, double y, double z, double r) {
        FrustumIntersection fr = frustum;
        return fr == null || fr.testSphere((float) x, (float) y, (float) z, (float) r);
    }

    private static byte[] visible(Vec3 cam) {
        // The cached flags are reused only within the same frame and only if they still cover
        // every cell.
        if (visFrame == frame && visBuf.length >= cellN) return visBuf;
        visFrame = frame;
        if (visBuf.length < cellN) {
            visBuf = new byte[Math.max(cellN, visBuf.length * 2)];
        }
        // the last allocated cell has no bound yet
        if (cellN > 0) bound((cellN - 1) * CELL_F);
        if (visDist.length < visBuf.length) {
            visDist = new float[visBuf.length];
            visFront = new boolean[visBuf.length];
        }
        FrustumIntersection fr = frustum;
        for (int c = 0; c < cellN; c++) {
            int b = c * CELL_F;
            visBuf[c] = 0;
            // Cell centres are shifted by the camera before testing, so viewProj must take
            // camera-relative positions, the same space the vertices use.
            if (fr != null && !fr.testSphere(
                    (float) (cellBuf[b + 25] - cam.x),
                    (float) (cellBuf[b + 26] - cam.y),
                    (float) (cellBuf[b + 27] - cam.z),
                    cellBuf[b + 28])) {
                continue;
            }
            int side = (int) cellBuf[b + 29];
            float edge = cellBuf[b + 30];
            // A face counts only when the camera is on its outer side, with 0.2 blocks of slack.
            // Tops require the camera above them.
            boolean out = switch (side) {
                case 0 -> cam.y > edge - 0.2;
                case 1 -> cam.z < edge + 0.2;
                case 2 -> cam.z > edge - 0.2;
                case 3 -> cam.x < edge + 0.2;
                default -> cam.x > edge - 0.2;
            };
            if (!out) continue;
            // The normal comes from the edges from corner 0 to corner 1 and from corner 0 to
            // corner 3. Its sign against the camera picks the winding in pit.
            double ax = cellBuf[b + 5] - cellBuf[b], ay = cellBuf[b + 6] - cellBuf[b + 1], az = cellBuf[b + 7] - cellBuf[b + 2];
            double bx = cellBuf[b + 15] - cellBuf[b], by = cellBuf[b + 16] - cellBuf[b + 1], bz = cellBuf[b + 17] - cellBuf[b + 2];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            visFront[c] = nx * (cam.x - cellBuf[b]) + ny * (cam.y - cellBuf[b + 1])
                    + nz * (cam.z - cellBuf[b + 2]) > 0;
            double ccx = cellBuf[b + 25] - cam.x, ccz = cellBuf[b + 27] - cam.z;
            visDist[c] = (float) Math.sqrt(ccx * ccx + ccz * ccz);
            visBuf[c] = 1;
        }
        return visBuf;
    }

    /** Floor tops in 4-block cells. {@code mode}: 0 = white with alpha a·k, otherwise colour
     *  a·k at full alpha. {@code single} emits one winding only. */
    static void floor(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<float[]> ground,
                      Vec3 o, float t, float maxR, float k, int mode, Vector3f camFwd, boolean single) {
        for (float[] f : ground) {
            if (f[3] != 0) continue;
            double fcx = f[0] + f[5] / 2.0 - cam.x, fcz = f[2] + f[6] / 2.0 - cam.z;
            double fcy = f[1] + 1 - cam.y; // tops sit at f[1] + 1
            double reach = Math.max(f[5], f[6]) + 2;
            // Faces whose centre lies further behind the camera plane than their size plus 2 are
            // skipped.
            if (fcx * camFwd.x + fcy * camFwd.y + fcz * camFwd.z < -reach) continue;
            double y = f[1] + 1 + 0.11;
            int nx = (int) Math.ceil(f[5] / 4f), nz = (int) Math.ceil(f[6] / 4f);
            for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
                double x0 = f[0] + f[5] * i / nx, x1 = f[0] + f[5] * (i + 1) / nx;
                double z0 = f[2] + f[6] * j / nz, z1 = f[2] + f[6] * (j + 1) / nz;
                float a00 = spread(o, x0, z0, t, maxR), a10 = spread(o, x1, z0, t, maxR);
                float a11 = spread(o, x1, z1, t, maxR), a01 = spread(o, x0, z1, t, maxR);
                if (a00 + a10 + a11 + a01 < 0.01f) continue;
                double[][] v = {{x0, z0, a00}, {x1, z0, a10}, {x1, z1, a11}, {x0, z1, a01}};
                // Without single, both windings are emitted so the quad shows from either side.
                for (int wave = 0; wave < (single ? 1 : 2); wave++) for (int qq = 0; qq < 4; qq++) {
                    double[] p = v[wave == 0 ? qq : 3 - qq];
                    float a = (float) p[2], c = mode == 0 ? 1 : a * k, al = mode == 0 ? a * k : 1;
                    buf.addVertex(pose, (float) (p[0] - cam.x), (float) (y - cam.y), (float) (p[1] - cam.z))
                            .setColor(c, c, c, Math.max(0, Math.min(1, al)))
                            .setUv((float) (locU(p[0], p[1]) / TILE), (float) (locV(p[0], p[1]) / TILE))
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(FULL).setNormal(pose, 0, 1, 0);
                }
            }
        }
    }

    /** Sky beams at rim points inside {@code maxR}, starting from {@link #BEAM_AT}; each is
     *  [x, y, z, start, height, width, phase]. */
    static List<float[]> beams(ClientLevel level, Vec3 c, Vec3 o, float maxR) {
        List<float[]> out = new ArrayList<>();
        float[][] rim = rim();
        if (rim.length == 0) return out;
        // The fixed seed gives the same layout for the same inputs. Changing the order or number
        // of random draws changes every beam.
        Random r = new Random(1414L);
        int tries = 0;
        while (out.size() < 170 && tries++ < 4000) {
            float[] p = rim[r.nextInt(rim.length)];
            // Example: maxR = 100 gives (int)(200 / 48) + 2 = 6, so tile offsets run 0..5 from the
            // lower-left tile.
            int ti = (int) Math.floor((c.x - maxR) / TILE) + r.nextInt((int) (2 * maxR / TILE) + 2);
            int tj = (int) Math.floor((c.z - maxR) / TILE) + r.nextInt((int) (2 * maxR / TILE) + 2);
            double x = (ti + p[0]) * TILE, z = (tj + p[1]) * TILE;
            double dx = x - c.x, dz = z - c.z;
            // Beams are kept 4 blocks inside maxR.
            if (dx * dx + dz * dz > (maxR - 4) * (maxR - 4)) continue;
            // The base is the motion-blocking heightmap at that column.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            double od = Math.sqrt((x - o.x) * (x - o.x) + (z - o.z) * (z - o.z));
            // Start times fall in 5.0..7.1. The 0.7 power biases draws toward later starts, and
            // points farther from o start later.
            float st = BEAM_AT + BEAM_SPREAD * (float) Math.pow(r.nextFloat(), 0.7)
                    * (0.55f + 0.45f * (float) Math.min(1, od / maxR));
            float big = r.nextFloat();
            // Heights range 18..73 and widths 0.35..2.55, with width squared in its draw so most
            // beams are thin.
            out.add(new float[]{(float) x, y, (float) z, st,
                    18 + 55 * r.nextFloat(), 0.35f + 2.2f * big * big, r.nextFloat() * 6.28f});
        }
        return out;
    }

    /** One beam: a wide dim pass and a narrow bright pass of a vertical quad spanning
     *  {@code cr}, growing upward and flickering. */
    static void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vector3f cr, float[] b, float t, boolean single) {
        float age = t - b[3];
        if (age <= 0) return;
        float grow = smooth(age / 0.35f);
        // The product of the two sines is in −1..1, so the flicker stays within 0.5..1.0.
        float flick = 0.75f + 0.25f * (float) Math.sin(t * 13 + b[6]) * (float) Math.sin(t * 7.3f + b[6] * 2);
        float in = smooth(age / 0.15f) * flick;
        Vec3 a = new Vec3(b[0], b[1] + 0.05, b[2]);
        Vec3 top = a.add(0, b[4] * grow, 0);
        for (int pass = 0; pass < 2; pass++) {
            float w = pass == 0 ? b[5] * 3.2f : b[5];
            float k = pass == 0 ? 0.35f * in : 0.9f * in;
            float rr = k, g = (pass == 0 ? 0.08f : 0.62f) * k, bl = (pass == 0 ? 0.1f : 0.62f) * k;
            Vec3 side = new Vec3(cr.x, 0, cr.z);
            // When cr has no horizontal part, the quad falls back to the world x axis.
            side = side.lengthSqr() < 1e-4 ? new Vec3(w / 2, 0, 0) : side.normalize().scale(w / 2);
            Vec3[] ps = {a.subtract(side), a.add(side), top.add(side), top.subtract(side)};
            float[] cs = {1, 1, 0, 0}; // fades to black at the top
            float[] vs = {0, 1, 1, 0};
            for (int ww = 0; ww < (single ? 1 : 2); ww++) for (int q = 0; q < 4; q++) {
                int i = ww == 0 ? q : 3 - q;
                buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                        .setColor(rr * cs[i], g * cs[i], bl * cs[i], 1).setUv(0.5f, vs[i])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
            }
        }
    }

    /** Contour polylines in normalized tile coordinates, from floor_contours.json; empty when
     *  the resource is missing or unreadable. */
    private static float[][] contours() {
        if (contourPts == null) {
            contourPts = new float[0][];
            try (InputStream in = SealFloor.class.getResourceAsStream("/assets/ronova/seal/floor_contours.json")) {
                if (in != null) {
                    JsonArray a = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("contours");
                    contourPts = new float[a.size()][];
                    for (int i = 0; i < contourPts.length; i++) {
                        JsonArray l = a.get(i).getAsJsonArray();
                        float[] f = new float[l.size() * 2];
                        for (int k = 0; k < l.size(); k++) {
                            f[k * 2] = l.get(k).getAsJsonArray().get(0).getAsFloat();
                            f[k * 2 + 1] = l.get(k).getAsJsonArray().get(1).getAsFloat();
                        }
                        contourPts[i] = f;
                    }
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("seal floor_contours.json: {}", e.toString());
            }
        }
        return contourPts;
    }

    /** Curtain runs along the contour lines, tiled in the local frame and cut to {@code maxR};
     *  each run is [x, y, z, arc, start] per point. */
    static List<float[]> curtains(ClientLevel level, Vec3 c, Vec3 o, float maxR) {
        List<float[]> out = new ArrayList<>();
        float[][] cs = contours();
        double cu = locU(c.x, c.z), cv = locV(c.x, c.z);
        // The tiles are laid out in the caster's local (u, v) frame, so the contour pattern turns
        // with the look direction.
        int t0 = (int) Math.floor((cu - maxR) / TILE), t1 = (int) Math.floor((cu + maxR) / TILE);
        int s0 = (int) Math.floor((cv - maxR) / TILE), s1 = (int) Math.floor((cv + maxR) / TILE);
        int id = 0;
        for (int ti = t0; ti <= t1; ti++) for (int tj = s0; tj <= s1; tj++) for (float[] l : cs) {
            List<Float> cur = new ArrayList<>();
            float arc = 0;
            double px = Double.NaN, pz = 0;
            for (int k = 0; k < l.length / 2; k++) {
                double lu = (ti + l[k * 2]) * TILE, lv = (tj + l[k * 2 + 1]) * TILE;
                double x = worldX(lu, lv), z = worldZ(lu, lv);
                double dx = x - c.x, dz = z - c.z;
                // Curtains are kept 3 blocks inside maxR.
                boolean in = dx * dx + dz * dz < (maxR - 3) * (maxR - 3);
                if (!Double.isNaN(px)) {
                    double step = Math.hypot(x - px, z - pz);
                    if (step < 0.9 && in) continue; // skip points closer than 0.9 blocks
                    // The arc advances only from the last kept point, and it restarts its gap
                    // count after a run is broken.
                    arc += (float) step;
                }
                if (!in) {
                    flush(out, cur, id++); // leaving the radius ends the run
                    px = Double.NaN;
                } else {
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
                    double od = Math.sqrt((x - o.x) * (x - o.x) + (z - o.z) * (z - o.z));
                    // Start times fall in about 5.53..7.1. Example: at the origin with noise 0.5,
                    // st = 5 + 2.1 × 0.4 = 5.84.
                    float st = BEAM_AT + BEAM_SPREAD * (0.25f + 0.45f * (float) Math.min(1, od / maxR)
                            + 0.3f * vnoise(arc * 0.06f + id * 3.1f, 5));
                    cur.add((float) x); cur.add((float) y); cur.add((float) z);
                    // Offsetting arc by id × 37 gives each run its own noise phase in at().
                    cur.add(arc + id * 37); cur.add(st);
                    px = x; pz = z;
                }
            }
            flush(out, cur, id++);
        }
        return out;
    }

    /** Keeps runs of at least two points. */
    private static void flush(List<float[]> out, List<Float> cur, int id) {
        // Each point is five floats, so 10 floats means two points.
        if (cur.size() >= 10) {
            float[] f = new float[cur.size()];
            for (int i = 0; i < f.length; i++) f[i] = cur.get(i);
            out.add(f);
        }
        cur.clear();
    }

    /** Two passes of a glowing curtain strip; the colour fades to black at the top. */
    static void curtain(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, float[] l, float t, float boost,
                        boolean single) {
        int n = l.length / 5;
        for (int pass = 0; pass < 2; pass++) for (int k = 0; k < n - 1; k++) {
            float[] a = at(l, k, t, pass, boost), b = at(l, k + 1, t, pass, boost);
            if (a[3] + b[3] < 0.01f) continue;
            int ia = k * 5, ib = (k + 1) * 5;
            int side = side(l, ia, ib, cam, single);
            if (side < 0) continue;
            float[][] ps = {{l[ia], l[ia + 1] + 0.12f, l[ia + 2]}, {l[ib], l[ib + 1] + 0.12f, l[ib + 2]},
                    {l[ib], l[ib + 1] + 0.12f + b[4], l[ib + 2]}, {l[ia], l[ia + 1] + 0.12f + a[4], l[ia + 2]}};
            float[][] cs = {a, b, {0, 0, 0}, {0, 0, 0}};
            // For side 2 only winding 0 is drawn; otherwise only the winding that faces the camera
            // is drawn.
            for (int w = side == 2 ? 0 : side; w < (side == 2 ? 1 : side + 1); w++) for (int q = 0; q < 4; q++) {
                int i = w == 0 ? q : 3 - q;
                float[] cc = cs[i];
                buf.addVertex(pose, (float) (ps[i][0] - cam.x), (float) (ps[i][1] - cam.y), (float) (ps[i][2] - cam.z))
                        .setColor(Math.min(1, cc[0]), Math.min(1, cc[1]), Math.min(1, cc[2]), 1)
                        .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                        .setNormal(pose, 0, 1, 0);
            }
        }
    }

    /** Translucent base coat of a curtain strip, fading out toward the top. */
    static void curtainBase(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, float[] l, float t, float boost,
                            boolean single) {
        int n = l.length / 5;
        for (int k = 0; k < n - 1; k++) {
            float[] a = at(l, k, t, 0, boost), b = at(l, k + 1, t, 0, boost);
            if (a[3] + b[3] < 0.01f) continue;
            int ia = k * 5, ib = (k + 1) * 5;
            int side = side(l, ia, ib, cam, single);
            if (side < 0) continue;
            float[][] ps = {{l[ia], l[ia + 1] + 0.12f, l[ia + 2]}, {l[ib], l[ib + 1] + 0.12f, l[ib + 2]},
                    {l[ib], l[ib + 1] + 0.12f + b[4], l[ib + 2]}, {l[ia], l[ia + 1] + 0.12f + a[4], l[ia + 2]}};
            // Base alpha is brightness × 1.4, capped at 0.92; the top vertices have alpha 0.
            float aa = Math.min(0.92f, a[3] * 1.4f), ab = Math.min(0.92f, b[3] * 1.4f);
            float[][] cs = {{0.95f, 0.14f + 0.12f * Math.min(1, a[3]), 0.18f + 0.1f * Math.min(1, a[3]), aa},
                    {0.95f, 0.14f + 0.12f * Math.min(1, b[3]), 0.18f + 0.1f * Math.min(1, b[3]), ab},
                    {0.9f, 0.1f, 0.14f, 0}, {0.9f, 0.1f, 0.14f, 0}};
            for (int w = side == 2 ? 0 : side; w < (side == 2 ? 1 : side + 1); w++) for (int q = 0; q < 4; q++) {
                int i = w == 0 ? q : 3 - q;
                float[] cc = cs[i];
                buf.addVertex(pose, (float) (ps[i][0] - cam.x), (float) (ps[i][1] - cam.y), (float) (ps[i][2] - cam.z))
                        .setColor(cc[0], cc[1], cc[2], cc[3]).setUv(0.5f, 0.5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                        .setNormal(pose, 0, 1, 0);
            }
        }
    }

    /** Camera forward, read by {@link #side} to drop segments behind the camera. */
    static Vec3 viewFwd = Vec3.ZERO;

    /** -1 = segment behind the camera, 2 = single winding, otherwise the winding (0 or 1)
     *  that faces the camera. */
    private static int side(float[] l, int ia, int ib, Vec3 cam, boolean single) {
        double ax = l[ia] - cam.x, az = l[ia + 2] - cam.z;
        double bx = l[ib] - cam.x, bz = l[ib + 2] - cam.z;
        double ay = l[ia + 1] - cam.y, by = l[ib + 1] - cam.y;
        // A segment is dropped only when both ends are more than 3 blocks behind the camera. While
        // viewFwd is zero, nothing is dropped.
        if (ax * viewFwd.x + ay * viewFwd.y + az * viewFwd.z < -3
                && bx * viewFwd.x + by * viewFwd.y + bz * viewFwd.z < -3) return -1;
        if (single) return 2;
        double dx = l[ib] - l[ia], dz = l[ib + 2] - l[ia + 2];
        // The sign of the horizontal cross product of the segment and the camera-to-start vector
        // gives the side the camera is on.
        return -dz * -ax + dx * -az > 0 ? 0 : 1;
    }

    /** [r, g, b, brightness, height] of curtain point {@code k} at time t. Pass 0 is the tall
     *  dim layer, pass 1 the short bright one; noise patches make bright spots tall. */
    private static float[] at(float[] l, int k, float t, int pass, float boost) {
        float arc = l[k * 5 + 3], st = l[k * 5 + 4];
        float age = t - st;
        if (age <= 0) return new float[]{0, 0, 0, 0, 0};
        // Noise below 0.3 gives no patch and noise above 0.75 a full one. Outside patches,
        // brightness keeps 0.15 of its peak.
        float patch = smooth((vnoise(arc * 0.09f - t * 0.4f, 3) - 0.3f) / 0.45f);
        float flick = 0.8f + 0.2f * (float) Math.sin(t * 11 + arc * 0.7f);
        float in = smooth(age / 0.4f) * (0.15f + 0.85f * patch) * flick * boost;
        // Pass 0 heights reach at most 3 + 26 + 5 = 34 blocks; pass 1 is 0.35 of that, about 11.9.
        float h = (pass == 0 ? 1.0f : 0.35f) * smooth(age / 0.6f)
                * (3 + 26 * patch * patch + 5 * vnoise(arc * 0.3f, t * 1.3f));
        float br = pass == 0 ? 0.55f * in : 1.1f * in;
        float g = pass == 0 ? 0.1f : 0.6f, b = pass == 0 ? 0.12f : 0.62f;
        return new float[]{br, g * br, b * br, br, h};
    }

    static final Identifier BLAST_DARK = Ronova.id("textures/entity/fx/seal_blast_dark.png");
    static final Identifier BLAST = Ronova.id("textures/entity/fx/seal_blast.png");
    static final Identifier BLAST_HIT = Ronova.id("textures/entity/fx/seal_blast_hit.png");
    static final Identifier BLAST_TORN = Ronova.id("textures/entity/fx/seal_blast2.png");
    static final Identifier SHARDS = Ronova.id("textures/entity/fx/seal_shards.png");
    static final Identifier BLAST_BOTTOM = Ronova.id("textures/entity/fx/seal_blast_bottom.png");
    static final Identifier BLAST_STREAKS = Ronova.id("textures/entity/fx/seal_blast_streaks.png");

    /** Short flash starting {@link #BLAST_IN} before the shatter. */
    static float blastHit(float t, float shatter) {
        float s = t - (shatter - BLAST_IN);
        // The flash rises over 0.02 and falls from 0.10 to 0.16 after it starts, so it is over by
        // shatter − 0.29.
        return smooth(s / 0.02f) * (1 - smooth((s - 0.10f) / 0.06f));
    }

    /** Base coat: fades in before the shatter and out half a second after it. */
    static float blastBase(float t, float shatter) {
        float s = t - shatter;
        // Full from shatter − 0.37 to shatter + 0.5, and gone at shatter + 0.6.
        return smooth((s + 0.45f) / 0.08f) * (1 - smooth((s - 0.50f) / 0.10f));
    }

    /** Dark coat, starting {@link #BLAST_HOLD} − {@link #BLAST_IN} after the shatter. */
    static float blastDark(float t, float shatter) {
        // With the current values s = t − shatter − 0.05. The coat is full from +0.15, fades from
        // +0.60 and is gone at +0.75.
        float s = t - shatter - BLAST_HOLD + BLAST_IN;
        return smooth(s / 0.10f) * (1 - smooth((s - 0.55f) / 0.15f));
    }

    static final int SHARD_N = 90;
    static final float SHARD_AT = 0.08f;

    /** Seeded shard particles: 40% start just below the seam, the rest are scattered above
     *  it. Bigger shards rise faster. */
    static float[][] shards(long seed) {
        Random r = new Random(seed);
        float[][] out = new float[SHARD_N][];
        for (int i = 0; i < SHARD_N; i++) {
            boolean below = r.nextFloat() < 0.4f;
            float x = r.nextFloat() * 2.3f - 1.15f;
            // Shards below the seam start in −1.40..−1.05, the others in −1.30..0.80, so need is
            // always at least 0.55.
            float y = below ? -1.05f - r.nextFloat() * 0.35f : -1.30f + r.nextFloat() * 2.1f;
            // Size: mostly small (0.02–0.05), with a tail up to 0.14.
            float u = r.nextFloat();
            float size = u < 0.6f ? 0.02f + r.nextFloat() * 0.03f
                       : u < 0.9f ? 0.05f + r.nextFloat() * 0.04f
                                  : 0.09f + r.nextFloat() * 0.05f;
            // Size 0.02 maps to 0 and 0.14 to 1.
            float depth = (size - 0.02f) / 0.12f; // 0 small → 1 big
            float vy = (1.0f + 6.0f * (float) Math.pow(depth, 1.5)) * (0.85f + r.nextFloat() * 0.3f);
            float vx = (r.nextFloat() - 0.5f) * (0.2f + 0.8f * depth);
            float wobble = r.nextFloat() < 0.6f ? 3 + r.nextFloat() * 8 : 0; // per-particle tumble
            float decel = (0.05f + r.nextFloat() * 0.25f) * (0.5f + depth);
            // Cap the deceleration so the shard still reaches y = 1.35, then solve
            // vy·t − vy·decel·t² = need for the exit time.
            float need = 1.35f - y;
            // A shard starting with upward speed vy and slowing as vy·t − vy·decel·t² peaks at vy
            // / (4·decel). Keeping decel at or below vy / (4·need) lets that peak reach y = 1.35,
            // and the 0.85 factor keeps the square root below strictly positive. The cap is always
            // above zero, because vy > 0 and need is at least 0.55.
            decel = Math.min(decel, vy / (4.0f * need) * 0.85f);
            // This is the smaller root, the first time the shard crosses 1.35. Example: y = −1.05
            // gives need = 2.4; with vy = 1 and decel = 0.05 the root is √0.52 ≈ 0.721, so tExit ≈
            // 2.79.
            float tExit = (vy - (float) Math.sqrt(vy * vy - 4 * vy * decel * need)) / (2 * vy * decel);
            // Delay is up to 0.5 for shards below the seam and up to 0.1 for the rest. Index 10
            // adds 0.1 to the exit time.
            out[i] = new float[]{x, y, vx, vy, size, 0.1f + 1.6f * depth, r.nextFloat() * 6.2832f,
                (r.nextFloat() - 0.5f) * 6, r.nextInt(16), below ? r.nextFloat() * 0.5f : r.nextFloat() * 0.1f,
                tExit + 0.1f, decel, wobble, r.nextFloat() * 6.2832f, 0.55f + r.nextFloat() * 0.45f};
        }
        return out;
    }

    /** Inner glow: rises with the beams from {@link #BEAM_AT} and adds the explosion. */
    static float innerGlow(float t, float shatter) {
        // Capped at 1, so the beam part (0.75) and the explosion part (0.6) cannot overshoot
        // together.
        return Math.min(1, 0.75f * smooth((t - BEAM_AT) / BEAM_SPREAD) + 0.6f * explosion(t, shatter));
    }

    /** Explosion intensity from {@link #EXPL_AT} until shortly after the shatter. */
    static float explosion(float t, float shatter) {
        // The explosion rises from 7.05 over 0.6 and falls from shatter + 0.15 over 0.9.
        return smooth((t - EXPL_AT) / 0.6f) * (1 - smooth((t - shatter - 0.15f) / 0.9f));
    }
}
