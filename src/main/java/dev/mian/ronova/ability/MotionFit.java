package dev.mian.ronova.ability;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Motion model: least-squares fit on a recent position history. A falling entity gets a
 *  per-axis quadratic (parabola) fit; anything else is extrapolated linearly. */
public final class MotionFit {

    /** Number of recent samples used for a fit. */
    public static final int WINDOW = 12;

    /** A fitted motion: position now, velocity (blocks/tick), acceleration, and whether the
     *  history was treated as a falling arc. */
    public record Fit(Vec3 pos, Vec3 vel, Vec3 acc, boolean falling) {}

    /** Whether the entity is airborne under gravity: not on the ground, not a flying player, and
     *  not a bat, ghast or phantom. */
    public static boolean canFall(Entity e) {
        // Grounded or gravity-free entities are never treated as falling.
        if (e.isNoGravity() || e.onGround()) return false;
        // Creative flight and elytra gliding do not follow a gravity arc.
        if (e instanceof Player p && (p.getAbilities().flying || p.isFallFlying())) return false;
        return !(e instanceof Bat)
                && !(e instanceof Ghast)
                && !(e instanceof Phantom);
    }

    /** Vertical acceleration threshold (blocks/tick²): a fitted acceleration below this counts as
     *  a falling arc rather than level-ground movement. */
    public static final double FALL_ACC = -0.03;

    private MotionFit() {}

    /** Fits the history with t = 0 at the newest sample. Uses a quadratic fit only when the entity
     *  can fall and the vertical fit shows a falling arc; otherwise a straight line. */
    public static Fit fit(List<Vec3> hist, boolean canFall) {
        int n = hist.size();
        // Needs at least one sample; an empty history throws here.
        Vec3 last = hist.get(n - 1);
        // Two samples give their one-step displacement as the velocity. One sample gives zero
        // velocity.
        if (n < 3) {
            Vec3 v = n == 2 ? last.subtract(hist.get(0)) : Vec3.ZERO;
            return new Fit(last, v, Vec3.ZERO, false);
        }
        double[] t = new double[n];
        // Time runs from -(n-1) up to 0 (for 12 samples, -11..0). This makes the constant term the
        // fitted position now and the linear term the slope now.
        for (int i = 0; i < n; i++) t[i] = i - (n - 1);
        double[] qy = quad(t, hist, 1);
        // The quadratic y = a + b·t + c·t² has acceleration 2c. At least 4 samples are required
        // because 3 points always fit a parabola exactly, so noise would pass as an arc.
        boolean falling = canFall && n >= 4 && 2 * qy[2] < FALL_ACC; // only follow a real falling arc
        if (!falling) // linear: average displacement per sample
            return new Fit(last, last.subtract(hist.get(0)).scale(1d / (n - 1)), Vec3.ZERO, false);
        double[][] q = new double[3][];
        for (int ax = 0; ax < 3; ax++) q[ax] = quad(t, hist, ax);
        Vec3 pos = new Vec3(q[0][0], q[1][0], q[2][0]);
        // y(0) − y(−1) = a − (a − b + c) = b − c.
        Vec3 vel = new Vec3(q[0][1] - q[0][2], q[1][1] - q[1][2], q[2][1] - q[2][2]);               // fitted displacement over the last tick
        // falling is always true at this point. Only the vertical acceleration is reported;
        // horizontal curvature still shapes vel.
        Vec3 acc = falling ? new Vec3(0, 2 * q[1][2], 0) : Vec3.ZERO;
        return new Fit(pos, vel, acc, falling);
    }

    private static double comp(Vec3 v, int ax) { return ax == 0 ? v.x : ax == 1 ? v.y : v.z; }

    /** Least-squares line; coefficients as {@code {a, b, 0}}. */
    private static double[] lin(double[] t, List<Vec3> h, int ax) {
        int n = t.length;
        double st = 0, sy = 0, stt = 0, sty = 0;
        for (int i = 0; i < n; i++) {
            double y = comp(h.get(i), ax);
            st += t[i]; sy += y; stt += t[i] * t[i]; sty += t[i] * y;
        }
        double den = n * stt - st * st;
        // The zero-denominator guard yields a flat line instead of dividing by zero.
        double b = Math.abs(den) < 1e-12 ? 0 : (n * sty - st * sy) / den;
        // The third coefficient is 0 so the result has the same shape as quad's.
        return new double[]{(sy - b * st) / n, b, 0};
    }

    /**
     * Least-squares quadratic y = a + b·t + c·t² on one axis, solved via the 3×3 normal equations
     * with partial-pivot Gaussian elimination. Returns {@code {a, b, c}}; degenerate input
     * falls back to linear.
     */
    private static double[] quad(double[] t, List<Vec3> h, int ax) {
        double s0 = t.length, s1 = 0, s2 = 0, s3 = 0, s4 = 0, y0 = 0, y1 = 0, y2 = 0;
        for (int i = 0; i < t.length; i++) {
            double x = t[i], y = comp(h.get(i), ax), x2 = x * x;
            s1 += x; s2 += x2; s3 += x2 * x; s4 += x2 * x2;
            y0 += y; y1 += x * y; y2 += x2 * y;
        }
        // Augmented normal equations: each row pairs the sums of t^(i+j) with the sum of t^i·y.
        double[][] m = {{s0, s1, s2, y0}, {s1, s2, s3, y1}, {s2, s3, s4, y2}};
        // Gauss–Jordan: each pivot clears its column both above and below, leaving a diagonal
        // matrix that is divided out at the end.
        for (int c = 0; c < 3; c++) { // partial pivot + eliminate
            int p = c;
            for (int r = c + 1; r < 3; r++) if (Math.abs(m[r][c]) > Math.abs(m[p][c])) p = r;
            double[] tmp = m[c]; m[c] = m[p]; m[p] = tmp;
            // A near-zero pivot means the system is degenerate, so the straight-line fit is used
            // instead.
            if (Math.abs(m[c][c]) < 1e-12) return lin(t, h, ax);
            for (int r = 0; r < 3; r++) {
                if (r == c) continue;
                double f = m[r][c] / m[c][c];
                for (int k = c; k < 4; k++) m[r][k] -= f * m[c][k];
            }
        }
        return new double[]{m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
    }

}
