package dev.mian.ronova.client.look;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side skirt motion per avatar:
 * <ul>
 *   <li>{@link Pose#drag} — a damped spring that trails the body's velocity, with lift
 *       when moving and buoyancy in water.</li>
 *   <li>{@link Pose#ground} — a grid of floor heights around the feet ({@link Ground}).</li>
 * </ul>
 *
 * <p>Everything is integrated in <b>seconds</b>; the animation clock is in {@code age}
 * ticks, so it is converted at the boundary ({@code /20}) and nowhere else.
 */
public final class SkirtPhysics {

    /** Drag per unit of velocity, in air and in water, and its soft cap. */
    private static final double GAIN = 0.55;
    private static final double GAIN_WATER = 0.95;
    private static final double DRAG_MAX = 3.0;
    /** Upward lift from forward and sideways speed. */
    private static final double LIFT_MAX = 1.1, LIFT_V = 5.0, LIFT_SIDE = 0.35;
    /** Upward target offset when fully in water. */
    private static final double BUOYANCY = 0.6;

    /** Spring natural frequency (rad/s) and damping ratio: moving, at rest, in water. */
    private static final double OMEGA = 3.2, ZETA = 0.42;
    private static final double OMEGA_REST = 7.0, ZETA_REST = 0.72, REST_V = 0.7;
    private static final double OMEGA_WATER = 2.2, ZETA_WATER = 0.95;

    /** Relaxation time constants in seconds: velocity speed-up/stop, ground descent/landing, water. */
    private static final double SMOOTH_T = 0.25, STOP_T = 0.07;
    private static final double GROUND_T = 0.55, LAND_T = 0.18, LAND_KILL_T = 0.06;
    private static final double WATER_T = 0.35;
    /** How far below the feet the downward ground probe reaches (blocks). */
    private static final double GROUND_PROBE = 6.0;

    private static final double FLUTTER_V0 = 1.0, FLUTTER_MAX = 0.28, FLUTTER_IDLE = 0.07, FLUTTER_WATER = 0.2;
    private static final double TELEPORT = 8.0;

    /** Largest spring integration substep (1/240 s). */
    private static final double MAX_STEP = 1.0 / 240.0;

    /** {@code top} holds the surface height (world y) of each block column; NaN = no surface found.
     *  Grid layout: {@code index = bx * N + bz}. */
    public static final class Ground {
        static final int R = 4, N = 2 * R + 1;
        final float[] top = new float[N * N];
        int cx, cz;
        double feetX, feetY, feetZ, smooth;
        float yawCos, yawSin, centerPx;

        /** Model-space offset (px) → floor depth in model px; falls back to the center value. */
        public float px(float ux, float uz) {
            // Sixteen model px make one block. Model x runs opposite to world x, so it is negated
            // before the yaw rotation.
            float mx = -ux / 16f, mz = uz / 16f;
            float wx = mx * yawCos + mz * yawSin, wz = -mx * yawSin + mz * yawCos;
            // Grid cell relative to the feet column, shifted by R so the feet column is cell (R,
            // R). Cells outside the 9×9 grid fall back to centerPx.
            int bx = (int) Math.floor(feetX + wx) - cx + R, bz = (int) Math.floor(feetZ + wz) - cz + R;
            if (bx < 0 || bz < 0 || bx >= N || bz >= N) return centerPx;
            float t = top[bx * N + bz];
            if (Float.isNaN(t)) return centerPx;
            // Adding smooth makes the cell under the feet report the smoothed depth instead of the
            // raw probe.
            double d = feetY - t + smooth;
            // Worked example: feet 0.5 blocks above the surface with smooth 0 gives 24 + 8 = 32
            // px.
            return (float) (24.0 + d * 16.0);
        }

        /** {@link #px} without smoothing or center fallback: no surface here → 120. */
        public float rawPx(float ux, float uz) {
            float mx = -ux / 16f, mz = uz / 16f;
            float wx = mx * yawCos + mz * yawSin, wz = -mx * yawSin + mz * yawCos;
            int bx = (int) Math.floor(feetX + wx) - cx + R, bz = (int) Math.floor(feetZ + wz) - cz + R;
            float t = bx < 0 || bz < 0 || bx >= N || bz >= N ? Float.NaN : top[bx * N + bz];
            // 120 equals 24 + GROUND_PROBE × 16, the depth at the probe's full reach.
            if (Float.isNaN(t)) return 120f;
            return (float) (24.0 + (feetY - t) * 16.0);
        }
    }

    /**
     * Per-avatar state. d and dv are the spring's displacement and velocity in the world frame; t
     * is the last stepped time in seconds.
     */
    private static final class Body {
        double t;
        final Vector3d pos = new Vector3d(), vel = new Vector3d();
        final Vector3d d = new Vector3d(), dv = new Vector3d();
        double ground, water;
        final Ground field = new Ground();
        boolean onGround, started;
        double lastSeen;
    }

    private static final Map<Integer, Body> BODIES = new HashMap<>();

    /**
     * Also drops the debug snapshot so debug() cannot show a removed body.
     */
    public static void clear() { BODIES.clear(); last = null; lastBody = null; }

    private SkirtPhysics() {}

    private static Body lastBody;

    /** Drag in model space, ground depth in model px, flutter amount, time (s), water blend, ground grid. */
    public record Pose(Vector3f drag, float groundPx, float flutter, float time, float water, Ground ground) {}

    private static Pose last;

    public static String debug() {
        Body b = lastBody;
        Pose p = last;
        if (b == null || p == null) return "skirt: -";
        return String.format(Locale.ROOT,
                "skirt: vel=%.2f,%.2f,%.2f dragW=%.2f,%.2f,%.2f dragM=%.2f,%.2f,%.2f ground=%.2f water=%.2f onGround=%b",
                b.vel.x, b.vel.y, b.vel.z, b.d.x, b.d.y, b.d.z,
                p.drag.x, p.drag.y, p.drag.z, b.ground, b.water, b.onGround);
    }

    /**
     * Advances one body by the time since its last sample and returns its pose.
     * A body is reset when first seen or when the clock jumps back by more than a second.
     */
    public static Pose sample(AvatarRenderState state) {
        double t = state.ageInTicks / 20.0;
        Body b = BODIES.computeIfAbsent(LookKey.of(state.id), k -> new Body());
        // A backward jump of under a second skips the reset. dt then stays negative, so nothing is
        // stepped until the clock passes b.t again.
        if (!b.started || t < b.t - 1.0) {
            b.started = true;
            b.t = t;
            b.pos.set(state.x, state.y, state.z);
            b.vel.zero(); b.d.zero(); b.dv.zero();
            b.ground = 0; b.water = state.isInWater ? 1 : 0;
        }

        double dt = t - b.t;
        if (dt > 1e-5) {
            // After a long gap the position is re-anchored and velocity zeroed, so the gap is not
            // read as movement.
            if (dt > 0.5) {
                b.pos.set(state.x, state.y, state.z);
                b.vel.zero();
            } else if (dt > 0.25) {
                // Only the capped share of the move is left for the step, matching its dt.
                b.pos.lerp(new Vector3d(state.x, state.y, state.z), 1.0 - 0.25 / dt);
            }
            // The step is capped at 0.25 s, which is at most 60 substeps of MAX_STEP.
            step(b, state, Math.min(dt, 0.25));
            b.t = t;
        }
        b.lastSeen = System.nanoTime() / 1e9;
        prune(b.lastSeen);

        // Simulated in world frame: rotate into the body frame, then flip x and y into model space.
        Vector3f m = new Vector3f((float) b.d.x, (float) b.d.y, (float) b.d.z);
        m.rotateY((float) Math.toRadians(-(180.0 - state.bodyRot)));
        m.set(-m.x, -m.y, m.z);

        double speed = b.vel.length();
        double flutterAir = FLUTTER_IDLE + FLUTTER_MAX * Math.tanh(Math.max(0, speed - FLUTTER_V0) / 6.0);
        double flutterWater = FLUTTER_WATER + 0.14 * Math.tanh(speed / 4.0);
        float flutter = (float) (flutterAir + (flutterWater - flutterAir) * b.water);

        lastBody = b;
        // 16 px per block, so a ground distance of 0.5 gives 32 px.
        last = new Pose(m, (float) (24.0 + b.ground * 16.0), flutter, (float) t, (float) b.water, b.field);
        return last;
    }

    /** Once there are 16 or more bodies, drops those not seen within 10 seconds. */
    private static void prune(double now) {
        // The threshold and age are compared against a shared wall clock in both directions.
        if (BODIES.size() < 16) return;
        Iterator<Body> it = BODIES.values().iterator();
        while (it.hasNext()) {
            Body b = it.next();
            if (now - b.lastSeen > 10.0 || b.lastSeen - now > 10.0) it.remove();
        }
    }

    private static void step(Body b, AvatarRenderState state, double dt) {
        // --- velocity from the position delta, smoothed; a large jump counts as a teleport.
        Vector3d np = new Vector3d(state.x, state.y, state.z);
        Vector3d delta = new Vector3d(np).sub(b.pos);
        b.pos.set(np);
        // A move of more than 8 blocks in one step zeroes velocity instead of producing a huge
        // drag spike.
        if (delta.length() > TELEPORT) {
            b.vel.zero();
        } else {
            Vector3d nv = new Vector3d(delta).div(dt);
            // Settling into a stop is faster than getting up to speed.
            double tau = nv.lengthSquared() < b.vel.lengthSquared() ? STOP_T : SMOOTH_T;
            // The exponential factor keeps smoothing independent of frame rate. For example, dt
            // 0.05 with tau 0.25 moves about 18% of the way.
            b.vel.lerp(nv, 1.0 - Math.exp(-dt / tau));
        }

        // --- inputs
        Entity e = entity(state);
        // With no entity the body counts as grounded, which also makes groundDistance return 0.
        b.onGround = e == null || e.onGround();
        double waterTarget = state.isInWater ? 1.0 : 0.0;
        b.water += (waterTarget - b.water) * (1 - Math.exp(-dt / WATER_T));
        double w = b.water;

        // --- target: drag against velocity plus lift (air) or buoyancy (water), softly capped
        double gain = GAIN + (GAIN_WATER - GAIN) * w;
        Vector3d target = new Vector3d(b.vel).mul(-gain);
        double yaw = Math.toRadians(state.bodyRot);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double vf = b.vel.x * fx + b.vel.z * fz;
        double vh = Math.hypot(b.vel.x, b.vel.z);
        // Sideways speed. max(0, …) guards against small negative rounding.
        double vs = Math.sqrt(Math.max(0, vh * vh - vf * vf));
        // Only forward motion gives the main lift; moving backward adds none, and sideways speed
        // adds at most 35%.
        double lift = LIFT_MAX * Math.tanh(Math.max(0, vf) / LIFT_V)
                + LIFT_MAX * LIFT_SIDE * Math.tanh(vs / LIFT_V);
        target.y += lift * (1 - w) + BUOYANCY * w;
        double len = target.length();
        // Soft cap: the length becomes 3·tanh(len/3). That is almost unchanged when small and
        // never above 3; for example, len 3 becomes about 2.28.
        if (len > 1e-9) target.mul(DRAG_MAX * Math.tanh(len / DRAG_MAX) / len);

        // Near rest the spring gets stiffer and more damped, so small target noise settles quickly.
        double rest = 1 - Math.tanh(Math.hypot(target.x, target.z) / REST_V
                + Math.abs(target.y - BUOYANCY * w) / REST_V);
        double omegaAir = OMEGA + (OMEGA_REST - OMEGA) * rest;
        double zetaAir = ZETA + (ZETA_REST - ZETA) * rest;
        double omega = omegaAir + (OMEGA_WATER - omegaAir) * w;
        double zeta = zetaAir + (ZETA_WATER - zetaAir) * w;

        // Worked example: dt 0.05 gives 12 substeps of 1/240 s each. Velocity is updated before
        // position in each substep, which keeps the stiff rest spring stable.
        int n = (int) Math.ceil(dt / MAX_STEP);
        double h = dt / n;
        double k = omega * omega, c = 2.0 * zeta * omega;
        // Applied per substep, so the total decay over dt is exp(-dt/0.06) whatever the substep
        // count.
        double landKill = Math.exp(-h / LAND_KILL_T); // per-substep decay of vertical drag on the ground
        for (int i = 0; i < n; i++) {
            b.dv.x += (k * (target.x - b.d.x) - c * b.dv.x) * h;
            b.dv.y += (k * (target.y - b.d.y) - c * b.dv.y) * h;
            b.dv.z += (k * (target.z - b.d.z) - c * b.dv.z) * h;
            b.d.fma(h, b.dv);
            if (b.onGround) {
                b.d.y *= landKill;
                b.dv.y *= landKill;
            }
        }

        // --- ground: one downward probe under the feet, relaxed toward; closing in is faster.
        double g = groundDistance(state, e);
        // Ground distance shrinking (landing) relaxes with 0.18 s; growing relaxes with the slower
        // 0.55 s.
        b.ground += (g - b.ground) * (1 - Math.exp(-dt / (g < b.ground ? LAND_T : GROUND_T)));
        sampleField(b, state, g);
    }

    /**
     * Fills the {@code N×N} grid of column surface heights around the feet and the values
     * {@link Ground#px} needs to map them into model px. All NaN when there is no level.
     */
    private static void sampleField(Body b, AvatarRenderState state, double rawCenter) {
        Ground f = b.field;
        // Crouching lowers the feet reference by two model px, scaled.
        double off = state.isCrouching ? state.scale * -2.0 / 16.0 : 0.0;
        f.feetX = state.x; f.feetY = state.y + off; f.feetZ = state.z;
        f.cx = (int) Math.floor(state.x);
        f.cz = (int) Math.floor(state.z);
        // Offset between the smoothed and the raw center ground distance, applied to every cell.
        double airNow = b.ground + off;
        f.smooth = b.ground - rawCenter;
        // Same angle that px() rotates by, built from the body yaw.
        double a = Math.toRadians(180.0 - state.bodyRot);
        f.yawCos = (float) Math.cos(a);
        f.yawSin = (float) Math.sin(a);
        f.centerPx = (float) (24.0 + airNow * 16.0);

        Level level = Minecraft.getInstance().level;
        if (level == null) { Arrays.fill(f.top, Float.NaN); return; }

        // Walk each column top-down from one block above the feet and stop at the first surface.
        int y1 = (int) Math.floor(state.y + 1.0), y0 = (int) Math.floor(state.y - GROUND_PROBE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < Ground.N; i++) {
            for (int k = 0; k < Ground.N; k++) {
                int x = f.cx - Ground.R + i, z = f.cz - Ground.R + k;
                float top = Float.NaN;
                for (int y = y1; y >= y0; y--) {
                    pos.set(x, y, z);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    double t = y + shape.max(Direction.Axis.Y);
                    if (t <= state.y + 1.0) { top = (float) t; break; }
                }
                f.top[i * Ground.N + k] = top;
            }
        }
    }

    private static double groundDistance(AvatarRenderState state, Entity e) {
        Level level = Minecraft.getInstance().level;
        // Grounded, missing entity or no level all read as zero distance.
        if (level == null || e == null || e.onGround()) return 0;
        // Downward scan from the feet, so the first surface at or below them wins.
        double feet = state.y;
        int x = (int) Math.floor(state.x), z = (int) Math.floor(state.z);
        int y0 = (int) Math.floor(feet);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Checks y0 down to y0 − 6 inclusive; the result is capped at GROUND_PROBE.
        for (int y = y0; y > y0 - GROUND_PROBE - 1; y--) {
            pos.set(x, y, z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(Direction.Axis.Y);
            // A shape in the feet's own block whose top is above the feet is passed over.
            if (top <= feet) return Math.min(GROUND_PROBE, feet - top);
        }
        return GROUND_PROBE; // nothing within reach
    }

    private static Entity entity(AvatarRenderState state) {
        Level level = Minecraft.getInstance().level;
        return level == null ? null : level.getEntity(state.id);
    }
}
