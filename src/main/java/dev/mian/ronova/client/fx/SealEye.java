/*
 * Loads a layered eye description from eye.json once into static state and draws its layers as
 * camera-relative quads on a plane in world space. The data includes part boxes in canvas pixels,
 * an opening profile, optional masks, small-eye records, wave bounds and rift outlines. `ready()`
 * must succeed before any drawing, because `BOX`, the profile arrays and `cw`/`ch` are filled
 * there, and the smoothed profile caches and `gapMax` are built lazily from that profile on first
 * use. A `Plane` maps canvas (u, v, z) to world points, and holds the smoothed gaze that
 * `smallEye` reads. Most draw methods sample per-vertex alphas from the lid mask, eye mask, wave
 * mask or reveal state, then hand vertices to `quad`, `quadC`, `neon4` or `addQuad`. `hash` gives
 * fixed per-index pseudo-random values, so every tentacle, ray, spark and flow line keeps its look
 * from frame to frame.
 */
package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** eye.json 加载和平面局部量（面板坐标系的 iris 中心/粒子遮罩等）。 */
final class SealEye {
    /**
     * Holds only static state and helpers; the private constructor keeps it from being
     * instantiated.
     */
    private SealEye() {}

    /**
     * Part boxes that `ready()` reads from "parts" with no presence check, so a missing one throws
     * inside the try and leaves `BOX` empty.
     */
    static final String[] PARTS = {
        "rift", "slids", "inner", "orn", "lidlow", "irisglow", "iris", "pupil", "lidup"};
    /**
     * One 12-float record per "small" entry: the draw box (0-3), the area the mask grid spans
     * (4-7) and gaze ranges (8-11) that `smallEye` picks by the sign of `gazeU`/`gazeV`. Entry i
     * here lines up with entry i of `SMALL_MASK` and `SMALL_STAR`.
     */
    static final List<float[]> SMALL = new ArrayList<>();
    /**
     * Row-major mask grid per small eye, read by `smallMask` with the shared `smallGw`/`smallGh`
     * size.
     */
    static final List<float[]> SMALL_MASK = new ArrayList<>();
    /**
     * Per small eye, either null or {x0, y0, x1, y1, extra gaze factor}; null entries keep the
     * indices aligned with `SMALL`.
     */
    static final List<float[]> SMALL_STAR = new ArrayList<>();
    /**
     * A single grid size shared by all small eyes; each parsed entry overwrites it, so every small
     * mask grid is read with the last entry's gw/gh.
     */
    static int smallGw = 1, smallGh = 1;
    /**
     * Optional frame mask: a canvas rectangle plus a row-major grid; while `eyeMask` is null,
     * `eyeMask()` returns 1 everywhere.
     */
    private static float[] eyeMaskBox, eyeMask;
    /**
     * Column and row count of the frame mask grid.
     */
    private static int eyeMaskW, eyeMaskH;
    /**
     * u range of the wave band columns; `wTop`/`wBot` hold per-column upper and lower bounds, and
     * a negative value marks a column with no band.
     */
    private static float wx0, wx1;
    private static float[] wTop, wBot;
    /**
     * Packed light with block and sky light both at maximum, so every vertex ignores world
     * lighting.
     */
    private static final int FULL = 0xF000F0;
    /**
     * Set before parsing, so a failed load is not retried; later `ready()` calls only report
     * whether `BOX` has content.
     */
    private static boolean loaded;
    /**
     * Canvas size in the same pixel units as every box; `Plane` divides by it to map u, v into the
     * plane and to derive its aspect ratio.
     */
    static float cw = 1f, ch = 1f;
    /**
     * u range covered by the opening profile; `top`/`bot` hold the opening's upper and lower edge
     * per column, with a negative top marking a column where the opening is absent.
     */
    private static float px0, px1;
    private static float[] top = {}, bot = {};
    /**
     * Part name to {u0, v0, u1, v1} in canvas pixels, with v growing downward. It is empty when
     * the load failed, which is what `ready()` reports.
     */
    static final Map<String, float[]> BOX = new HashMap<>();
    /**
     * Lazily built smoothed opening heights, one per profile column. They are computed once from
     * whatever profile is loaded at the first `smoothGap` call.
     */
    private static float[] smoothGap;
    /**
     * Resolves a part name n to its texture under textures/entity/fx/seal/.
     */
    static Identifier tex(String n) {
        return Ronova.id("textures/entity/fx/seal/" + n + ".png");
    }


    // ======== eye.json 加载 ========

    static boolean ready() {
        // Only the first call parses; later calls return the cached outcome, which is false after
        // a missing file or a parse failure.
        if (loaded) return !BOX.isEmpty();
        loaded = true;
        // Read from the classpath; try-with-resources closes the stream on every path.
        try (InputStream in = SealEye.class.getResourceAsStream("/assets/ronova/seal/eye.json")) {
            // With no resource, `BOX` stays empty, so this and every later call return false.
            if (in == null) { Ronova.LOGGER.error("seal eye.json missing"); return false; }
            JsonObject o = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // "canvas" is [width, height].
            JsonArray c = o.getAsJsonArray("canvas");
            cw = c.get(0).getAsFloat(); ch = c.get(1).getAsFloat();
            JsonObject parts = o.getAsJsonObject("parts");
            // Optional glow boxes are stored only when present; callers such as `lidGlow` must
            // pass a part that was actually loaded.
            for (String gp : new String[]{"lidglow_up", "lidglow_low"}) { if (parts.has(gp)) {
                JsonArray b = parts.getAsJsonArray(gp);
                BOX.put(gp, new float[]{b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(), b.get(3).getAsFloat()});
            } }
            if (parts.has("lidglow")) {
                JsonArray b = parts.getAsJsonArray("lidglow");
                BOX.put("lidglow", new float[]{b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(), b.get(3).getAsFloat()});
            }
            if (parts.has("glow")) {
                JsonArray b = parts.getAsJsonArray("glow");
                BOX.put("glow", new float[]{b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(), b.get(3).getAsFloat()});
            }
            // Required boxes: an absent key yields a null array, whose first access throws and is
            // handled by the catch below.
            for (String p : PARTS) {
                JsonArray b = parts.getAsJsonArray(p);
                BOX.put(p, new float[]{b.get(0).getAsFloat(), b.get(1).getAsFloat(),
                    b.get(2).getAsFloat(), b.get(3).getAsFloat()});
            }
            // pupil -> iris center
            float[] ir = BOX.get("iris"), pu = BOX.get("pupil");
            // Moves the pupil box so that its centre matches the iris centre, keeping its size.
            // Example: iris (100,80,140,120) has centre (120,100); pupil (110,85,126,101) has
            // centre (118,93), so dx=2, dy=7 and the pupil becomes (112,92,128,108).
            float dx = (ir[0]+ir[2])/2 - (pu[0]+pu[2])/2, dy = (ir[1]+ir[3])/2 - (pu[1]+pu[3])/2;
            BOX.put("pupil", new float[]{pu[0]+dx, pu[1]+dy, pu[2]+dx, pu[3]+dy});
            // Each small entry needs "box", "area", "range", "grid", "gw" and "gh"; "star" is
            // optional.
            if (o.has("small")) for (JsonElement el : o.getAsJsonArray("small")) {
                JsonObject sm = el.getAsJsonObject();
                JsonArray bx = sm.getAsJsonArray("box"), ar = sm.getAsJsonArray("area"),
                          rg = sm.getAsJsonArray("range"), gr = sm.getAsJsonArray("grid");
                SMALL.add(new float[]{bx.get(0).getAsFloat(), bx.get(1).getAsFloat(), bx.get(2).getAsFloat(), bx.get(3).getAsFloat(),
                    ar.get(0).getAsFloat(), ar.get(1).getAsFloat(), ar.get(2).getAsFloat(), ar.get(3).getAsFloat(),
                    rg.get(0).getAsFloat(), rg.get(1).getAsFloat(), rg.get(2).getAsFloat(), rg.get(3).getAsFloat()});
                smallGw = sm.get("gw").getAsInt(); smallGh = sm.get("gh").getAsInt();
                // Grid values are copied flat; `smallMask` indexes them as row * gw + column.
                float[] g = new float[gr.size()]; for (int i = 0; i < g.length; i++) g[i] = gr.get(i).getAsFloat();
                SMALL_MASK.add(g);
                // A star needs "box" and "extra"; the record is {box, extra}.
                if (sm.has("star")) {
                    JsonObject st = sm.getAsJsonObject("star");
                    JsonArray sb = st.getAsJsonArray("box");
                    SMALL_STAR.add(new float[]{sb.get(0).getAsFloat(), sb.get(1).getAsFloat(), sb.get(2).getAsFloat(),
                        sb.get(3).getAsFloat(), st.get("extra").getAsFloat()});
                } else SMALL_STAR.add(null);
            }
            // Optional frame mask with a box, a flat grid and its gw/gh.
            if (o.has("eyemask")) {
                JsonObject em = o.getAsJsonObject("eyemask");
                JsonArray b = em.getAsJsonArray("box"), g = em.getAsJsonArray("grid");
                eyeMaskBox = new float[]{b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(), b.get(3).getAsFloat()};
                eyeMaskW = em.get("gw").getAsInt(); eyeMaskH = em.get("gh").getAsInt();
                eyeMask = new float[g.size()];
                for (int i = 0; i < eyeMask.length; i++) eyeMask[i] = g.get(i).getAsFloat();
            }
            // Optional wave band; "bot" must have at least as many entries as "top", since one
            // loop fills both by top's length.
            if (o.has("wavebox")) {
                JsonObject wb = o.getAsJsonObject("wavebox");
                wx0 = wb.get("x0").getAsFloat(); wx1 = wb.get("x1").getAsFloat();
                JsonArray a1 = wb.getAsJsonArray("top"), a2 = wb.getAsJsonArray("bot");
                wTop = new float[a1.size()]; wBot = new float[a2.size()];
                for (int i = 0; i < wTop.length; i++) { wTop[i] = a1.get(i).getAsFloat(); wBot[i] = a2.get(i).getAsFloat(); }
            }
            // Optional rift outlines: "left" then "right", each a list of [u, v] points, stored as
            // `riftLow[0]` and `riftLow[1]`. `riftFlow` reads `pts[i0+1]`, so each side needs at
            // least two points.
            if (o.has("riftlow")) {
                JsonObject rl = o.getAsJsonObject("riftlow");
                List<float[][]> sides = new ArrayList<>();
                for (String sd : new String[]{"left", "right"}) {
                    JsonArray arr = rl.getAsJsonArray(sd);
                    float[][] pts = new float[arr.size()][];
                    for (int i = 0; i < pts.length; i++) { JsonArray pt = arr.get(i).getAsJsonArray();
                        pts[i] = new float[]{pt.get(0).getAsFloat(), pt.get(1).getAsFloat()}; }
                    sides.add(pts);
                }
                riftLow = sides.toArray(new float[0][][]);
            }
            // "profile" is required; "bot" must be at least as long as "top", because the loop
            // runs over top's length.
            JsonObject pr = o.getAsJsonObject("profile");
            px0 = pr.get("x0").getAsFloat(); px1 = pr.get("x1").getAsFloat();
            JsonArray t = pr.getAsJsonArray("top"), b = pr.getAsJsonArray("bot");
            top = new float[t.size()]; bot = new float[b.size()];
            for (int i = 0; i < top.length; i++) { top[i] = t.get(i).getAsFloat(); bot[i] = b.get(i).getAsFloat(); }
        } catch (Exception e) { Ronova.LOGGER.error("seal eye.json", e); BOX.clear(); }
        return !BOX.isEmpty();
    }

    // ======== 平面：canvas 比例 + 朝向 ========

    static final class Plane {
        /**
         * c is the plane centre, x and y are unit right and up vectors in the plane, n is the unit
         * facing, and hw/hh are half extents in world units.
         */
        Vec3 c, x, y, n; float hw, hh;

        /**
         * Builds an orthonormal basis from the facing and world up, and sizes the plane from a
         * half width.
         */
        Plane(Vec3 c, Vec3 facing, float hw) {
            this.c = c;
            Vec3 f = facing.normalize();
            // up × facing gives the plane's right axis. For a nearly vertical facing (squared
            // length under 1e-4) it falls back to +X, so no near-zero vector is normalized.
            Vec3 side = new Vec3(0, 1, 0).cross(f);
            x = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // facing × right completes the basis, giving the plane's up axis.
            y = f.cross(x).normalize();
            n = f;
            this.hw = hw;
            // Half height follows the canvas aspect: cw=512, ch=256, hw=2 gives hh=1.
            this.hh = hw * ch / cw;
        }

        /**
         * u=0 maps to the left edge and u=cw to the right edge. v=0 maps to the top edge and v=ch
         * to the bottom, since canvas v grows downward. z offsets along the facing to separate
         * layers. Example: (cw/2, ch/2, 0) returns c.
         */
        Vec3 at(float u, float v, float z) {
            return c.add(x.scale((u / cw - 0.5f) * 2 * hw))
                    .add(y.scale((0.5f - v / ch) * 2 * hh))
                    .add(n.scale(z));
        }

        /**
         * Time of the last `look()` in nanoseconds; -1 before the first call, so that call uses a
         * 0.1 s step.
         */
        long gazeNs = -1;

        /**
         * Returns {centre u, centre v, radius}: the iris box centre shifted by the iris offsets,
         * with a radius of half the box width.
         */
        float[] iris() {
            float[] b = BOX.get("iris");
            return new float[]{(b[0] + b[2]) / 2 + irisDu, (b[1] + b[3]) / 2 + irisDv, (b[2] - b[0]) / 2};
        }
        /**
         * Per-plane shifts added to the iris and pupil boxes by `masked`, `irisLayer` and
         * `irisVortex`; `look()` sets all four to zero.
         */
        float irisDu, irisDv, pupilDu, pupilDv;
        /** 目光朝 target 平滑转动；iris/pupil 偏移归零。 */
    void look(Vec3 target) {
            // Smooths `gazeU`/`gazeV` toward the target's direction as seen from the iris centre.
            // The frame time is capped at 0.1 s, so a long pause moves the gaze at most about 57%
            // of the way in one call.
            long now = System.nanoTime();
            float dt = gazeNs < 0 ? 0.1f : Math.min(0.1f, (now - gazeNs) / 1e9f);
            gazeNs = now;
            float tu = 0, tv = 0;
            // A null target gives a target gaze of (0, 0), so the gaze relaxes back to centre.
            if (target != null) {
                float[] b = BOX.get("iris");
                // The direction is measured from the unshifted iris centre on the plane; when the
                // target is at that point (squared distance ≤ 1e-4), the target gaze stays 0.
                Vec3 d = target.subtract(at((b[0] + b[2]) / 2, (b[1] + b[3]) / 2, 0));
                if (d.lengthSqr() > 1e-4) {
                    d = d.normalize();
                    // The unit direction is projected on the plane axes, scaled by 1.4 and
                    // clamped: a component of 0.5 gives 0.7, and 0.8 gives 1.12, clamped to 1.
                    tu = Math.max(-1, Math.min(1, (float) d.dot(x) * 1.4f));
                    tv = Math.max(-1, Math.min(1, (float) d.dot(y) * 1.4f));
                }
            }
            // Frame-rate independent exponential smoothing with a 0.12 s time constant: at 60 fps,
            // dt≈0.0167 gives k≈0.13 per call.
            float k = 1 - (float) Math.exp(-dt / 0.12f);
            gazeU += (tu - gazeU) * k;
            gazeV += (tv - gazeV) * k;
            float[] b = BOX.get("iris"), q = BOX.get("pupil");
            float ri = (b[2] - b[0]) / 2, rp = (q[2] - q[0]) / 2;
            // The offsets are zeroed on every call, so the gaze reaches the drawing only through
            // `gazeU`/`gazeV`, which `smallEye` reads.
            pupilDu = 0f;
            pupilDv = 0f;
            irisDu = 0f;
            irisDv = 0f;
        }
        /**
         * Smoothed gaze in [-1, 1] along the plane's right (u) and up (v) axes.
         */
        float gazeU, gazeV;
    }

    // ======== 轮廓采样 ========

    private static float[] gap(float u) {
        // Returns the opening's {top, bottom} at u, or null outside (px0, px1) or when no profile
        // is loaded. Column centres sit at index + 0.5: with px0=0, px1=100 and 50 columns, u=31
        // gives f=15, so columns 15 and 16 with weight 0.
        if (top.length == 0 || u <= px0 || u >= px1) return null;
        float f = (u - px0) / (px1 - px0) * top.length - 0.5f;
        int i = Math.max(0, Math.min(top.length - 1, (int) Math.floor(f)));
        int j = Math.min(top.length - 1, i + 1);
        // If one neighbour column is absent, the other is returned as is; if both are absent, the
        // result is null.
        if (top[i] < 0 || top[j] < 0) return top[i] >= 0 ? new float[]{top[i], bot[i]}
                : top[j] >= 0 ? new float[]{top[j], bot[j]} : null;
        float k = Math.max(0, Math.min(1, f - i));
        return new float[]{top[i] + (top[j] - top[i]) * k, bot[i] + (bot[j] - bot[i]) * k};
    }

    /** 开口高度（bot - top）的平滑版本，按余弦平方加权。 */
    private static float smoothGap(float u) {
        if (smoothGap == null) {
            int n = top.length;
            float[] raw = new float[n];
            // The raw opening height per column; absent columns count as height 0, so they pull
            // the smoothed value down near the opening's ends.
            for (int i = 0; i < n; i++) raw[i] = top[i] < 0 ? 0 : bot[i] - top[i];
            smoothGap = new float[n];
            // Half window of at least 2 columns: n=120 gives w=10, so 21 taps.
            int w = Math.max(2, n / 12);
            for (int i = 0; i < n; i++) {
                float sum = 0, ws = 0;
                for (int k = -w; k <= w; k++) { int q = i + k;
                    if (q < 0 || q >= n) continue;
                    // cos² weights: 1 at the centre tap, falling toward 0 at ±w. They stay
                    // positive because |k| never reaches w+1.
                    float wk = (float) Math.cos(Math.PI / 2 * k / (w + 1));
                    sum += raw[q] * wk * wk; ws += wk * wk; }
                // Dividing by the summed weights keeps edge columns correct with fewer taps; ws is
                // never 0 because the k=0 tap always counts.
                smoothGap[i] = sum / ws;
            }
        }
        // Outside the profile's u range the smoothed height is 0; inside, it is sampled like `gap`
        // with linear interpolation.
        if (u <= px0 || u >= px1) return 0;
        float f = (u - px0) / (px1 - px0) * smoothGap.length - 0.5f;
        int i = Math.max(0, Math.min(smoothGap.length - 1, (int) Math.floor(f)));
        int j = Math.min(smoothGap.length - 1, i + 1);
        float k = Math.max(0, Math.min(1, f - i));
        return smoothGap[i] + (smoothGap[j] - smoothGap[i]) * k;
    }

    /** 上眼睑在 u 处的下移量：中间最大、两端为 0，open 越小越大。 */
    static float lidDrop(float u, float open) {
        // `gapMax` is computed once, on the first call, as the largest smoothed opening height
        // over all column centres.
        if (gapMax < 0) { gapMax = 0; for (int i = 0; i < top.length; i++)
            gapMax = Math.max(gapMax, smoothGap(px0 + (px1 - px0) * (i + 0.5f) / top.length)); }
        // s is -1 at px0, 0 at the middle and 1 at px1.
        float s = (u - (px0 + px1) * 0.5f) / ((px1 - px0) * 0.5f);
        if (Math.abs(s) >= 1) return 0;
        float k = 1 - s * s;
        // k² shapes the drop: 0 at the ends, 1 at the middle. Example: open=0.5, gapMax=40, s=0.5
        // gives k=0.75 and 0.5·40·0.5625 = 11.25 px; open=1 gives 0, and open=0 drops by the full
        // `gapMax` at the middle.
        return (1 - open) * gapMax * k * k;
    }
    /**
     * -1 means the maximum has not been computed yet.
     */
    private static float gapMax = -1;

    /**
     * Lazily built smoothed upper edge per profile column; -1 where no valid column lies in the
     * window.
     */
    private static float[] smoothTop;

    /** 上轮廓的平滑版本；无效处返回 1e9（全遮）。 */
    private static float smoothTop(float u) {
        // Plain box average over a half window of max(2, n/24) columns, skipping absent columns,
        // so the edge does not drop toward zero near gaps.
        if (smoothTop == null) {
            int n = top.length;
            smoothTop = new float[n];
            int w = Math.max(2, n / 24);
            for (int i = 0; i < n; i++) {
                float sum = 0, ws = 0;
                for (int k = -w; k <= w; k++) { int q = i + k;
                    if (q < 0 || q >= n || top[q] < 0) continue; sum += top[q]; ws++; }
                smoothTop[i] = ws > 0 ? sum / ws : -1;
            }
        }
        if (u <= px0 || u >= px1) return 1e9f;  // 范围外全遮
        float f = (u - px0) / (px1 - px0) * smoothTop.length - 0.5f;
        int i = Math.max(0, Math.min(smoothTop.length - 1, (int) Math.floor(f)));
        int j = Math.min(smoothTop.length - 1, i + 1);
        // Columns with no valid top become 1e9, so interpolating toward them pushes the lid line
        // far below every v and `mask` returns 0 there.
        float a = smoothTop[i] < 0 ? 1e9f : smoothTop[i], b = smoothTop[j] < 0 ? 1e9f : smoothTop[j];
        float k = Math.max(0, Math.min(1, f - i));
        return a + (b - a) * k;
    }

    /** 剪切遮罩：0=合上看不见，1=张开全显。 */
    static float mask(float u, float v, float open, float soft) {
        // The lid line is the smoothed upper edge plus the current drop. The result ramps from 0
        // at the line to 1 at soft pixels below it: t=50, soft=3, v=51.5 gives 0.5.
        float t = smoothTop(u) + lidDrop(u, open);  // 当前上眼睑线
        return clamp01((v - t) / soft);
    }

    private static float clamp01(float x) {
        // Clamps x into [0, 1].
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    // ======== 分层绘制 =====


    /** 整块绘制一个部件。 */
    static void flat(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                     String part, float z, float r, float g, float b, float a) {
        // One quad over the part's whole box, with texture UV 0..1, a single colour and a uniform
        // alpha; no masks apply.
        float[] q = BOX.get(part);
        Vec3 p0 = p.at(q[0], q[1], z), p1 = p.at(q[2], q[1], z);
        Vec3 p2 = p.at(q[2], q[3], z), p3 = p.at(q[0], q[3], z);
        quad(pose, buf, cam, p0, p1, p2, p3, 0, 0, 1, 0, 1, 1, 0, 1, r, g, b, a, a, a, a);
    }

    /** 部件按网格逐顶点乘眼睑遮罩绘制（iris/pupil 带偏移）。 */
    static void masked(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                       String part, float z, float open, float a, int nx, int ny) {
        float[] q = BOX.get(part);
        // Only "pupil" takes the pupil shifts, only "iris" and "irisglow" take the iris shifts,
        // and every other part is unshifted.
        float du = part.equals("pupil") ? p.pupilDu : (part.equals("irisglow") || part.equals("iris")) ? p.irisDu : 0f;
        float dv = part.equals("pupil") ? p.pupilDv : (part.equals("irisglow") || part.equals("iris")) ? p.irisDv : 0f;
        q = new float[]{q[0] + du, q[1] + dv, q[2] + du, q[3] + dv};
        // Lid-mask alpha at each of the (nx+1)·(ny+1) grid vertices, with a 3 px soft edge; nx and
        // ny must be positive.
        float[][] al = new float[nx + 1][ny + 1];
        for (int i = 0; i <= nx; i++) for (int j = 0; j <= ny; j++)
            al[i][j] = a * mask(q[0] + (q[2] - q[0]) * i / nx, q[1] + (q[3] - q[1]) * j / ny, open, 3);
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) {
            // Cells whose four corner alphas sum to under 0.01 are skipped, so the hidden parts of
            // the part emit no vertices.
            if (al[i][j] + al[i + 1][j] + al[i + 1][j + 1] + al[i][j + 1] < 0.01f) continue;
            float u0 = (float) i / nx, u1 = (float) (i + 1) / nx, v0 = (float) j / ny, v1 = (float) (j + 1) / ny;
            Vec3 p0 = p.at(q[0]+(q[2]-q[0])*u0, q[1]+(q[3]-q[1])*v0, z), p1 = p.at(q[0]+(q[2]-q[0])*u1, q[1]+(q[3]-q[1])*v0, z);
            Vec3 p2 = p.at(q[0]+(q[2]-q[0])*u1, q[1]+(q[3]-q[1])*v1, z), p3 = p.at(q[0]+(q[2]-q[0])*u0, q[1]+(q[3]-q[1])*v1, z);
            // UV is the cell's fraction of the grid, so the texture spans the whole shifted box.
            quad(pose, buf, cam, p0, p1, p2, p3, u0, v0, u1, v0, u1, v1, u0, v1,
                1, 1, 1, al[i][j], al[i + 1][j], al[i + 1][j + 1], al[i][j + 1]);
        }
    }

    /** 上眼睑：随 lidDrop 像窗帘一样整个往下盖。 */
    static void lid(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p, float z, float open, float a) {
        float[] q = BOX.get("lidup");
        // 96 columns let the strip follow the curved drop.
        int nx = 96;
        float[] dy = new float[nx + 1];
        for (int i = 0; i <= nx; i++) dy[i] = lidDrop(q[0] + (q[2] - q[0]) * i / nx, open);
        for (int i = 0; i < nx; i++) {
            float u0 = (float) i / nx, u1 = (float) (i + 1) / nx;
            float x0 = q[0] + (q[2]-q[0])*u0, x1 = q[0] + (q[2]-q[0])*u1;
            // The top and bottom of each column shift by the same drop, so the texture slides down
            // whole and bends with the lid line instead of stretching.
            Vec3 p0 = p.at(x0, q[1] + dy[i], z), p1 = p.at(x1, q[1] + dy[i + 1], z);
            Vec3 p2 = p.at(x1, q[3] + dy[i + 1], z), p3 = p.at(x0, q[3] + dy[i], z);
            quad(pose, buf, cam, p0, p1, p2, p3, u0, 0, u1, 0, u1, 1, u0, 1, 1, 1, 1, a, a, a, a);
        }
    }

    /** 虹膜周围向外扩散的同心波纹环。 */
    static void waves(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                      float z, float open, float t, float a, float r, float g, float b) {
        float[] ir = p.iris();
        // Four rings, a quarter period apart, each sweeping outward from 1.02 to 1.95 iris radii
        // every 3.2 s.
        final int rings = 4;
        final int seg = 96;
        final float period = 3.2f;
        float maxR = ir[2] * 1.95f;
        // 三道：外发光、亮线、最亮的芯。
        float[][] passes = {
            {0.060f, 1.00f, 0.55f, 0.55f, 0.90f},
            {0.028f, 1.00f, 0.85f, 0.85f, 1.00f},
            {0.013f, 1.00f, 1.00f, 1.00f, 1.00f},
        };
        for (int k = 0; k < rings; k++) {
            // Phase of ring k: at t=1.6, k=1 it is 0.5+0.25=0.75, giving rad = 1.02r + 0.95r·0.75
            // ≈ 1.73r.
            float ph = (t / period + (float) k / rings) % 1f;
            float rad = ir[2] * 1.02f + (maxR - ir[2]) * ph;
            // Fades in over the first 6% of the sweep and decays as (1-ph)^1.3, so rings whose
            // alpha falls below 0.01 are skipped.
            float al0 = 0.35f * a * smooth01(ph / 0.06f) * (float) Math.pow(1 - ph, 1.3);
            if (al0 < 0.01f) continue;
            // 扩散时逐渐断裂：每一环用各自的随机相位决定缺口位置。
            float brk = Math.max(0f, Math.min(1f, (ph - 0.04f) / 0.42f)) * 1.15f;
            // cyc changes each time ring k starts a new sweep, so every sweep draws fresh break
            // positions from `hash`.
            int cyc = (int) Math.floor(t / period + (float) k / rings) * rings + k;
            float o1 = hash(cyc, 71) * 6.283f, o2 = hash(cyc, 72) * 6.283f;
            // The noise frequencies are rounded to integers when used, so the angular noise
            // matches across 0 and 2π and the ring has no seam.
            float f1 = 5f + 4f * hash(cyc, 73), f2 = 11f + 6f * hash(cyc, 74);
            // Each pass is {width factor, r, g, b, alpha factor}; they draw wide to narrow on the
            // same ring.
            for (float[] ps : passes) {
                // 扩散时逐渐变细。
                float thin = ps[0] < 0.30f ? 0.8f : 0.5f;
                float wid = ir[2] * ps[0] * thin * (1f - 0.7f * smooth01(ph / 0.85f)) + 0.15f;
                // With the three passes listed, every pass uses a thinning factor of 0.8 and 3
                // strips across the ring's width.
                int segN = 120, lat = ps[0] > 0.30f ? 2 : 3;
                float[][] prev = null;
                for (int s2 = 0; s2 <= segN; s2++) {
                    double ang = Math.PI * 2 * s2 / segN;
                    float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                    float nz = 0.5f + 0.3f * (float) Math.sin(ang * Math.round(f1) + o1)
                                    + 0.2f * (float) Math.sin(ang * Math.round(f2) + o2);
                    // Where the noise is above the break threshold the ring stays (keep→1). As the
                    // threshold rises, the gaps widen from the noise minima.
                    float keep = smooth01((nz - brk) / 0.22f + 0.5f);
                    float[][] cur = new float[lat + 1][3];  // {u,v,alpha}
                    for (int l = 0; l <= lat; l++) {
                        float off = -wid + 2 * wid * l / lat;
                        float cu = ir[0] + cs * (rad + off), cv = ir[1] + sn * (rad + off);
                        cur[l][0] = cu; cur[l][1] = cv;
                        // Vertex alpha also takes the frame mask and the wave band, so rings are
                        // clipped to the band under the lid.
                        cur[l][2] = al0 * ps[4] * keep * eyeMask(cu, cv) * waveMask(cu, cv, open);
                    }
                    if (prev != null) for (int l = 0; l < lat; l++) {
                        float m00 = prev[l][2], m01 = prev[l + 1][2], m10 = cur[l][2], m11 = cur[l + 1][2];
                        // Quads whose four corner values sum to under 0.004 are skipped.
                        if (m00 + m01 + m10 + m11 < 0.004f) continue;
                        float v0 = (float) l / lat, v1 = (float) (l + 1) / lat;
                        neon4(pose, buf, cam, p.at(prev[l][0], prev[l][1], z), p.at(cur[l][0], cur[l][1], z),
                              p.at(cur[l + 1][0], cur[l + 1][1], z), p.at(prev[l + 1][0], prev[l + 1][1], z),
                              v0, v1, m00, m10, m11, m01, ps[1], ps[2], ps[3]);
                    }
                    prev = cur;
                }
            }
        }
    }

    /** 四顶点发光条带，亮度乘进颜色；正反两面各画一次（single 时只画一面）。 */
    private static void neon4(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Vec3 a0, Vec3 b0, Vec3 b1, Vec3 a1,
                              float v0, float v1, float ma0, float mb0, float mb1, float ma1,
                              float r, float g, float b) {
        // Brightness goes into the colour, capped at 1, while alpha stays 1. U is fixed at 0.5 and
        // v runs from v0 to v1 across the strip.
        Vec3[] ps = {a0, b0, b1, a1};
        float[] v = {v0, v0, v1, v1}, m = {ma0, mb0, mb1, ma1};
        // The second pass repeats the vertices in reverse order, so the strip faces both ways;
        // when `single` is set, only the first winding is written.
        for (int w = 0; w < (single ? 1 : 2); w++) for (int k = 0; k < 4; k++) {
            int i = w == 0 ? k : 3 - k;
            buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                .setColor(Math.min(1f, r * m[i]), Math.min(1f, g * m[i]), Math.min(1f, b * m[i]), 1f)
                .setUv(0.5f, v[i]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

    /** 同 neon4，只是两端各一个亮度。 */
    private static void neon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 a0, Vec3 b0, Vec3 b1, Vec3 a1, float m0, float m1, float r, float g, float b) {
        Vec3[] ps = {a0, b0, b1, a1};
        float[] v = {0, 0, 1, 1};
        float[] m = {m0, m1, m1, m0};
        for (int w = 0; w < (single ? 1 : 2); w++) for (int k = 0; k < 4; k++) {
            int i = w == 0 ? k : 3 - k;
            // 亮度乘进颜色，alpha 恒为 1。
            buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                .setColor(Math.min(1f, r * m[i]), Math.min(1f, g * m[i]), Math.min(1f, b * m[i]), 1f)
                .setUv(0.5f, v[i]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

    /** 虹膜内旋转闪烁的光芒。 */
    static void glimmerRays(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                            float z, float open, float t, float a) {
        float[] ir = p.iris();
        // Fourteen rays evenly spaced around the iris, each jittered by up to 0.4 rad.
        int n = 14;
        for (int i = 0; i < n; i++) {
            float h = hash(i, 1), h2 = hash(i, 2);
            // Ray angles turn at 0.25-0.45 rad/s, with even and odd rays turning in opposite
            // directions.
            double ang = (Math.PI * 2 * i / n) + h * 0.4 + t * (0.25 + 0.2 * h2) * (i % 2 == 0 ? 1 : -1);
            // Each ray twinkles at its own 2.2-4.7 rad/s with its own phase; squaring the twinkle
            // keeps the rays dim most of the time.
            float tw = 0.5f + 0.5f * (float) Math.sin(t * (2.2 + 2.5 * h) + h2 * 6.28);
            float al = a * tw * tw * (0.15f + 0.25f * h);
            if (al < 0.01f) continue;
            // Rays run from 0.22 of the iris radius out to 0.75-0.95 of it.
            float r0 = ir[2] * 0.22f, r1 = ir[2] * (0.75f + 0.2f * h2);
            float w = ir[2] * (0.05f + 0.04f * h);
            float cu = (float) Math.cos(ang), sv = (float) Math.sin(ang);
            int seg = 8;
            float[] prev = null;  // {lu,lv,ru,rv,al}
            for (int k = 0; k <= seg; k++) {
                float s = (float) k / seg;
                float rr = r0 + (r1 - r0) * s;
                // Each ray tapers to 15% of its base width at the tip.
                float ww = w * (1 - s * 0.85f);
                float u = ir[0] + cu * rr, v = ir[1] + sv * rr;
                // The envelope along the ray is sin(π·min(1, 1.1s+0.05)): about 0.16 at the root,
                // 1 near s≈0.82 and 0 at the tip. It is multiplied by the lid mask.
                float m = al * mask(u, v, open, 3) * (float) Math.sin(Math.PI * Math.min(1f, s * 1.1f + 0.05f));
                // The edge points sit ±ww along the perpendicular (-sin, cos), stored with this
                // sample's alpha.
                float[] cur = {u - sv * ww, v + cu * ww, u + sv * ww, v - cu * ww, m};
                // Segments where both ends are below 0.005 are skipped.
                if (prev != null && (m > 0.005f || prev[4] > 0.005f))
                    addQuad(pose, buf, cam, p.at(prev[0], prev[1], z), p.at(cur[0], cur[1], z),
                            p.at(cur[2], cur[3], z), p.at(prev[2], prev[3], z), prev[4], m);
                prev = cur;
            }
        }
    }

    /** 虹膜纹理按 rot 旋转 UV 绘制。 */
    static void irisLayer(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                          float z, float open, float a, float rot) {
        float[] q0 = BOX.get("iris");
        float[] q = {q0[0] + p.irisDu, q0[1] + p.irisDv, q0[2] + p.irisDu, q0[3] + p.irisDv};
        int n = 32;
        // The geometry stays on the shifted iris box, while the UV is rotated about (0.5, 0.5) by
        // rot. Example: rot=π/2 gives cs=0, sn=1, so the box corner (1, 0) samples texel (1, 1).
        float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
        float[][] al = new float[n + 1][n + 1];
        for (int i = 0; i <= n; i++) for (int j = 0; j <= n; j++)
            al[i][j] = a * mask(q[0]+(q[2]-q[0])*i/n, q[1]+(q[3]-q[1])*j/n, open, 3);
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
            // Cells whose corner alphas sum to under 0.01 emit nothing.
            if (al[i][j]+al[i+1][j]+al[i+1][j+1]+al[i][j+1] < 0.01f) continue;
            int[][] c = {{i,j},{i+1,j},{i+1,j+1},{i,j+1}};
            Vec3[] ps = new Vec3[4];
            float[] uu = new float[4], vv = new float[4], aa = new float[4];
            for (int k = 0; k < 4; k++) {
                float s = (float) c[k][0] / n, w = (float) c[k][1] / n;
                ps[k] = p.at(q[0] + (q[2]-q[0])*s, q[1] + (q[3]-q[1])*w, z);
                float du = s - 0.5f, dv = w - 0.5f;
                uu[k] = 0.5f + du * cs - dv * sn;
                vv[k] = 0.5f + du * sn + dv * cs;
                aa[k] = al[c[k][0]][c[k][1]];
            }
            quad(pose, buf, cam, ps[0], ps[1], ps[2], ps[3],
                uu[0], vv[0], uu[1], vv[1], uu[2], vv[2], uu[3], vv[3],
                1, 1, 1, aa[0], aa[1], aa[2], aa[3]);
        }
    }

    /** iris + vortex effect. */
    static void irisVortex(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                           float z, float open, float a, float t) {
        float[] q0 = BOX.get("iris");
        float[] q = {q0[0] + p.irisDu, q0[1] + p.irisDv, q0[2] + p.irisDu, q0[3] + p.irisDv};
        float cx = (q[0]+q[2])/2, cy = (q[1]+q[3])/2;
        float R = (q[2]-q[0])/2;
        // 14 rings by 48 sectors of a polar mesh over the iris disk.
        int nr = 14, ns = 48;
        for (int i = 0; i < nr; i++) {
            float r0 = (float) i / nr, r1 = (float) (i + 1) / nr;
            // The ring twist turns steadily at -0.7 rad/s, plus a slow wobble that is strongest at
            // the centre (factor 1-r) and absent at the rim.
            float w0 = -t * 0.7f - 0.25f * (float) Math.sin(t * 0.8f) * (1 - r0);
            float w1 = -t * 0.7f - 0.25f * (float) Math.sin(t * 0.8f) * (1 - r1);
            for (int j = 0; j < ns; j++) {
                double a0 = Math.PI * 2 * j / ns, a1 = Math.PI * 2 * (j + 1) / ns;
                double[][] pc = {{r0, a0, w0}, {r0, a1, w0}, {r1, a1, w1}, {r1, a0, w1}};
                Vec3[] ps = new Vec3[4];
                float[] uu = new float[4], vv = new float[4], aa = new float[4];
                for (int k = 0; k < 4; k++) {
                    double rr = pc[k][0], an = pc[k][1];
                    // 旋转 + 随半径扭曲 + 轻微起伏
                    double ta = an + pc[k][2] + 0.18 * Math.sin(rr * 9 + t * 2.2) + 0.06 * Math.sin(an * 3 - t * 1.3);
                    double ru = rr * (1 + 0.05 * Math.sin(an * 4 + t * 1.7 + rr * 6));
                    float u = cx + (float) (Math.cos(an) * rr) * R;
                    float v = cy + (float) (Math.sin(an) * rr) * R;
                    ps[k] = p.at(u, v, z);
                    uu[k] = 0.5f + (float) (Math.cos(ta) * ru) * 0.5f;
                    vv[k] = 0.5f + (float) (Math.sin(ta) * ru) * 0.5f;
                    // Lid mask per vertex with a 3 px soft edge; fully masked cells are skipped
                    // below.
                    aa[k] = a * mask(u, v, open, 3);
                }
                if (aa[0] + aa[1] + aa[2] + aa[3] < 0.01f) continue;
                quad(pose, buf, cam, ps[0], ps[1], ps[2], ps[3],
                    uu[0], vv[0], uu[1], vv[1], uu[2], vv[2], uu[3], vv[3],
                    1, 1, 1, aa[0], aa[1], aa[2], aa[3]);
            }
        }
    }

    /** 瞳孔周围的红色辉光（两层）。 */
    static void pupilGlow(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                          float z, float open, float a, float t) {
        // Nothing is drawn below alpha 0.01.
        if (a < 0.01f) return;
        float[] q = BOX.get("pupil");
        // The glow centres on the pupil box as stored, which was recentred on the iris at load. It
        // does not follow `pupilDu`/`pupilDv`.
        float cx = (q[0] + q[2]) / 2, cy = (q[1] + q[3]) / 2;
        float[] ir = p.iris();
        // Brightness pulses between 0.7 and 1.0 of a.
        float k = a * (0.85f + 0.15f * (float) Math.sin(t * 2.3f));
        // layered:
        float[][] layers = {
            {ir[2] * 3.4f, ir[2] * 1.5f, 0.55f},   // outer glow
            {ir[2] * 2.0f, ir[2] * 1.1f, 0.7f},    // inner bloom
        };
        int n = 24;
        for (float[] L : layers) {
            float hw = L[0], hh = L[1], br = L[2] * k;
            for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
                float[] us = new float[4], vs = new float[4], ms = new float[4];
                int[][] c = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                float sum = 0;
                for (int m = 0; m < 4; m++) {
                    us[m] = (float) c[m][0] / n; vs[m] = (float) c[m][1] / n;
                    // The lid mask, with a 4 px soft edge, is sampled at each vertex of a 24×24
                    // grid covering the layer's rectangle.
                    ms[m] = mask(cx + (us[m] * 2 - 1) * hw, cy + (vs[m] * 2 - 1) * hh, open, 4);
                    sum += ms[m];
                }
                if (sum < 0.01f) continue;
                Vec3[] ps = new Vec3[4];
                for (int m = 0; m < 4; m++)
                    ps[m] = p.at(cx + (us[m] * 2 - 1) * hw, cy + (vs[m] * 2 - 1) * hh, z);
                // Both windings are always written here, whatever `single` is. The masked
                // brightness goes into a red-biased colour (b, 0.55b, 0.5b), with alpha 1.
                for (int w = 0; w < 2; w++) for (int m0 = 0; m0 < 4; m0++) {
                    int m = w == 0 ? m0 : 3 - m0;
                    float b = br * ms[m];
                    buf.addVertex(pose, (float) (ps[m].x - cam.x), (float) (ps[m].y - cam.y), (float) (ps[m].z - cam.z))
                        .setColor(Math.min(1f, b), Math.min(1f, b * 0.55f), Math.min(1f, b * 0.5f), 1f)
                        .setUv(us[m], vs[m]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
                }
            }
        }
    }

    // ======== 遮罩 ========

    /** 波纹可见区：上下边界之间，上边界随眼睑下移。 */
    static float waveMask(float u, float v, float open) {
        // Zero when no wave band is loaded or u is outside (wx0, wx1).
        if (wTop == null || u <= wx0 || u >= wx1) return 0;
        float f = (u - wx0) / (wx1 - wx0) * wTop.length - 0.5f;
        // Picks the nearest column (rounded), with no interpolation; an absent column hides
        // everything in it.
        int i = Math.max(0, Math.min(wTop.length - 1, Math.round(f)));
        if (wTop[i] < 0 || wBot[i] < 0) return 0;
        float top = wTop[i] + lidDrop(u, open);  // 跟着上眼睑合上
        // 2 px ramps inside both bounds, multiplied together. Example: v one pixel below the
        // lowered top and well above the bottom gives 0.5.
        return clamp01((v - top) / 2f) * clamp01((wBot[i] - v) / 2f);
    }

    /** 眼框遮罩（双线性）；未加载时为 1。 */
    static float eyeMask(float u, float v) {
        // With no frame mask loaded, nothing is clipped.
        if (eyeMask == null) return 1f;
        float[] b = eyeMaskBox;
        // Maps u, v to grid cell-centre coordinates: with 4 columns over u 0..100, u=50 gives
        // fx=1.5, so columns 1 and 2 blend half and half.
        float fx = (u - b[0]) / (b[2] - b[0]) * eyeMaskW - 0.5f;
        float fy = (v - b[1]) / (b[3] - b[1]) * eyeMaskH - 0.5f;
        // Points more than half a cell outside the grid return 0; points inside that margin clamp
        // to the edge cells.
        if (fx < -0.5f || fy < -0.5f || fx > eyeMaskW - 0.5f || fy > eyeMaskH - 0.5f) return 0f;
        int x0 = Math.max(0, Math.min(eyeMaskW - 1, (int) Math.floor(fx)));
        int y0 = Math.max(0, Math.min(eyeMaskH - 1, (int) Math.floor(fy)));
        int x1 = Math.min(eyeMaskW - 1, x0 + 1), y1 = Math.min(eyeMaskH - 1, y0 + 1);
        float ax = clamp01(fx - x0), ay = clamp01(fy - y0);
        float a = eyeMask[y0 * eyeMaskW + x0] * (1 - ax) + eyeMask[y0 * eyeMaskW + x1] * ax;
        float c = eyeMask[y1 * eyeMaskW + x0] * (1 - ax) + eyeMask[y1 * eyeMaskW + x1] * ax;
        // Bilinear blend of the four neighbouring grid values.
        return a * (1 - ay) + c * ay;
    }

    /** 小眼形状遮罩（双线性）。 */
    private static float smallMask(int i, float u, float v) {
        float[] s = SMALL.get(i), g = SMALL_MASK.get(i);
        // Same bilinear lookup as `eyeMask`, but over the small eye's fixed area (record entries
        // 4-7) and the shared grid size.
        float fx = (u - s[4]) / (s[6] - s[4]) * smallGw - 0.5f;
        float fy = (v - s[5]) / (s[7] - s[5]) * smallGh - 0.5f;
        if (fx < -0.5f || fy < -0.5f || fx > smallGw - 0.5f || fy > smallGh - 0.5f) return 0f;
        int x0 = Math.max(0, Math.min(smallGw - 1, (int) Math.floor(fx)));
        int y0 = Math.max(0, Math.min(smallGh - 1, (int) Math.floor(fy)));
        int x1 = Math.min(smallGw - 1, x0 + 1), y1 = Math.min(smallGh - 1, y0 + 1);
        float ax = clamp01(fx - x0), ay = clamp01(fy - y0);
        float a = g[y0 * smallGw + x0] * (1 - ax) + g[y0 * smallGw + x1] * ax;
        float b = g[y1 * smallGw + x0] * (1 - ax) + g[y1 * smallGw + x1] * ax;
        return a * (1 - ay) + b * ay;
    }

    /** 小眼随目光偏移绘制；star 时画其星形高光。 */
    static void smallEye(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                         int i, float z, float a, boolean star) {
        float[] s = SMALL.get(i);
        // The gaze shift uses s[8] for leftward gaze and s[9] for rightward: gazeU=-0.5 with
        // s[8]=6 gives du=-3. Upward gaze (positive gazeV) moves v up by gazeV·s[10]; downward
        // uses s[11].
        float du = p.gazeU < 0 ? p.gazeU * s[8] : p.gazeU * s[9];
        float dv = p.gazeV > 0 ? -p.gazeV * s[10] : -p.gazeV * s[11];
        int n = 12;
        float[] b = s;
        // In star mode the star box replaces the eye box, and its extra factor adds further shift
        // in the same direction. With no star record nothing is drawn.
        if (star) { b = SMALL_STAR.get(i); if (b == null) return; du += p.gazeU * b[4]; dv -= p.gazeV * b[4]; }
        float x0 = b[0] + du, y0 = b[1] + dv, x1 = b[2] + du, y1 = b[3] + dv;
        float[][] al = new float[n + 1][n + 1];
        for (int ix = 0; ix <= n; ix++) for (int iy = 0; iy <= n; iy++) {
            float su = x0 + (x1 - x0) * ix / n, sv = y0 + (y1 - y0) * iy / n;
            // The mask is sampled at the shifted vertex positions against the fixed area, so the
            // content slides under a fixed window. The reveal state multiplies in as well.
            al[ix][iy] = a * smallMask(i, su, sv) * revealAt(su, sv)[0];
        }
        for (int ix = 0; ix < n; ix++) for (int iy = 0; iy < n; iy++) {
            // Cells whose corner alphas sum to under 0.01 are skipped.
            if (al[ix][iy] + al[ix+1][iy] + al[ix+1][iy+1] + al[ix][iy+1] < 0.01f) continue;
            float u0 = (float) ix / n, u1 = (float) (ix + 1) / n, v0 = (float) iy / n, v1 = (float) (iy + 1) / n;
            quad(pose, buf, cam, p.at(x0 + (x1 - x0) * u0, y0 + (y1 - y0) * v0, z),
                p.at(x0 + (x1 - x0) * u1, y0 + (y1 - y0) * v0, z), p.at(x0 + (x1 - x0) * u1, y0 + (y1 - y0) * v1, z),
                p.at(x0 + (x1 - x0) * u0, y0 + (y1 - y0) * v1, z),
                u0, v0, u1, v0, u1, v1, u0, v1,
                1, 1, 1, al[ix][iy], al[ix+1][iy], al[ix+1][iy+1], al[ix][iy+1]);
        }
    }

    // ======== 触须 ========

    private static final float[] TDIR = {18, 26, 34, 44, 54, 64, 162, 154, 146, 136, 126, 116,
        -18, 198, 22, 30, 39, 49, 59, 69, 158, 150, 141, 131, 121, 111, -10, 190};
    // 显现边缘参数
    static final float R_BAND = 0.16f;
    static final float R_SOFT = 0.07f;
    static final float R_RAG = 0.2f;
    static final float R_HAZE = 9.0f;

    /** mode: 0=发光底层 1=中层 2=上层 3=中层+上层。 */
    static void tentacles(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                          float z, float t, float a, float grow, int mode) {
        // Nothing is drawn below alpha 0.01.
        if (a < 0.01f) return;
        float[] ir = p.iris();
        int n = TDIR.length, seg = 36;
        Integer[] ord = new Integer[n];
        for (int q = 0; q < n; q++) ord[q] = q;
        // Tentacles are drawn in ascending order of hash(k, 66); the same value sets each one's
        // depth below. The order stays the same every frame.
        Arrays.sort(ord, (x, q) -> Float.compare(hash(x, 66), hash(q, 66)));
        // Mode 3 draws layer 1 and then layer 2 for one tentacle before moving to the next.
        int[] modes = mode == 3 ? new int[]{1, 2} : new int[]{mode};
        for (int oi = 0; oi < n; oi++) {
            int k = ord[oi];
            // Each tentacle sits up to 8 units back along the facing, by its hash; layer 2 is
            // lifted 0.02 so it lies over layer 1.
            float tz = z - hash(k, 66) * 8f;
            for (int md : modes)
                tentacle(pose, buf, cam, p, tz + (md == 2 ? 0.02f : 0f), t, a, grow, md, k, ir, seg);
        }
    }

    private static void tentacle(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                                 float z, float t, float a, float grow, int mode, int k, float[] ir, int seg) {
        // Five fixed hashes per tentacle set its angle jitter, root, length, width, wiggle speeds
        // and phase.
        float h1 = hash(k, 61), h2 = hash(k, 62), h3 = hash(k, 63), h4 = hash(k, 64), h5 = hash(k, 65);
        // The base angle is jittered by up to ±7°.
        double dir = Math.toRadians(TDIR[k] + 14 * (h1 - 0.5));
        float dx = (float) Math.cos(dir), dy = (float) Math.sin(dir);
        float nx = -dy, ny = dx;
        float rootR = ir[2] * (0.6f + 0.5f * h2);
        // The root is placed on an ellipse around the iris, stretched 2.2× horizontally and
        // squashed to 0.7× vertically.
        float rootU = ir[0] + dx * rootR * 2.2f, rootV = ir[1] + dy * rootR * 0.7f;
        // Length is 6-14 iris radii scaled by grow; at grow=0 all samples share the root point.
        float len = ir[2] * (6f + 8f * h3) * grow;
        float w0 = ir[2] * (0.15f + 0.12f * h4);
        float w1 = 1.1f + 1.3f * h5, w2 = 0.6f + 0.9f * h1, ph = h2 * 6.283f;
        // Layer 0 is the widest glow, and layers 1 and 2 are progressively narrower; layer 0 also
        // runs at a quarter of the brightness.
        float width = mode == 0 ? w0 * 0.95f : mode == 1 ? w0 * 0.72f : w0 * 0.62f;
        float br = mode == 0 ? 0.25f * a : a;
        float[] prev = null;
        for (int i = 0; i <= seg; i++) {
            float s = (float) i / seg;
            // Two travelling sine waves bend the tentacle sideways; their amplitude grows from 20%
            // at the root to 100% at the tip.
            float wig = ir[2] * 3.4f * (0.2f + 0.8f * s)
                * (0.55f * (float) Math.sin(s * 7.5f - t * w1 + ph)
                    + 0.3f * (float) Math.sin(s * 13f + t * w2 + ph * 2));
            float cu = rootU + dx * len * s + nx * wig;
            float cv = rootV + dy * len * s + ny * wig;
            float hw = width;
            // Alpha fades in between s=0.04 and 0.26 and fades out from s=0.45 to the tip.
            float al = br * (1 - smooth01((s - 0.45f) / 0.55f)) * smooth01((s - 0.04f) / 0.22f);
            float[] cur = {cu + nx * hw, cv + ny * hw, cu - nx * hw, cv - ny * hw, al};
            // Segments where both ends are below 0.005 are skipped.
            if (prev != null && (al > 0.005f || prev[4] > 0.005f)) {
                Vec3 a0 = p.at(prev[0], prev[1], z), b0 = p.at(cur[0], cur[1], z);
                Vec3 b1 = p.at(cur[2], cur[3], z), a1 = p.at(prev[2], prev[3], z);
                if (mode == 0) {
                    // 底层：红色发光。
                    neon4(pose, buf, cam, a0, b0, b1, a1, 0, 1, prev[4], al, al, prev[4], 1f, 0.08f, 0.10f);
                } else {
                    // lit：根部亮，向末端变暗。
                    float lit = 1 - smooth01(s / 0.45f), litP = 1 - smooth01((s - 1f / seg) / 0.45f);
                    // 中层=红色；上层=根部亮、末端暗。
                    float cr = mode == 1 ? 1f : 0.07f + 0.50f * lit;
                    // For layer 2, lit goes from 1 at the root to 0 by s=0.45, so the colour runs
                    // from (0.57, 0.30, 0.32) down to (0.07, 0, 0.02).
                    float cg = mode == 1 ? 0.12f : 0f + 0.30f * lit;
                    float cb = mode == 1 ? 0.14f : 0.02f + 0.30f * lit;
                    // u 固定 0.5，只沿 v 采样纹理。
                if (mode == 1) quad(pose, buf, cam, a0, b0, b1, a1, 0.5f, 0, 0.5f, 0, 0.5f, 1, 0.5f, 1,
                    cr, cg, cb, prev[4], al, al, prev[4]);
                else { float[] cP = {0.07f + 0.50f * litP, 0f + 0.30f * litP, 0.02f + 0.30f * litP}, cC = {cr, cg, cb};
                    // The previous sample's colour uses lit at s-1/seg, so each segment's colour
                    // joins the next without a step.
                    quadC(pose, buf, cam, a0, b0, b1, a1, cP, cC, prev[4], al); }
                }
            }
            // Each sample keeps its edge points and alpha for the next segment.
            prev = cur;
        }
    }

    private static float smooth01(float x) {
        // Smoothstep over x clamped to [0, 1]: 0→0, 0.25→0.156, 0.5→0.5, 1→1.
        x = x < 0 ? 0 : x > 1 ? 1 : x;
        return x * x * (3 - 2 * x);
    }

    // ======== 吸入 ========

    /**
     * 粒子从远处被吸向虹膜，拖着尾迹。
     * mode: 1=发光层（另加向内收缩的环），其他=暗色层。
     */
    static void inhale(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                       float z, float t, float s, int mode) {
        // Nothing is drawn below strength 0.01.
        if (s < 0.01f) return;
        float[] ir = p.iris();
        float R = ir[2];
        int n = 70, seg = 20;
        for (int k = 0; k < n; k++) {
            float h1 = hash(k, 81), h2 = hash(k, 82), h3 = hash(k, 83);
            // Each particle's phase comes from `SealingFx.pull`; a negative phase skips the
            // particle for this frame.
            float ph = SealingFx.pull(h3, hash(k, 84), t);
            if (ph < 0) continue;
            float far = 0.45f + 0.9f * hash(k, 85);
            // Distance shrinks with (1-ph)³ toward 1.1 iris radii. Example: far=1, ph=0.5 gives
            // R·(1.1 + 11·0.125) = 2.475R.
            float r0 = R * (1.1f + 11f * far * (1 - ph) * (1 - ph) * (1 - ph));  // 从远处加速靠近
            // The particle turns through 2.4 rad over its path, so it spirals in.
            double a0 = h2 * Math.PI * 2 + ph * 2.4;
            // Fades in over the first 12% of the path and out over the last 10%, scaled by s.
            float life = smooth01(ph / 0.12f) * (1 - smooth01((ph - 0.9f) / 0.1f)) * s;
            // The trail shrinks from 5.5R at the start to 2R at the end.
            float len = R * (2f + 3.5f * (1 - ph));  // 越近尾迹越短
            float w0 = R * (0.3f + 0.25f * h1) * (mode == 1 ? 1.7f : 1f);
            float[] prev = null;
            for (int i = 0; i <= seg; i++) {
                float q = (float) i / seg;
                float rr = r0 + len * q;
                double an = a0 - q * 0.9;  // 尾迹沿切向弯曲
                // Positions lie on an ellipse, 1.25× horizontally and 0.75× vertically, the same
                // shape as the contracting rings.
                float cu = ir[0] + (float) Math.cos(an) * rr * 1.25f;
                float cv = ir[1] + (float) Math.sin(an) * rr * 0.75f;
                float du = (float) -Math.sin(an), dv = (float) Math.cos(an);
                // Width swells from the head and narrows toward the tail end.
                float w = w0 * (float) Math.sin(Math.PI * Math.min(1f, q * 1.3f + 0.08f)) * (1 - 0.6f * q);
                float al = life * (1 - q * 0.8f) * (mode == 1 ? 0.9f : 0.95f);
                float[] cur = {cu + du * w, cv + dv * w, cu - du * w, cv - dv * w, al};
                if (prev != null && (al > 0.005f || prev[4] > 0.005f)) {
                    Vec3 a0v = p.at(prev[0], prev[1], z), b0v = p.at(cur[0], cur[1], z);
                    Vec3 b1v = p.at(cur[2], cur[3], z), a1v = p.at(prev[2], prev[3], z);
                    if (mode == 1)
                        neon4(pose, buf, cam, a0v, b0v, b1v, a1v, 0, 1, prev[4], al, al, prev[4],
                            1f, 0.08f, 0.10f);
                    else quad(pose, buf, cam, a0v, b0v, b1v, a1v, 0.5f, 0, 0.5f, 0, 0.5f, 1, 0.5f, 1,
                        0.02f, 0f, 0.005f,
                        Math.min(1f, prev[4] * 1.3f), Math.min(1f, al * 1.3f),
                        Math.min(1f, al * 1.3f), Math.min(1f, prev[4] * 1.3f));
                }
                prev = cur;
            }
        }
        // Three rings, a third of a cycle apart, each contracting over 1.1 s.
        if (mode == 1) {  // 向内收缩的环
            for (int k = 0; k < 3; k++) {
                float ph = (t / 1.1f + (float) k / 3) % 1f;
                // Radius falls from 5.6R to 1.1R along (1-ph)²; alpha follows sin(π·ph), so it is
                // 0 at both ends of the cycle.
                float rad = R * (1.1f + 4.5f * (1 - ph) * (1 - ph));
                float al = 0.35f * s * (float) Math.sin(Math.PI * ph);
                float wid = R * 0.05f;
                float[] pu = null;
                for (int i = 0; i <= 64; i++) {
                    double an = Math.PI * 2 * i / 64;
                    float cu = ir[0] + (float) Math.cos(an) * rad * 1.25f;
                    float cv = ir[1] + (float) Math.sin(an) * rad * 0.75f;
                    // The ring's width points radially, ±0.05R around the ellipse.
                    float du = (float) Math.cos(an) * wid, dv = (float) Math.sin(an) * wid;
                    float[] cur = {cu - du, cv - dv, cu + du, cv + dv};
                    if (pu != null) neon4(pose, buf, cam, p.at(pu[0], pu[1], z), p.at(cur[0], cur[1], z),
                        p.at(cur[2], cur[3], z), p.at(pu[2], pu[3], z), 0, 1, al, al, al, al, 1f, 0.12f, 0.14f);
                    pu = cur;
                }
            }
        }
    }

    // ======== 显现 ========

    static float revealP = 1f, revealT;  // revealP: 0=未显现 ~ 1=完全显现

    /** 值噪声。 */
    private static float vnoise(float x, float y) {
        // Value noise in [0, 1): hashed values at the four corners of the unit cell, blended
        // bilinearly with smoothstep weights.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy);
        // Each lattice corner maps to one integer key, ix·92821 + iy, under a fixed salt.
        float a = hash(ix * 92821 + iy, 91), b = hash((ix + 1) * 92821 + iy, 91);
        float c = hash(ix * 92821 + iy + 1, 91), d = hash((ix + 1) * 92821 + iy + 1, 91);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    /** 到虹膜中心的距离，按到画布最远角的距离归一化。 */
    private static float rdist(float u, float v) {
        float[] b = BOX.get("iris");
        float cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
        // The normaliser is the distance from the iris centre to the farthest canvas corner.
        // Example: cw=400, ch=200 with centre (150, 100) gives mx=250, my=100 and a divisor of
        // about 269.3.
        float mx = Math.max(cx, cw - cx), my = Math.max(cy, ch - cy);
        return (float) Math.sqrt((u - cx) * (u - cx) + (v - cy) * (v - cy))
            / (float) Math.sqrt(mx * mx + my * my);
    }

    /** 返回 {sharp, blur}：已显现程度与边缘模糊强度。 */
    static float[] revealAt(float u, float v) {
        if (revealP >= 1f) return new float[]{1f, 0f};
        // Smoothstepped progress moves the front from -0.16 to 1.36. That is past the farthest
        // corner even after the ±0.2 noise, so at revealP just under 1 everything is sharp.
        float s = revealP * revealP * (3 - 2 * revealP);
        float front = -0.16f + s * 1.52f;
        // Noise of ±0.2 roughens the distance, so the front advances unevenly.
        float r = rdist(u, v) + (vnoise(u * 0.012f + revealT * 0.6f, v * 0.012f - revealT * 0.9f) - 0.5f) * 2 * 0.20f;
        // Sharp is 1 at 0.15 or more inside the front and 0 within 0.08 of it. Example: front=0.6
        // (revealP=0.5) and r=0.4 gives sharp=1.
        float sharp = clamp01((front - 0.08f - r) / 0.07f);
        // Blur peaks at the front and falls to 0 at 0.16 away: with front=0.6, r=0.6 gives blur=1
        // and sharp=0.
        float blur = Math.max(0, 1 - Math.abs(r - front) / 0.16f);
        return new float[]{sharp, blur};
    }

    /** 按显现进度绘制部件：先画扭曲的模糊边缘，再画清晰部分。 */
    static void revealLayer(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                            String part, float z, float a) {
        // Once fully revealed, the part is drawn as one flat quad.
        if (revealP >= 1f) { flat(pose, buf, cam, p, part, z, 1, 1, 1, a); return; }
        float[] q = BOX.get(part);
        // A 64×28 grid over the part's box.
        int nx = 64, ny = 28;
        float[][] sh = new float[nx+1][ny+1], bl = new float[nx+1][ny+1];
        float[][] gx = new float[nx+1][ny+1], gy = new float[nx+1][ny+1];
        for (int i = 0; i <= nx; i++) for (int j = 0; j <= ny; j++) {
            float uu = q[0] + (q[2]-q[0]) * i / nx, vv = q[1] + (q[3]-q[1]) * j / ny;
            float[] rv = revealAt(uu, vv);
            sh[i][j] = rv[0] * a;
            bl[i][j] = rv[1] * rv[1] * 0.9f * (1 - rv[0] * 0.6f) * a;  // 边缘模糊，已显现的内侧淡掉
            // Vertices are displaced by up to 9 canvas px, scaled by the blur, so only the moving
            // edge is distorted.
            float h = 9f * rv[1];
            // 边缘处用噪声扰动顶点位置。
            gx[i][j] = uu + h * (vnoise(uu * 0.05f + revealT * 3.1f, vv * 0.05f) - 0.5f) * 2;
            gy[i][j] = vv + h * (vnoise(uu * 0.05f + 17f, vv * 0.05f - revealT * 2.7f) - 0.5f) * 2;
        }
        // Pass 0 draws the blurred edge on the displaced grid. Pass 1 then draws the sharp part on
        // the regular grid over it. Both passes use the same UV, so the texture warps only in pass
        // 0.
        for (int pass = 0; pass < 2; pass++) {
            float[][] al = pass == 0 ? bl : sh;
            int i = 0, j;
            for (i = 0; i < nx; i++) for (j = 0; j < ny; j++) {
                // Cells whose corner alphas sum to under 0.01 are skipped in either pass.
                if (al[i][j]+al[i+1][j]+al[i+1][j+1]+al[i][j+1] < 0.01f) continue;
                float u0 = (float) i / nx, u1 = (float) (i + 1) / nx;
                float v0 = (float) j / ny, v1 = (float) (j + 1) / ny;
                Vec3 p0 = pass == 0 ? p.at(gx[i][j],gy[i][j],z) : p.at(q[0]+(q[2]-q[0])*u0, q[1]+(q[3]-q[1])*v0, z);
                Vec3 p1 = pass == 0 ? p.at(gx[i+1][j],gy[i+1][j],z) : p.at(q[0]+(q[2]-q[0])*u1, q[1]+(q[3]-q[1])*v0, z);
                Vec3 p2 = pass == 0 ? p.at(gx[i+1][j+1],gy[i+1][j+1],z) : p.at(q[0]+(q[2]-q[0])*u1, q[1]+(q[3]-q[1])*v1, z);
                Vec3 p3 = pass == 0 ? p.at(gx[i][j+1],gy[i][j+1],z) : p.at(q[0]+(q[2]-q[0])*u0, q[1]+(q[3]-q[1])*v1, z);
                quad(pose, buf, cam, p0, p1, p2, p3, u0, v0, u1, v0, u1, v1, u0, v1,
                    1, 1, 1, al[i][j], al[i+1][j], al[i+1][j+1], al[i][j+1]);
            }
        }
    }

    // ======== 流线 ========

    /** 从开口下缘向下流出的曲线。mode: 0=暗红，其他=浅色。 */
    static void flow(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                     float z, float t, float a, int mode) {
        if (a < 0.01f) return;
        float[] ir = p.iris();
        float[] es = BOX.get("inner");
        float hh = (es[3] - es[1]) / 2, hw = (es[2] - es[0]) / 2;
        // The lines start from the opening's lower edge under the iris centre, or from the iris
        // centre plus half the inner height when the profile has no opening there.
        float cx = ir[0], botC = gap(cx) != null ? gap(cx)[1] : ir[1] + hh;
        float len = hh * 2.6f;
        // Layer 2 is drawn first and sits 0.05 behind; layers 0 and 1 follow at 0 and +0.02.
        for (int layer : new int[]{2, 0, 1}) {
            // Line counts: layer 2 has 4, layer 0 has 7 and layer 1 has 6.
            int n = layer == 2 ? 4 : 7 - layer;
            float lz = layer == 2 ? -0.05f : 0.02f * layer;
            float thick = layer == 0 ? 1f : layer == 1 ? 0.7f : 2.2f;
            for (int k = 0; k < n; k++) {
                // id stays unique across layers because k stays below 10, and it fixes each line's
                // hashes.
                int id = k + 10 * layer;
                // Start points are spread evenly over 72%, 55% or 30% of the inner half-width,
                // depending on the layer.
                float x0 = (-1f + 2f * (k + 0.5f) / n) * hw * (layer == 0 ? 0.72f : layer == 1 ? 0.55f : 0.3f);
                float u0 = cx + x0;
                float[] g0 = gap(u0), gl = gap(u0 - 6), gr = gap(u0 + 6);
                float v0 = g0 != null ? g0[1] : botC;
                // d is the lower edge's slope near the start, from samples 6 px to either side; it
                // is 0 when either sample is absent.
                float d = (gl != null && gr != null) ? (gr[1] - gl[1]) / 12f : 0f;
                float sg = Math.signum(x0), wgt = Math.abs(x0) / hw;
                // The start direction leans toward the centre in proportion to the distance from
                // it, tilts along the edge's slope and always has a downward part of 0.55. It is
                // then normalized.
                float tx = -sg * wgt, ty = -sg * d * wgt + 0.55f;
                float tl = (float) Math.hypot(tx, ty); tx /= tl; ty /= tl;
                float reach = Math.abs(x0) * 0.75f + hh * 0.4f;
                float p1u = u0 + tx * reach, p1v = v0 + ty * reach;
                float lk = 0.75f + 0.5f * hash(id, 43);
                float fe = 0.72f + 0.25f * hash(id, 44);
                // Every line ends below its start, at 30% of its offset from the centre and
                // 2.6-3.9 half-heights below the centre's edge.
                float p2u = cx + x0 * 0.3f, p2v = botC + len * lk;
                flowLine(pose, buf, cam, p, z + lz, t, a * (layer == 0 ? 1f : layer == 1 ? 0.75f : 0.6f),
                    mode, id, u0, v0, p1u, p1v, p2u, p2v, len, hh, thick, fe, false);
            }
        }
    }

    /** 沿二次贝塞尔曲线画一条流动的线。 */
    private static void flowLine(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                                 float z, float t, float a, int mode, int id,
                                 float u0, float v0, float p1u, float p1v, float p2u, float p2v,
                                 float len, float hh, float thick, float fe, boolean smear) {
        int seg = 26;
        // A per-line phase and speed (5-8) from the line's id keep neighbouring lines out of step.
        float ph = hash(id, 41) * 6.283f;
        float speed = 5f + 3f * hash(id, 42);
        Vec3 pl = null, pr = null;
        float[] cPrev = null; float aPrev = 0;
        for (int i = 0; i <= seg; i++) {
            float s = (float) i / seg, m = 1 - s;
            // Point and derivative of the quadratic Bézier through start, control and end at s.
            float bu = m * m * u0 + 2 * m * s * p1u + s * s * p2u;
            float bv = m * m * v0 + 2 * m * s * p1v + s * s * p2v;
            float du = 2 * m * (p1u - u0) + 2 * s * (p2u - p1u);
            float dv = 2 * m * (p1v - v0) + 2 * s * (p2v - p1v);
            float dl = (float) Math.hypot(du, dv) + 1e-6f;
            // Unit normal to the curve; the 1e-6 prevents division by zero when the derivative
            // vanishes.
            float nx = -dv / dl, ny = du / dl;
            float wv = (float) Math.sin(s * 7f - t * speed * 0.55 + ph);  // 慢速蛇形
            // 波峰处加粗
            float bump = (float) Math.pow(Math.max(0, wv), 3);
            // Sideways sway grows with s, so the start stays pinned to its edge.
            float sway = (0.02f * (float) Math.sin(t * 1.8 + s * 4f + ph) + 0.030f * wv * (0.3f + s)) * s * len;
            float x = bu + nx * sway, y = bv + ny * sway;
            // mode 0 宽、其他窄；向末端变细，smear 时加宽。
            float half = hh * (mode == 0 ? 0.16f : 0.05f) * (1 - 0.5f * s) * (1 + 1.1f * bump) * thick * (smear ? (mode == 0 ? 2.4f : 1.8f) * (1 + 0.8f * s) : 1f);
            float pulse = 0.7f + 0.3f * (float) Math.sin(s * 11f - t * speed + ph);
            // Fades in over the first 8% and fully out between s=0.12 and fe. Since fe is at most
            // 0.97, every line vanishes before its end point.
            float al = a * smooth01(s / 0.08f) * (1 - smooth01((s - 0.12f) / (fe - 0.12f))) * pulse;
            // ga is the colour scale for mode 0: alpha × 2.2 (× 0.75 for smear), capped at 1.
            float ga = Math.min(1f, al * (smear ? 0.75f : 2.2f));
            float[] col = mode == 0 ? new float[]{0.85f * ga, 0.08f * ga, 0.12f * ga}
                : new float[]{0.96f, 0.66f + 0.08f * bump, 0.66f + 0.08f * bump};  // 突起处更亮
            Vec3 l = p.at(x + nx * half, y + ny * half, z), r = p.at(x - nx * half, y - ny * half, z);
            // The first sample only records its edge points; each later sample closes a quad with
            // the previous one.
            if (pl != null) {
                float k = smear ? 0.4f : 1f;
                // mode 0 的透明度已乘进颜色，alpha 取 1。
                quadC(pose, buf, cam, pl, l, r, pr, cPrev, col, mode == 0 ? 1f : aPrev * k, mode == 0 ? 1f : al * k);
            }
            pl = l; pr = r; cPrev = col; aPrev = al;
        }
    }

    // ======== 裂口下沿的流线 ========

    static float[][][] riftLow = new float[0][][];
    /**
     * When true, `quad`, `quadC` and `neon4` write one winding only; `addQuad` and `pupilGlow`
     * always write both.
     */
    static boolean single;

    /** 沿 riftLow 两侧轮廓及两端之间的下缘画流线，随显现进度出现。 */
    static void riftFlow(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                          float z, float t, float a, int mode) {
        // Nothing is drawn below alpha 0.01 or without rift outlines.
        if (a < 0.01f || riftLow.length == 0) return;
        float[] es = BOX.get("inner");
        float hh = (es[3] - es[1]) / 2, len = hh * 3f;
        for (int side = 0; side < riftLow.length; side++) {
            float[][] pts = riftLow[side];
            for (int layer : new int[]{2, 0, 1}) {
                // Per side, layer 2 has 8 lines, layer 0 has 20 and layer 1 has 15.
                int n = layer == 2 ? 8 : layer == 0 ? 20 : 15;
                float lz = layer == 2 ? -0.05f : 0.02f * layer;
                float thick = layer == 0 ? 1f : layer == 1 ? 0.7f : 2.2f;
                for (int k = 0; k < n; k++) {
                    // ids 100-199 for the sides and 300 and up for the bottom edge stay clear of
                    // the 0-26 used by `flow`, so their hashes differ.
                    int id = 100 + side * 50 + layer * 15 + k;
                    float f = (k + 0.25f + 0.5f * hash(id, 45)) / n;
                    // 1-(1-f)² packs starts toward the outline's end: f=0.5 becomes 0.75.
                    f = 1 - (1 - f) * (1 - f);  // 偏向末端
                    // 第 2 层只从后半段出发
                    f = layer == 2? 0.45f + 0.53f * f : 0.06f + 0.92f * f;
                    float fi = f * (pts.length - 1);
                    // The segment index is capped at length-2, so i0+1 is always a valid point.
                    int i0 = Math.min(pts.length - 2, (int) fi);
                    float w = fi - i0;
                    float u0 = pts[i0][0] + (pts[i0 + 1][0] - pts[i0][0]) * w;
                    float v0 = pts[i0][1] + (pts[i0 + 1][1] - pts[i0][1]) * w;
                    // The tangent is taken from points two before and three after, clamped at the
                    // ends, which steadies it on short noisy segments.
                    float[] pa = pts[Math.max(0, i0 - 2)], pb = pts[Math.min(pts.length - 1, i0 + 3)];
                    float tx = pb[0] - pa[0], ty = pb[1] - pa[1];
                    float tl = (float) Math.hypot(tx, ty) + 1e-6f; tx /= tl; ty /= tl;
                    // Adding 0.55 downward and renormalizing turns each start direction down the
                    // outline.
                    ty = ty + 0.55f; tl = (float) Math.hypot(tx, ty); tx /= tl; ty /= tl;
                    float rv = revealAt(u0, v0)[0];
                    // Lines whose start is not yet revealed are skipped; partly revealed ones are
                    // scaled by the sharp value.
                    if (rv < 0.01f) continue;
                    float reach = hh * (0.9f + 0.5f * hash(id, 46)), lk = (0.35f + 1.9f * f * f) * (0.8f + 0.4f * hash(id, 43));
                    float fe = 0.72f + 0.25f * hash(id, 44);
                    float p1u = u0 + tx * reach, p1v = v0 + ty * reach;
                    // The end point drifts along the tangent and drops by len·lk; lk grows with f,
                    // so lines farther along hang longer.
                    float p2u = p1u + tx * len * 0.25f * lk, p2v = v0 + len * lk;
                    flowLine(pose, buf, cam, p, z + lz, t, a * rv * (layer == 0 ? 1f : layer == 1 ? 0.75f : 0.6f), mode, id, u0, v0 - hh * 0.04f, p1u, p1v, p2u, p2v, len, hh, thick, fe, true);
                }
            }
        }
        {   // 两侧末端之间的下缘
            // le is the last point of the first outline and re is the last point of the last
            // outline. The lines here start on the span between them.
            float[] le = riftLow[0][riftLow[0].length - 1], re = riftLow[riftLow.length - 1][riftLow[riftLow.length - 1].length - 1];
            for (int layer : new int[]{2, 0, 1}) {
                int n = layer == 2 ? 6 : layer == 0 ? 14 : 10;
                float lz = layer == 2 ? -0.05f : 0.02f * layer;
                float thick = layer == 0 ? 1f : layer == 1 ? 0.7f : 2.2f;
                for (int k = 0; k < n; k++) {
                    int id = 300 + layer * 20 + k;
                    float f = (k + 0.2f + 0.6f * hash(id, 45)) / n, c = f * 2 - 1;
                    // Starts bow downward by up to 0.3 half-heights at the middle (c=0) and none
                    // at either end.
                    float u0 = le[0] + (re[0] - le[0]) * f, v0 = le[1] + (re[1] - le[1]) * f + hh * 0.3f * (1 - Math.abs(c));  // 中间向下凸
                    float rv = revealAt(u0, v0)[0];
                    if (rv < 0.01f) continue;
                    // Lines in the middle are longest; they are 25% shorter at c=±1.
                    float lk = (1.9f + 0.5f * hash(id, 43)) * (1 - 0.25f * c * c);
                    float fe = 0.75f + 0.22f * hash(id, 44);
                    // Control and end points push outward, opposite c, so the lines fan apart from
                    // the middle.
                    float p1u = u0 - c * hh * 0.15f, p1v = v0 + hh * 0.9f, p2u = u0 - c * hh * 0.5f, p2v = v0 + len * lk;
                    flowLine(pose, buf, cam, p, z + lz, t, a * rv * (layer == 0 ? 1f : layer == 1 ? 0.75f : 0.6f), mode, id, u0, v0, p1u, p1v, p2u, p2v, len, hh, thick, fe, true);
                }
            }
        }
    }

    /** 微小光粒。 */
    static void glimmerSparks(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                              float z, float open, float t, float a) {
        float[] ir = p.iris();
        int n = 22;
        for (int i = 0; i < n; i++) {
            float h = hash(i, 3), h2 = hash(i, 4), h3 = hash(i, 5);
            // Each spark has its own 2-4.5 s period and phase offset.
            float period = 2f + 2.5f * h3, ph = ((t + h * period) / period) % 1f;
            // sin³ of the phase gives short flashes with long dark gaps.
            float al = a * (float) Math.pow(Math.sin(Math.PI * ph), 3);
            if (al < 0.01f) continue;
            double ang = h2 * Math.PI * 2 + t * (0.08 + 0.1 * h);
            // sqrt of the hash spreads the sparks evenly over the disk's area, from 0.2 to 0.92 of
            // the iris radius.
            float rr = ir[2] * (0.2f + 0.72f * (float) Math.sqrt(h));
            float u = ir[0] + (float) Math.cos(ang) * rr, v = ir[1] + (float) Math.sin(ang) * rr;
            // Sparks under the lid are dropped after masking.
            al *= mask(u, v, open, 3);
            if (al < 0.01f) continue;
            float s = ir[2] * (0.03f + 0.04f * h3) * (0.6f + 0.4f * (float) Math.sin(Math.PI * ph));
            // The brightness goes into a warm colour with alpha 1 at all four corners.
            quad(pose, buf, cam, p.at(u - s, v - s, z), p.at(u + s, v - s, z),
                p.at(u + s, v + s, z), p.at(u - s, v + s, z), 0, 0, 1, 0, 1, 1, 0, 1,
                al, al * 0.92f, al * 0.88f, 1, 1, 1, 1);
        }
    }

    // ======== 几何 ========

    /** 暖白条带，亮度乘进颜色，始终正反两面都画。 */
    private static void addQuad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                Vec3 a0, Vec3 b0, Vec3 b1, Vec3 a1, float m0, float m1) {
        // Used by `glimmerRays`: each end's brightness scales a warm white colour (1, 0.8, 0.72),
        // capped at 1, with alpha 1.
        Vec3[] ps = {a0, b0, b1, a1};
        float[] v = {0, 0, 1, 1};
        float[] m = {m0, m1, m1, m0};
        // Always writes both windings, whatever `single` is.
        for (int w = 0; w < 2; w++) for (int k = 0; k < 4; k++) {
            int i = w == 0 ? k : 3 - k;
            buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                .setColor(Math.min(1f, m[i]), Math.min(1f, 0.8f * m[i]), Math.min(1f, 0.72f * m[i]), 1f)
                .setUv(0.5f, v[i]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

    /**
     * Deterministic mix of index and salt into [0, 1): the top 24 bits of the mixed 64-bit value
     * divided by 2^24. The same (i, salt) always gives the same value, and each salt gives its own
     * sequence.
     */
    private static float hash(int i, int salt) {
        long x = i * -7046029254386353131L + salt * -4417276706812531889L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        x ^= x >>> 29;
        return (x >>> 40) / (float) (1 << 24);
    }

    /** 眼睑发光层，随 lidDrop 下移。 */
    static void lidGlow(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Plane p,
                        String part, float z, float open, float g) {
        // Same sliding strip as `lid`, using the named glow box and grey level g at alpha 1; part
        // must be a box loaded into `BOX`.
        float[] q = BOX.get(part);
        int nx = 96;
        for (int i = 0; i < nx; i++) {
            float u0 = (float) i / nx, u1 = (float) (i + 1) / nx;
            float x0 = q[0] + (q[2] - q[0]) * u0, x1 = q[0] + (q[2] - q[0]) * u1;
            // The drop is evaluated at each column edge, so adjacent columns share edges and the
            // strip stays unbroken.
            float d0 = lidDrop(x0, open), d1 = lidDrop(x1, open);
            Vec3 p0 = p.at(x0, q[1] + d0, z), p1 = p.at(x1, q[1] + d1, z);
            Vec3 p2 = p.at(x1, q[3] + d1, z), p3 = p.at(x0, q[3] + d0, z);
            quad(pose, buf, cam, p0, p1, p2, p3, u0, 0, u1, 0, u1, 1, u0, 1,
                g, g, g, 1, 1, 1, 1);
        }
    }

    /** 两端各有颜色和透明度的条带。 */
    private static void quadC(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Vec3 a0, Vec3 b0, Vec3 b1, Vec3 a1,
                              float[] c0, float[] c1, float al0, float al1) {
        // Colour is taken per end as given, while alpha is clamped to [0, 1]. U is fixed at 0.5
        // and v runs 0 to 1 across the strip.
        Vec3[] ps = {a0, b0, b1, a1};
        float[][] cs = {c0, c1, c1, c0};
        float[] as = {al0, al1, al1, al0};
        float[] v = {0, 0, 1, 1};
        for (int w = 0; w < (single ? 1 : 2); w++) for (int k = 0; k < 4; k++) {
            int i = w == 0 ? k : 3 - k;
            buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                .setColor(cs[i][0], cs[i][1], cs[i][2], Math.max(0f, Math.min(1f, as[i]))).setUv(0.5f, v[i]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

    /**
     * Common quad writer: positions are made camera-relative, every vertex is full-bright with no
     * overlay, and alpha is clamped to [0, 1].
     */
    static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                     Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                     float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                     float r, float g, float b, float a0, float a1, float a2, float a3) {
        Vec3[] ps = {p0, p1, p2, p3};
        float[][] uv = {{u0, v0}, {u1, v1}, {u2, v2}, {u3, v3}};
        float[] as = {a0, a1, a2, a3};
        // The second pass writes the same four vertices in reverse order, so the quad shows from
        // both sides unless `single` is set.
        for (int w = 0; w < (single ? 1 : 2); w++) for (int k = 0; k < 4; k++) {
            int i = w == 0 ? k : 3 - k;
            buf.addVertex(pose, (float) (ps[i].x - cam.x), (float) (ps[i].y - cam.y), (float) (ps[i].z - cam.z))
                .setColor(r, g, b, Math.max(0f, Math.min(1f, as[i])))
                .setUv(uv[i][0], uv[i][1])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

}
