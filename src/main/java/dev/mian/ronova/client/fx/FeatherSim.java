package dev.mian.ronova.client.fx;

import java.util.Random;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <h3>Rigid-feather step model</h3>
 * One semi-implicit Euler step per call. Orientation is a quaternion q (world &lt;- local);
 * angular velocity w is in the BODY frame and follows Euler's equations; positions and
 * velocities are in the WORLD frame.
 *
 * <p>Model: diamond quad with the chord along local X, the span along local Y and the normal
 * along local Z. Air acts through a tangential drag, an implicitly integrated normal drag and
 * a torque from the normal force applied at an offset center of pressure. A gust is an extra
 * wind that fades exponentially with the feather's age.</p>
 */
public final class FeatherSim {
    /** Seconds per step. */
    static final float DT = 0.004166667f;
    static final float G = 9.8f;

    // Normal-drag and tangential-drag coefficients.
    private static final float KN = 100f, KT = 0.9f;
    private static final float K_AIR = 0.12f;
    // Cap on angular speed (rad/s).
    private static final float W_MAX = 40f;

    /** One feather. */
    public static final class Body {
        public final Vector3f p = new Vector3f();   // world position
        public final Vector3f v = new Vector3f();   // world linear velocity
        public final Quaternionf q = new Quaternionf();   // world <- local
        final Vector3f w = new Vector3f();   // angular velocity, BODY frame
        public float curl;   // current curl, 0..1
        public float curlV;  // curl velocity
        public final float length, width;   // diamond quad
        public final float curl0;       // rest curl
        public final float cp, damp, spin; // per-feather aero coefficients
        final float ia, ic, in; // moments of inertia about chord, span and normal
        // Per-feather identity: asset variant index, shape seed and bend sign.
        public final int variant;
        public final float seed;
        public final float bendSign;
        // Gust state.
        public float age;               // seconds since spawn
        public final Vector3f gustDir = new Vector3f(); // gust direction (unit, world)
        public float gustU0;            // peak gust speed (m/s); <= 0 = no gust
        public float gustTau = 0.7f;    // gust fade time constant (s)
        public float tumbleD0 = 1f;     // initial angular damping multiplier
        public float tumbleDur = 1.8f;  // seconds for the damping multiplier to ramp to 1

        Body(Random r, int variants) {
            length = 0.24f + r.nextFloat() * 0.12f;
            width = length * 0.3f;
            curl0 = 0.1f + r.nextFloat() * 0.75f;   // varied rest curl per feather
            cp = 0.18f + r.nextFloat() * 0.12f;
            damp = 5.0f + r.nextFloat() * 3f;
            // Random sign and magnitude of the spin torque coefficient.
            spin = (r.nextBoolean() ? 1 : -1) * (0.5f + r.nextFloat());
            curl = curl0;
            // nextInt needs a positive bound, so one or zero variants always map to 0.
            variant = variants <= 1 ? 0 : r.nextInt(variants);
            seed = r.nextFloat() * 100f;
            bendSign = r.nextBoolean() ? 1f : -1f;
            float l2 = length * length, w2 = width * width;
            // Scaled thin-plate inertia.
            ia = w2 / 12f * 9f;
            ic = l2 / 12f * 2f;
            in = (l2 + w2) / 12f * 1.5f;
        }

        /** Sets a random body-frame angular velocity scaled by s. */
        public void kick(Random r, float s) {
            w.set((r.nextFloat() * 2f - 1f) * s, (r.nextFloat() * 2f - 1f) * s,
                    (r.nextFloat() * 2f - 1f) * s * 0.3f);
        }

        /** World axis i (0=X chord, 1=Y span, 2=Z normal) from q, into 'out'. */
        public Vector3f axis(int i, Vector3f out) {
            return q.transform(out.set(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
        }
    }

    private FeatherSim() {
    }

    /** Spawns a feather with the given position and velocity, a random heading, tilt and spin. */
    public static Body spawn(Random r, int variants, float x, float y, float z, float vx, float vy, float vz) {
        Body b = new Body(r, variants);
        b.p.set(x, y, z);
        b.v.set(vx, vy, vz);
        // Base orientation with the normal pointing up: X->+X, Y->-Z, Z->+Y.
        Matrix3f base = new Matrix3f(1, 0, 0, 0, 0, -1, 0, 1, 0);
        Quaternionf qb = base.getNormalizedRotation(new Quaternionf());
        // Yaw is applied about world Y; the tilt is applied about the local chord.
        b.q.rotationY(r.nextFloat() * (float) Math.PI * 2f).mul(qb)
                .rotateX((r.nextFloat() * 2f - 1f) * 0.6f);
        b.w.set((r.nextFloat() * 2f - 1f) * 0.6f, (r.nextFloat() * 2f - 1f) * 0.4f,
                (r.nextFloat() * 2f - 1f) * 0.4f);
        return b;
    }

    // scratch (single-threaded sim)
    private static final Vector3f A = new Vector3f(), C = new Vector3f(), N = new Vector3f();
    private static final Vector3f VR = new Vector3f(), VT = new Vector3f(), FN = new Vector3f(), F = new Vector3f();
    private static final Vector3f R = new Vector3f(), TAU = new Vector3f(), TB = new Vector3f(),
            IW = new Vector3f(), TMP = new Vector3f();
    private static final Quaternionf QI = new Quaternionf(), DQ = new Quaternionf();

    /**
     * Sets this feather's gust: direction, peak speed u0 fading as exp(-age / tau), and the
     * angular damping ramp (tumbleD0 rising to 1 over tumbleDur).
     */
    public static void gust(Body b, float dx, float dy, float dz, float u0, float tau, float tumbleD0, float tumbleDur) {
        b.gustDir.set(dx, dy, dz).normalize();
        b.gustU0 = u0;
        b.gustTau = tau;
        b.tumbleD0 = tumbleD0;
        b.tumbleDur = tumbleDur;
    }

    /** Advances the feather by one fixed step of DT seconds. */
    public static void step(Body b, Vector3f wind) {
        b.axis(0, A);   // X chord
        b.axis(1, C);    // Y span
        b.axis(2, N);   // Z normal

        // Relative air velocity: wind and gust are subtracted because the air moving with the
        // feather exerts no drag.
        VR.set(b.v).sub(wind);
        // Gust wind, fading exponentially with age.
        if (b.gustU0 > 0f) {
            // At age == gustTau the gust is about 37% of its peak speed.
            float g = b.gustU0 * (float) Math.exp(-b.age / b.gustTau);
            VR.sub(b.gustDir.x * g, b.gustDir.y * g, b.gustDir.z * g);
        }
        float vn = VR.dot(N);
        VT.set(N).mul(-vn).add(VR);  // tangential slip

        // Curl is a damped spring pulled toward a target that leans with the normal air speed.
        float target = clamp(b.curl0 + 0.12f * vn, 0.05f, 0.95f);
        final float K_V = 196f;
        // Spring with stiffness 196 and damping 9.8: natural frequency 14 rad/s, damping ratio
        // 0.35, so curl overshoots its target slightly.
        b.curlV += (-K_V * (b.curl - target) - 9.8f * b.curlV) * DT;
        b.curl = clamp(b.curl + b.curlV * DT, 0f, 1f);

        // A fully curled feather presents 30% less area to normal drag.
        float areaF = 1f - 0.3f * b.curl;
        // Normal drag, integrated implicitly so it cannot overshoot.
        float spd = VR.length();
        float kk = KN * areaF * spd * DT;
        // Implicit normal drag: the normal component of the relative air speed becomes vn / (1 +
        // kk) after the step, so it shrinks but never changes sign. With kk = 1 it halves, e.g. vn
        // = 2 gives a force of -1 / DT along N.
        FN.set(N).mul((vn / (1f + kk) - vn) / DT);

        // 1. Translation (world): tangential drag, normal drag and gravity.
        F.set(VT).mul(-KT).add(FN).add(0, -G, 0);

        // 2. Aerodynamic torque: the normal force acts at a center of pressure shifted along the slip.
        TAU.zero();
        float sp = VT.length();
        // Skips division by zero when there is no tangential slip; dc and da are then direction
        // cosines.
        if (sp > 1e-6f) {
            float dc = VT.dot(C) / sp, da = VT.dot(A) / sp;
            // The pressure-center offset grows linearly with slip speed and reaches its full cp
            // share at 0.3 m/s.
            float k = b.cp * Math.min(1f, sp / 0.3f);
            R.set(C).mul(b.width * dc * k).add(TMP.set(A).mul(0.9f * b.length * da * k));
            R.cross(FN, TAU);
        }
        TAU.add(TMP.set(N).mul(b.spin * 0.004f * b.curl * vn));  // spin torque around the normal
        // Euler's equations need the torque in the body frame; the conjugate of the unit
        // quaternion q is its inverse.
        b.q.conjugate(QI).transform(TAU, TB);  // world -> body
        // 3. Euler's equations with diagonal inertia, then angular damping ramped from
        // tumbleD0 to 1 over tumbleDur.
        float k2 = Math.min(1f, b.age / b.tumbleDur);
        // Quadratic ramp from tumbleD0 at spawn to 1 at tumbleDur. With tumbleD0 = 0.2, halfway
        // gives 0.2 + 0.8 * 0.25 = 0.4.
        float dm = b.tumbleD0 + (1f - b.tumbleD0) * k2 * k2;
        b.w.cross(IW.set(b.ia * b.w.x, b.ic * b.w.y, b.in * b.w.z), TMP);
        TB.sub(TMP);
        b.w.add(TB.x / b.ia * DT, TB.y / b.ic * DT, TB.z / b.in * DT);
        float d = b.damp * 3f + 0.35f * b.w.length();
        // Exponential decay scales w down without flipping its direction for any step size.
        b.w.mul((float) Math.exp(-dm * d * DT));
        // Rescales to W_MAX while keeping the axis of rotation.
        if (b.w.length() > W_MAX) {
            b.w.mul(W_MAX / b.w.length());
        }
        // 4. Semi-implicit Euler; the quaternion is renormalized each step.
        b.v.add(F.x * DT, F.y * DT, F.z * DT);
        b.p.add(b.v.x * DT, b.v.y * DT, b.v.z * DT);
        b.age += DT;
        float ang = b.w.length() * DT;
        if (ang > 1e-9f) {
            DQ.fromAxisAngleRad(b.w.x / b.w.length(), b.w.y / b.w.length(), b.w.z / b.w.length(), ang);
            // Right-multiplying applies the increment in the body frame, which matches w being
            // body-frame.
            b.q.mul(DQ).normalize();
        }
    }

    static float clamp(float x, float lo, float hi) {
        return x < lo ? lo : (Math.min(hi, x));
    }

}
