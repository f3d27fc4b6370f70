package dev.mian.ronova.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The procedural jagged-crack geometry for one corner, in flat shard-local space: MAIN cracks
 * fanning outward from the origin, web links bridging neighbouring main cracks in three bands,
 * short CHIP flecks around the origin and short FORK branches off the main cracks.
 * Pure and render-independent: emits only {@link Seg} data.
 */
public final class ShieldCrackShape {
    /** Segment kinds. */
    public static final int RADIAL = 0;
    public static final int RING = 1;
    public static final int CHIP = 2;
    public static final int FORK = 3;

    /** One crack primitive from (x0,y0) to (x1,y1); {@code d0/d1} = distance along the crack from the
     *  origin at each end, {@code w} = width/brightness weight, {@code kind} = segment kind. */
    public record Seg(float x0, float y0, float x1, float y1, float d0, float d1, float w, int kind) {}

    /** One corner. {@code segs} full geometry; {@code ix/iy} origin (shard-local); {@code nodes} a few
     *  web junction points; {@code maxD} the largest {@code d1} of all segments. */
    public record Corner(List<Seg> segs, float ix, float iy, List<float[]> nodes, float maxD) {}

    private ShieldCrackShape() {}

    /** Deterministic build — the same {@code rnd} stream yields an identical {@link Corner}. */
    public static Corner build(Random rnd) {
        List<Seg> segs = new ArrayList<>();
        List<float[]> nodes = new ArrayList<>();
        float ix = 0.004f, iy = 0.004f;                          // origin sits on the corner
        // Seven to nine main rays.
        int rays = 7 + rnd.nextInt(3);
        // A 0.03 rad margin keeps the outer rays off the shard's edges.
        double a0 = 0.03, a1 = Math.PI / 2 - 0.03;

        // Pass 1 — MAIN rays fanning from the origin. Base angles are even across the quadrant with
        // a little jitter on the inner rays; some rays are shortened.
        List<float[][]> rayPts = new ArrayList<>();              // per ray: {x, y, d} polyline samples
        double[] angs = new double[rays];
        for (int i = 0; i < rays; i++) {
            // End rays get no jitter, so the fan always spans exactly a0 to a1. Inner rays move by
            // at most 0.2 of a slot, so neighbours stay in order and pass 2 links real neighbours.
            float jit = (i == 0 || i == rays - 1) ? 0f : (rnd.nextFloat() - 0.5f) * 0.4f;
            angs[i] = a0 + (a1 - a0) * (i + jit) / (rays - 1);
        }
        for (int i = 0; i < rays; i++) {
            double ang = angs[i];
            float len = 0.24f + 0.18f * rnd.nextFloat();
            if (rnd.nextFloat() < 0.2f) len *= 0.55f;
            int n = 4 + rnd.nextInt(3);
            float[][] pts = new float[n + 1][];
            float x = ix, y = iy, r = 0f;
            pts[0] = new float[]{x, y, 0f};
            for (int k = 1; k <= n; k++) {
                // One step in four bends sharply (up to ±0.2 rad); the rest drift by at most ±0.03
                // rad.
                ang += rnd.nextFloat() < 0.25f ? (rnd.nextFloat() - 0.5f) * 0.4f : (rnd.nextFloat() - 0.5f) * 0.06f;
                // Steps average len/n, so the ray's path length averages len. The d values measure
                // distance along this path, not straight-line radius.
                float step = (len / n) * (0.75f + 0.5f * rnd.nextFloat());
                float nx = x + (float) Math.cos(ang) * step, ny = y + (float) Math.sin(ang) * step;
                float nr = r + step;
                float t = k / (float) n;
                // Using t - 1/n gives the first segment the full 2.4. The weight falls linearly
                // after that: with n = 4 the last segment gets 2.4 * (1 - 0.7 * 0.75) = 1.14.
                segs.add(new Seg(x, y, nx, ny, r, nr, 2.4f * (1f - 0.7f * (t - 1f / n)), RADIAL));
                pts[k] = new float[]{nx, ny, nr};
                // Branches grow only from the outer half of a ray.
                if (t > 0.5f && rnd.nextFloat() < 0.18f) {                         // occasional branch
                    double fa = ang + (rnd.nextBoolean() ? 1 : -1) * (0.35 + rnd.nextFloat() * 0.4);
                    fork(segs, rnd, nx, ny, fa, len * (0.18f + 0.15f * rnd.nextFloat()), nr, 1.3f * (1f - 0.5f * t));
                }
                x = nx;
                y = ny;
                r = nr;
            }
            rayPts.add(pts);
        }

        // Pass 2 — the WEB: 3 expanding bands of quadratic-bulge links between consecutive rays.
        // The bulge is offset along the direction to the origin; outer bands are sparser.
        float[] radii = {0.05f, 0.11f, 0.19f};
        for (int ri = 0; ri < radii.length; ri++) {
            float rr = radii[ri] * (0.85f + 0.3f * rnd.nextFloat());
            // Link chance per band is 0.62, 0.48 and 0.34.
            float chance = 0.62f - ri * 0.14f;
            for (int i = 0; i + 1 < rays; i++) {
                // at() measures along the path. A ray shorter than the sampled distance returns
                // null and that link is skipped.
                float[] p = at(rayPts.get(i), rr * (0.65f + 0.7f * rnd.nextFloat()));
                float[] q = at(rayPts.get(i + 1), rr * (0.65f + 0.7f * rnd.nextFloat()));
                if (p == null || q == null || rnd.nextFloat() > chance) continue;
                float mx = (p[0] + q[0]) / 2f, my = (p[1] + q[1]) / 2f;
                float dx = ix - mx, dy = iy - my, dl = (float) Math.hypot(dx, dy); // to origin
                // The factor runs from -0.6 to 0.4, so more links bow away from the origin than
                // toward it.
                float sag = (float) Math.hypot(q[0] - p[0], q[1] - p[1]) * (rnd.nextFloat() - 0.6f) * 0.12f;
                float cx = mx + dx / dl * sag, cy = my + dy / dl * sag;
                float w = 1.4f * (1f - 0.15f * ri);
                float[] prev = p;
                for (int k = 1; k <= 3; k++) {
                    float t = k / 3f;
                    float bx = (1 - t) * (1 - t) * p[0] + 2 * (1 - t) * t * cx + t * t * q[0];
                    float by = (1 - t) * (1 - t) * p[1] + 2 * (1 - t) * t * cy + t * t * q[1];
                    // Only the inner points wobble, so the link ends exactly on q.
                    bx += (rnd.nextFloat() - 0.5f) * 0.003f * (k < 3 ? 1 : 0);     // tiny wobble, endpoint snapped
                    // Every piece starts at the band distance rr and ends 0.004 further per piece.
                    // Ring timing therefore follows the band, not the link's own length.
                    segs.add(new Seg(prev[0], prev[1], bx, by, rr, rr + 0.004f * k, w, RING));
                    prev = new float[]{bx, by};
                }
                if (rnd.nextFloat() < 0.18f) nodes.add(new float[]{p[0], p[1]});
            }
        }

        // Pass 3 — CHIP flecks: tight band around the origin.
        for (int i = 0; i < 34; i++) {
            double angle = a0 + (a1 - a0) * rnd.nextFloat();
            // Chips start 0.006 to 0.041 from the origin.
            float r0 = 0.006f + rnd.nextFloat() * 0.035f;
            float x0 = ix + (float) Math.cos(angle) * r0, y0 = iy + (float) Math.sin(angle) * r0;
            double dir = rnd.nextFloat() * Math.PI * 2;
            float segLen = 0.005f + rnd.nextFloat() * 0.012f;
            segs.add(new Seg(x0, y0, x0 + (float) Math.cos(dir) * segLen, y0 + (float) Math.sin(dir) * segLen,
                    r0, r0 + segLen, 0.9f, CHIP));
        }

        // maxD covers every kind of segment, including forks and chips.
        float maxD = 0f;
        for (Seg s : segs) maxD = Math.max(maxD, s.d1());
        return new Corner(segs, ix, iy, nodes, maxD);
    }

    /** A short branch of 2–3 nearly straight segments, emitted as {@link #FORK}. */
    private static void fork(List<Seg> out, Random rnd, float x, float y, double ang, float len, float d, float w) {
        int n = 2 + rnd.nextInt(2);
        for (int k = 0; k < n; k++) {
            ang += (rnd.nextFloat() - 0.5f) * 0.3f;
            float step = len / n;
            float nx = x + (float) Math.cos(ang) * step, ny = y + (float) Math.sin(ang) * step;
            // Each further segment is 30% thinner.
            out.add(new Seg(x, y, nx, ny, d, d + step, w * (1f - 0.3f * k), FORK));
            x = nx;
            y = ny;
            d += step;
        }
    }

    /** Linear interpolation of a polyline at radius {@code r}; {@code null} if the ray is shorter. */
    private static float[] at(float[][] pts, float r) {
        // Relies on pts[0][2] == 0 and strictly increasing d, since every step is positive. The
        // denominator is never zero, and r = 0 returns the origin.
        for (int k = 1; k < pts.length; k++) if (pts[k][2] >= r) {
            float t = (r - pts[k - 1][2]) / (pts[k][2] - pts[k - 1][2]);
            return new float[]{pts[k - 1][0] + (pts[k][0] - pts[k - 1][0]) * t,
                    pts[k - 1][1] + (pts[k][1] - pts[k - 1][1]) * t};
        }
        return null;
    }
}
