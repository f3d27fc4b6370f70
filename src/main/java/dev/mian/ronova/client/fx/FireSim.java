/*
 * A square-cell fluid grid for flame effects: callers inject dye, brightness, ink and velocity
 * with ribbon and emit, advance the flow with step, and rasterize it with render.
 * overlayCoronaRings then blends rings and a corona into the same ARGB buffer, so it must run
 * after render has filled it. All per-cell arrays share one row-major layout and are read by every
 * method. step swaps several field references with scratch buffers, so an array obtained before a
 * step may no longer be the live field afterwards.
 */
package dev.mian.ronova.client.fx;

import java.util.Random;

/** 2D grid-based "stable fluids" flame field. */
final class FireSim {
    /**
     * RGB triples in 0..1. emit blends entries 0 and 3, and callers may pass any entry as a ribbon
     * colour.
     */
    static final float[][] SCARLETS = {
            {1.000f, 0.118f, 0.039f}, {0.925f, 0.078f, 0.102f}, {1.000f, 0.235f, 0.071f},
            {0.863f, 0.031f, 0.157f}, {1.000f, 0.173f, 0.118f}, {0.949f, 0.275f, 0.157f},
    };
    private static final float[] DARK = {0.251f, 0.000f, 0.047f};
    /**
     * Crimson is the rim colour of the dye below its solid body and the edge colour of ink. It
     * also tints ink in the soft look.
     */
    private static final float[] CRIMSON = {0.480f, 0.000f, 0.060f};
    private static final float[] BLACK = {0.030f, 0.000f, 0.010f};

    /**
     * dx is the side of one cell in blocks, so the grid is nx*dx wide and ny*dx tall.
     */
    final int nx, ny; final float dx;
    /**
     * Each array holds nx*ny cells indexed k = j*nx + i, with row j = 0 at the top. They are not
     * final because step swaps them with the tmp buffers.
     */
    private float[] u, v, dr, dg, db, dl, ink, noise, tmpA, tmpB, tmpC, tmpD, tmpP, div, aw;
    private final float[] gx, gy;                     // per-cell centre pos, block units, +x right, +y up
    /**
     * diss decays dye and brightness on each advection, and damp decays velocity and ink. For
     * example, 0.982^60 ≈ 0.34, so about a third of un-replenished dye remains after 60 steps.
     */
    private final float diss = 0.982f, damp = 0.978f, vort = 0.7f;
    /**
     * Speed cap in blocks per unit time, compared as a squared speed in step.
     */
    private static final float VMAX = 45f;
    /**
     * Jacobi sweeps per pressure solve. More sweeps give a more nearly divergence-free flow, at
     * linear cost.
     */
    private final int jacobi = 16;

    FireSim(int nx, int ny, float widthBlocks, long seed) {
        this.nx = nx; this.ny = ny; this.dx = widthBlocks / nx;
        int n = nx * ny;
        u = new float[n]; v = new float[n]; dr = new float[n]; dg = new float[n]; db = new float[n];
        dl = new float[n]; ink = new float[n]; noise = new float[n]; tmpA = new float[n]; tmpB = new float[n];
        tmpC = new float[n]; tmpD = new float[n]; tmpP = new float[n]; div = new float[n]; aw = new float[n];
        gx = new float[n]; gy = new float[n];
        Random rs = new Random(seed);
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            // Cell centres are shifted so the grid centre sits at the origin. For example, nx = 64
            // and width 8 gives dx = 0.125 and gx = -3.9375 for i = 0.
            gx[k] = (i + 0.5f - nx / 2f) * dx;
            gy[k] = (ny / 2f - j - 0.5f) * dx;        // +y = up
            noise[k] = rs.nextFloat();
        }
        // Two blur passes smooth the white noise before it is stretched to exactly 0..1. The max
        // with 1e-6 guards a field whose values are all equal.
        for (int it = 0; it < 2; it++) blur(noise, tmpA);
        float mn = 1, mx = 0;
        for (float f : noise) { mn = Math.min(mn, f); mx = Math.max(mx, f); }
        for (int k = 0; k < n; k++) noise[k] = (noise[k] - mn) / Math.max(1e-6f, mx - mn);
    }

    /**
     * Averages the four neighbours, excluding the centre, and repeats edge cells past the border.
     * Results go to tmp first so every read sees unblurred values; tmp must be at least f.length.
     */
    private void blur(float[] f, float[] tmp) {
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            tmp[k] = 0.25f * (f[j * nx + Math.max(0, i - 1)] + f[j * nx + Math.min(nx - 1, i + 1)]
                    + f[Math.max(0, j - 1) * nx + i] + f[Math.min(ny - 1, j + 1) * nx + i]);
        }
        System.arraycopy(tmp, 0, f, 0, f.length);
    }

    /** Pushes a tapering ribbon of dye (or ink) and velocity along a line. len in blocks. */
    void ribbon(float ox, float oy, float ang, float len, float w, float speed, float[] col, boolean dark, float bright) {
        // Full-strength injection, amt = 1.
        ribbon(ox, oy, ang, len, w, speed, col, dark, bright, 1.0f);
    }
    void ribbon(float ox, float oy, float ang, float len, float w, float speed, float[] col, boolean dark, float bright, float amt) {
        float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        for (int k = 0; k < gx.length; k++) {
            // pr is the projection of the cell onto the segment as a fraction of len, clamped to
            // 0..1. ddx and ddy are then the offset to the closest point on the segment.
            float pr = ((gx[k] - ox) * cs + (gy[k] - oy) * sn) / len;
            pr = pr < 0 ? 0 : Math.min(1f, pr);
            float ddx = gx[k] - (ox + pr * len * cs), ddy = gy[k] - (oy + pr * len * sn);
            // The Gaussian half-width tapers from w/2 at the root to 0.35*w/2 at the tip.
            float wdt = w * 0.5f * (0.35f + 0.65f * (float) Math.pow(1 - pr, 0.7));
            float g = (float) Math.exp(-(ddx * ddx + ddy * ddy) / (2 * wdt * wdt));
            // g < 0.01 means the cell lies beyond about 3.03 half-widths from the segment and is
            // left untouched.
            if (g < 0.01f) continue;
            // Since g ≤ 1, drag never exceeds 0.7*amt. Target speed rises from 0.6*speed at the
            // root to 1.2*speed at the tip.
            float drag = Math.min(1f, g * 0.7f) * amt, sp = speed * (0.6f + 0.6f * pr);
            u[k] = u[k] * (1 - drag) + cs * sp * drag; v[k] = v[k] * (1 - drag) + sn * sp * drag;
            // Taking the max keeps repeated calls from piling up past 1.3*g*amt. A dark ribbon
            // writes only ink, not colour or brightness.
            if (dark) ink[k] = Math.max(ink[k], g * 1.3f * amt);
            else {
                dr[k] = Math.max(dr[k], g * col[0] * 1.3f * amt);
                dg[k] = Math.max(dg[k], g * col[1] * 1.3f * amt);
                db[k] = Math.max(db[k], g * col[2] * 1.3f * amt);
                // dl holds brightness scaled by density; render divides it by the strongest colour
                // channel to recover a 0..1 brightness.
                dl[k] = Math.max(dl[k], g * 1.3f * bright * amt);
            }
        }
    }

    /** Injects scarlet dye, brightness and ink along an elliptical ring, pushing velocity outwards. */
    void emit(float t, float strength, float speed) {
        // A non-positive strength also skips the outward velocity push.
        if (strength <= 0f) return;
        float[] c1 = SCARLETS[0], c2 = SCARLETS[3];
        for (int k = 0; k < gx.length; k++) {
            // Dividing x by 4.6 and y by 2.0 turns the ring at r ≈ 1.02 into an ellipse of about
            // 4.7 by 2.0 blocks half-axes. Cells beyond r = 3.2 are skipped.
            float ex = gx[k] / 4.6f, ey = gy[k] / 2.0f, r = (float) Math.hypot(ex, ey);
            if (r > 3.2f) continue;
            float th = (float) Math.atan2(ey, ex);
            // Peaks at 1 on the ring. For example, r = 1.27 gives exp(-1) ≈ 0.37.
            float ring = (float) Math.exp(-((r - 1.02f) / 0.25f) * ((r - 1.02f) / 0.25f));
            // The three sines sum to at most 2.2 in magnitude, so dividing by 2.2 maps the result
            // into 0..1. This gives angular lobes that drift with t.
            float mod = 0.5f + 0.5f * (float) ((Math.sin(3 * th + t * 0.9) + 0.7 * Math.sin(5 * th - t * 1.3 + 1)
                    + 0.5 * Math.sin(8 * th + t * 2.1 + 2.3)) / 2.2);
            mod = (float) Math.pow(Math.max(0, Math.min(1f, mod)), 1.1);
            float src = ring * mod * strength;
            // (bx, by) is the circular, not elliptical, outward unit direction. The 1e-6 avoids
            // dividing by zero at the centre.
            float rl = (float) Math.hypot(gx[k], gy[k]) + 1e-6f, bx = gx[k] / rl, by = gy[k] / rl;
            if (src > 0.01f) {
                // hk cycles the hue between the two scarlets twice around the ring.
                float hk = 0.5f + 0.5f * (float) Math.sin(2 * th + t * 0.6);
                dr[k] = Math.max(dr[k], src * (c1[0] * hk + c2[0] * (1 - hk)));
                dg[k] = Math.max(dg[k], src * (c1[1] * hk + c2[1] * (1 - hk)));
                db[k] = Math.max(db[k], src * (c1[2] * hk + c2[2] * (1 - hk)));
                // Raising to the sixth power narrows the six bright lobes into sparse hot spots.
                float bl = (float) Math.pow(Math.max(0, 0.5 + 0.5 * Math.sin(6 * th + t * 1.7 + 0.9)), 6);
                dl[k] = Math.max(dl[k], src * (0.3f + 0.7f * bl));
                float dm = (float) Math.pow(Math.max(0, 0.5 + 0.5 * Math.sin(4 * th - t * 0.7 + 0.4)), 4);
                ink[k] = Math.max(ink[k], src * dm * 0.6f);
            }
            // Velocity is pushed outward even where src is below the dye threshold. Here drag is
            // at most 0.35.
            float sp = speed * (0.8f + 0.4f * mod), drag = Math.min(1f, ring * 0.35f);
            u[k] = u[k] * (1 - drag) + bx * sp * drag; v[k] = v[k] * (1 - drag) + by * sp * drag;
            // A weak outward push in the band that ramps up from r = 1 to 1.4 and down from r = 2
            // to 3. For example, r = 1.2 gives 0.5*1*0.06 = 0.03.
            float far = Math.max(0, Math.min(1, (r - 1f) / 0.4f)) * Math.max(0, Math.min(1, (3f - r) / 1f)) * 0.06f;
            u[k] = u[k] * (1 - far) + bx * speed * 1.1f * far; v[k] = v[k] * (1 - far) + by * speed * 1.1f * far;
        }
    }

    private float sample(float[] f, float x, float y) {
        // Coordinates are in cell units, with integers at cell centres. Clamping below nx-1 and
        // ny-1 keeps the +1 and +nx neighbours inside the grid.
        x = Math.max(0, Math.min(nx - 1.001f, x)); y = Math.max(0, Math.min(ny - 1.001f, y));
        int x0 = (int) x, y0 = (int) y; float fx = x - x0, fy = y - y0; int k = y0 * nx + x0;
        return f[k] * (1 - fx) * (1 - fy) + f[k + 1] * fx * (1 - fy) + f[k + nx] * (1 - fx) * fy + f[k + nx + 1] * fx * fy;
    }

    private void advect(float[] f, float[] out, float dt, float keep) {
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            // Semi-Lagrangian backtrace: x steps back by u, while y steps forward by v because
            // rows grow downward and v points up. keep applies per-step decay. u and v are read
            // live, so callers must not overwrite them until both components are advected.
            out[k] = sample(f, i - u[k] * dt / dx, j + v[k] * dt / dx) * keep;
        }
    }

    /** One Stam fluid step. */
    void step(float dt) {
        int n = nx * ny;
        // 1) vorticity per cell, then confinement force along the gradient of |vorticity|
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            int L = j * nx + Math.max(0, i - 1), R = j * nx + Math.min(nx - 1, i + 1);
            int U = Math.max(0, j - 1) * nx + i, D = Math.min(ny - 1, j + 1) * nx + i;
            // The curl dv/dx - du/dy in y-up terms. It is parked in div, which is rewritten as
            // true divergence later in the step.
            float w = 0.5f * (v[R] - v[L]) + 0.5f * (u[D] - u[U]);
            div[k] = w; aw[k] = Math.abs(w);
        }
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            int L = j * nx + Math.max(0, i - 1), R = j * nx + Math.min(nx - 1, i + 1);
            int U = Math.max(0, j - 1) * nx + i, D = Math.min(ny - 1, j + 1) * nx + i;
            float ggx = 0.5f * (aw[R] - aw[L]);
            // Gradient of |vorticity| in y-up coordinates, hence the sign flip on the row
            // difference.
            float ggy = -0.5f * (aw[D] - aw[U]);
            float gl = (float) Math.hypot(ggx, ggy) + 1e-5f;
            // Applies N × ω with N the normalized gradient. The factor 60*dt makes the per-step
            // strength equal vort at dt = 1/60, and 1e-5 keeps flat regions from dividing by zero.
            u[k] += vort * (ggy / gl) * div[k] * dt * 60f;
            v[k] += -vort * (ggx / gl) * div[k] * dt * 60f;
        }
        // 2) self advect (damped)
        advect(u, tmpA, dt, damp); advect(v, tmpB, dt, damp);
        { float[] s = u; u = tmpA; tmpA = s; s = v; v = tmpB; tmpB = s; }
        // 3) pressure projection (Jacobi), 4) subtract gradient, clamp |v|, zero velocity at walls
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            int L = j * nx + Math.max(0, i - 1), R = j * nx + Math.min(nx - 1, i + 1);
            int U = Math.max(0, j - 1) * nx + i, D = Math.min(ny - 1, j + 1) * nx + i;
            // Divergence with y up, on unit cell spacing. The pressure guess is reset to zero each
            // step.
            div[k] = 0.5f * (u[R] - u[L] - (v[D] - v[U])); tmpP[k] = 0;
        }
        for (int it = 0; it < jacobi; it++) {
            for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                int L = j * nx + Math.max(0, i - 1), R = j * nx + Math.min(nx - 1, i + 1);
                int U = Math.max(0, j - 1) * nx + i, D = Math.min(ny - 1, j + 1) * nx + i;
                // Jacobi update for the Laplacian of p equal to div. Clamped neighbours mirror the
                // edge cells.
                tmpC[k] = 0.25f * (tmpP[L] + tmpP[R] + tmpP[U] + tmpP[D] - div[k]);
            }
            // After each swap tmpP holds the latest pressure.
            float[] s = tmpP; tmpP = tmpC; tmpC = s;
        }
        float jacSpeedCap = VMAX * VMAX;
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            int k = j * nx + i;
            int L = j * nx + Math.max(0, i - 1), R = j * nx + Math.min(nx - 1, i + 1);
            int U = Math.max(0, j - 1) * nx + i, D = Math.min(ny - 1, j + 1) * nx + i;
            // Subtracts the pressure gradient, with the v sign following y-up as in the
            // divergence.
            u[k] -= 0.5f * (tmpP[R] - tmpP[L]); v[k] += 0.5f * (tmpP[D] - tmpP[U]);
            // Border cells are pinned to zero. Interior cells are scaled down to VMAX; for
            // example, u = 60, v = 0 gives kk = 0.75 and u = 45.
            if (i == 0 || i == nx - 1 || j == 0 || j == ny - 1) { u[k] = 0; v[k] = 0; }
            else {
                float sp2 = u[k] * u[k] + v[k] * v[k];
                if (sp2 > jacSpeedCap) { float kk = VMAX / (float) Math.sqrt(sp2); u[k] *= kk; v[k] *= kk; }
            }
        }
        // 5) advect passive fields along the projected velocity
        advect(dr, tmpA, dt, diss); advect(dg, tmpB, dt, diss); advect(db, tmpD, dt, diss);
        { float[] s = dr; dr = tmpA; tmpA = s; s = dg; dg = tmpB; tmpB = s; s = db; db = tmpD; tmpD = s; }
        // Brightness decays at the same rate as colour, so render's brightness-to-density ratio is
        // preserved.
        advect(dl, tmpA, dt, diss); { float[] s = dl; dl = tmpA; tmpA = s; }
        advect(ink, tmpA, dt, damp); { float[] s = ink; ink = tmpA; tmpA = s; }
        // Noise moves with the flow but never decays, so the dissolve pattern travels with the
        // flames.
        advect(noise, tmpB, dt, 1.0f); { float[] s = noise; noise = tmpB; tmpB = s; }
        // 6) clear dye and ink within two cells of the walls
        for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            // The two-cell frame is cleared every step, so anything injected there vanishes.
            if (i < 2 || i >= nx - 2 || j < 2 || j >= ny - 2) {
                int k = j * nx + i; dr[k] = dg[k] = db[k] = dl[k] = ink[k] = 0;
            }
        }
    }

    /**
     * Clamped smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float smooth(float x) { x = x < 0 ? 0 : Math.min(1f, x); return x * x * (3 - 2 * x); }

    /** Radial vignette tuning: edge width = VIG_W, falloff exponent = VIG_P. */
    static volatile float VIG_W = 0.22f;
    /**
     * These statics are shared by all instances and read once per pixel during render.
     */
    static volatile float VIG_P = 1.5f;

    /** Samples the fluid into a W*H ARGB bitmap; ink is drawn dark over the dye. */
    void render(int[] out, int W, int H, float dissolve, float opacity, float soft) {
        // width of the threshold edge
        float e = 0.03f;
        for (int j = 0; j < H; j++) {
            // Maps pixel centres onto grid coordinates. Off-grid values, such as -0.25 for the
            // first pixel when W = 2*nx, are clamped inside sample.
            float sy = (j + 0.5f) * ny / H - 0.5f;
            for (int i = 0; i < W; i++) {
                float sx = (i + 0.5f) * nx / W - 0.5f;
                float r_ = sample(dr, sx, sy), g_ = sample(dg, sx, sy), b_ = sample(db, sx, sy);
                float dens = Math.max(r_, Math.max(g_, b_));
                // br is brightness relative to the strongest colour channel, clamped to 0..1.
                float br = dens > 1e-4f ? Math.max(0, Math.min(1f, sample(dl, sx, sy) / dens)) : 0f;
                // radial vignette
                float dvx = (i + 0.5f) / W, dvy = (j + 0.5f) / H;
                float ox = (dvx - 0.5f) * 2f, oy = (dvy - 0.5f) * 2f;
                float od = (float) Math.sqrt(ox * ox + oy * oy);
                // od reaches 1 at edge midpoints and about 1.41 at corners. vig is 1 inside
                // 1-VIG_W and falls to 0 at od = 1, so corners are always transparent.
                float vig = (float) Math.pow(smooth((1f - od) / VIG_W), VIG_P);
                // ink level and noise-jittered dissolve threshold
                float inkv = Math.min(1.5f, sample(ink, sx, sy));
                float nz = sample(noise, sx, sy);
                // dissolve 0..1 raises the threshold from 0.22 to 0.92, jittered by ±0.11 of
                // noise, so denser dye survives longer.
                float thr = 0.22f + 0.70f * dissolve + 0.22f * (nz - 0.5f);
                // Alpha turns on once dens passes thr, but full colour needs dens above thr+0.28.
                // In between is the crimson rim; for example, thr = 0.22 and dens = 0.25 gives
                // shade = 1 and body = 0.
                float body = Math.max(0, Math.min(1f, (dens - (thr + 0.28f)) / e));
                float shade = Math.max(0, Math.min(1f, (dens - thr) / e));
                // Normalizing by dens makes the strongest channel 1.
                float hr = dens > 1e-4f ? r_ / dens : 0f, hg = dens > 1e-4f ? g_ / dens : 0f, hb = dens > 1e-4f ? b_ / dens : 0f;
                float lum = 0.28f + 0.72f * br;
                float rr = Math.min(1f, hr * 1.05f) * lum, rg = Math.min(1f, hg * 1.05f) * lum, rb = Math.min(1f, hb * 1.05f) * lum;
                float shd = 0.55f + 0.45f * br;
                float cr = CRIMSON[0] * shd * (1 - body) + rr * body;
                float cg = CRIMSON[1] * shd * (1 - body) + rg * body;
                float cb = CRIMSON[2] * shd * (1 - body) + rb * body;
                float a = shade;
                // ink on top, crimson edge darkening to black
                float ib = Math.max(0, Math.min(1f, (inkv - (thr + 0.30f)) / e));
                // Ink follows the same pattern as dye: ish is its coverage and ib blends its edge
                // crimson into a black core.
                float ish = Math.max(0, Math.min(1f, (inkv - thr) / e));
                float icr = CRIMSON[0] * (1 - ib) + BLACK[0] * ib, icg = CRIMSON[1] * (1 - ib) + BLACK[1] * ib, icb = CRIMSON[2] * (1 - ib) + BLACK[2] * ib;
                // Ink weight relative to combined coverage; equal dye and ink coverage gives a
                // half blend.
                float w = ish / Math.max(a + ish, 1e-4f);
                cr = cr * (1 - w) + icr * w; cg = cg * (1 - w) + icg * w; cb = cb * (1 - w) + icb * w;
                a = Math.max(a, ish);
                // soft luminous look, blended in by `soft`
                if (soft > 0f) {
                    float d1 = Math.min(1f, dens);
                    // The soft alpha ramps smoothly from dens 0.08 to 0.53.
                    float sa = (float) Math.pow(smooth((dens - 0.08f) / 0.45f), 1.1);
                    float sbr = 0.55f + 0.45f * (float) Math.sqrt(d1);
                    float sr = rr * sbr, sg = rg * sbr, sb = rb * sbr;
                    float sink = Math.min(1f, inkv * 1.4f);
                    sr = sr * (1 - sink * 0.8f) + CRIMSON[0] * sink * 0.8f; sg = sg * (1 - sink * 0.8f) + CRIMSON[1] * sink * 0.8f; sb = sb * (1 - sink * 0.8f) + CRIMSON[2] * sink * 0.8f;
                    sa = Math.max(sa, sink * 0.8f);
                    cr = cr * (1 - soft) + sr * soft; cg = cg * (1 - soft) + sg * soft; cb = cb * (1 - soft) + sb * soft;
                    a = a * (1 - soft) + sa * soft;
                }
                a *= opacity * vig;
                // soft toe for low alpha values
                a = a < 0.12f ? a * a / 0.12f : a;
                int ia = Math.max(0, Math.min(255, (int) (a * 255 + 0.5f)));
                // Alpha goes in the top byte, and colour channels are not premultiplied.
                out[j * W + i] = (ia << 24) | (clamp8(cr) << 16) | (clamp8(cg) << 8) | clamp8(cb);
            }
        }
    }

    /**
     * Blends expanding rings (scaled by {@code world}) and a wispy outer corona (scaled by {@code cor})
     * over the fire raster with an "over" blend in a fixed scarlet colour.
     */
    void overlayCoronaRings(int[] out, int W, int H, float t, float tRed, float cor, float world) {
        // Grid extents in blocks. Pixels map across them linearly, whatever the ratio of W to H.
        float wb = nx * dx, hb = ny * dx;                       // block extents
        for (int k = 0; k < out.length; k++) {
            float px = ((k % W) + 0.5f) / W - 0.5f, py = 0.5f - ((k / W) + 0.5f) / H;
            float bx = px * wb, by = py * hb;                   // block coords, +y up
            // Elliptical radius with x squashed by 1.9.
            float rr = (float) Math.hypot(bx / 1.9f, by);

            float ring = 0f;
            // A ring is born every 0.55 from tRed+0.35 and lives 1.3. For example, with t - tRed =
            // 3, k0 = 2; ring 2 has expired (u ≈ 1.19), rings 3 and 4 draw at u ≈ 0.77 and 0.35,
            // and ring 5 breaks the loop.
            int k0 = Math.max(0, (int) Math.floor((t - tRed - 0.35f - 1.3f) / 0.55f));
            for (int kk = k0; kk < 400; kk++) {
                float tb = tRed + 0.35f + 0.55f * kk; if (tb > t) break;
                // The negated test also skips NaN.
                float u = (t - tb) / 1.3f; if (!(u < 1f)) continue;
                // Radius eases out from 1.2 to 7.7 as u goes from 0 to 1.
                float R = 1.2f + 6.5f * (1f - (1f - u) * (1f - u));
                float band = (float) Math.pow(Math.max(0, 1f - Math.abs(rr - R) / (0.35f + 0.6f * u)), 0.5f);
                // Each band widens and fades as (1-u)^1.5. Overlapping rings take the maximum, not
                // the sum.
                ring = Math.max(ring, band * 0.22f * (float) Math.pow(1f - u, 1.5f) * world);
            }

            float ca = 0f;
            if (cor > 0.01f && rr > 2.3f) {
                float th = (float) Math.atan2(by, bx / 1.9f);
                // Four sines can reach ±4, so after dividing by 2.2 the clamp saturates the
                // strongest streaks.
                double st = Math.sin(23 * th + 0.3 + (rr * 1.9 - t * 5.0)) + Math.sin(37 * th + 2.1 + (rr * 2.6 - t * 6.5))
                        + Math.sin(59 * th + 4.0 + (rr * 3.1 - t * 8.0)) + Math.sin(17 * th + 1.1 + (rr * 1.4 - t * 4.0));
                float sv = (float) Math.pow(Math.max(0, Math.min(1, 0.5 + 0.5 * st / 2.2)), 2.4);
                // Zero below rr = 3, full at 4.6, and fading to zero at rr = 10.
                float radial = smooth((rr - 3f) / 1.6f) * (float) Math.pow(Math.max(0, Math.min(1, 1f - (rr - 3f) / 7f)), 1.6);
                ca = sv * radial * 0.42f * cor;
            }
            float vx = ((k % W) + 0.5f) / W, vy = ((k / W) + 0.5f) / H;
            // Fades both effects to zero at every frame edge over 0.22 of the frame.
            float ba = Math.max(ring, ca) * smooth(Math.min(Math.min(vx, 1 - vx), Math.min(vy, 1 - vy)) / 0.22f);
            if (ba <= 0.003f) continue;

            int fire = out[k];
            float fa = (fire >>> 24) / 255f, fr = ((fire >> 16) & 0xFF) / 255f, fg = ((fire >> 8) & 0xFF) / 255f, fb = (fire & 0xFF) / 255f;
            float br = 0.95f, bg = 0.13f, bb = 0.07f;                 // scarlet ring/corona colour
            // The fire pixel stays in front: ring colour only shows where fire alpha is below 1,
            // and the result is divided back out of premultiplied form.
            float oa = fa + ba * (1 - fa);
            float orr = (fr * fa + br * ba * (1 - fa)) / Math.max(oa, 1e-4f);
            float og = (fg * fa + bg * ba * (1 - fa)) / Math.max(oa, 1e-4f);
            float ob = (fb * fa + bb * ba * (1 - fa)) / Math.max(oa, 1e-4f);
            out[k] = (clamp8(oa) << 24) | (clamp8(orr) << 16) | (clamp8(og) << 8) | clamp8(ob);
        }
    }

    /**
     * Rounds and clamps to 0..255. For example, 0.5 becomes 128 and 1.2 becomes 255.
     */
    private static int clamp8(float v) { return Math.max(0, Math.min(255, (int) (v * 255 + 0.5f))); }
}
