package dev.mian.ronova.client.look;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Inertial lag for the wings: each change of the filtered player velocity
 * kicks a position spring, each change of the body yaw rate kicks a yaw
 * spring. Both springs stiffen with deflection, are integrated by
 * sub-stepped semi-implicit Euler, and are tanh-capped on output. An idle
 * bob and sway are added on top. Per-player state keyed by {@link LookKey}.
 */
public final class WingPhysics {

	/** position spring angular frequency (1/s) */
	private static final double OMEGA = 4.6;
	/**
	 * The damping literals in step are precomputed: 5.704 = 2 * ZETA * OMEGA and 7.0 = 2 *
	 * ZETA_YAW * OMEGA_YAW. Changing a frequency or ratio means updating them.
	 */
	private static final double ZETA = 0.62;
	/** share of the velocity change fed into the lag velocity */
	private static final double GAIN = 0.4;
	private static final double IMPULSE_SOFT = 10.0;   // tanh scale for the impulse
	private static final double L_STIFF = 0.4;        // lag (m) at which the position spring stiffness doubles
	private static final double L_MAX = 0.9;          // cap on the shown offset (m)
	private static final double OMEGA_YAW = 5.0;
	private static final double ZETA_YAW = 0.7;
	private static final double GAIN_YAW = 0.35;       // yaw kick per unit of yaw-rate change
	private static final double YAW_SOFT = 360.0;      // deg/s: tanh scale for the yaw-rate change
	private static final double YAW_MAX = 22.0;        // yaw cap (deg), also the yaw spring's stiffening scale
	private static final double SMOOTH_T = 0.14;      // velocity EMA time-constant (s)
	private static final double BOB_AMP = 0.035;      // idle vertical bob amplitude
	private static final double BOB_HZ = 0.21;
	private static final double SWAY_DEG = 1.6;
	private static final double SWAY_HZ = 0.13;
	private static final double TELEPORT = 8.0;       // movement per update beyond this counts as a teleport
	private static final double MAX_STEP = 1.0 / 240.0; // largest integration substep (s)

	public record Pose(
			Vector3f modelOffset, // lag offset in model space
			float yawDeg          // yaw lag + idle sway (deg)
	) {
		static final Pose REST = new Pose(new Vector3f(), 0f);
	}

	private static final class Body {
		double t;
		final Vector3d pos = new Vector3d();   // last position
		final Vector3d vel = new Vector3d();   // filtered world velocity
		final Vector3d x = new Vector3d();     // position lag (m)
		final Vector3d v = new Vector3d();     // lag velocity
		double yaw;                             // body yaw
		double yawRate;                         // filtered body yaw rate
		double th;                              // yaw lag (deg)
		double thv;                             // yaw lag rate
		boolean started;
		double lastSeen;
		Pose last;
	}

	private static final Map<Integer, Body> BODIES = new HashMap<>();

	/** Drops all per-player state. */
	public static void clear() {
		BODIES.clear();
	}

	private WingPhysics() {
	}

	/**
	 * Advances the simulation for this avatar and returns the pose to render
	 * with.
	 */
	public static Pose sample(AvatarRenderState state) {
		double t = state.ageInTicks / 20.0;
		Body b = BODIES.computeIfAbsent(LookKey.of(state.id), k -> new Body());
		double yaw = state.bodyRot;

		// A backward jump of under a second leaves the state alone. dt is then not positive, so
		// the step is skipped.
		if (!b.started || t < b.t - 1.0) { // first sight, or time went back
			b.started = true;
			b.t = t;
			b.pos.set(state.x, state.y, state.z);
			b.vel.zero();
			b.x.zero();
			b.v.zero();
			b.yaw = yaw;
			b.yawRate = 0;
			b.th = 0;
			b.thv = 0;
		}
		double dt = t - b.t;

		// Resetting pos means the step sees no movement and gives no velocity kick. The yaw is not
		// reset.
		if (dt > 0.5) { // long gap: drop the stale position and velocity
			b.pos.set(state.x, state.y, state.z);
			b.vel.zero();
		} else if (dt > 0.25) {
			// Only the capped share of the move is left for the step, matching its dt.
			b.pos.lerp(new Vector3d(state.x, state.y, state.z), 1.0 - 0.25 / dt);
		}

		// Repeated samples at the same time only rebuild the pose. b.t stays put, so small
		// increments accumulate.
		if (dt > 1e-5) {
			// Capping dt at 0.25 s bounds the substeps to 60 per call.
			step(b, state.x, state.y, state.z, yaw, Math.min(dt, 0.25));
			b.t = t;
		}
		b.lastSeen = System.nanoTime() / 1e9;
		prune(b.lastSeen);
		b.last = pose(b, state.bodyRot, t, state.id);
		return b.last;
	}

	/** Pose from the last {@link #sample} without advancing time. */
	public static Pose last(int id) {
		Body b = BODIES.get(id);
		return b == null ? null : b.last;
	}

	private static void step(Body b, double px, double py, double pz, double yawNow, double dt) {
		Vector3d np = new Vector3d(px, py, pz);
		Vector3d d = new Vector3d(np).sub(b.pos);
		b.pos.set(np);
		// A jump over 8 m in one update zeroes the filtered velocity without a kick. The existing
		// lag is kept and decays.
		if (d.length() > TELEPORT) {
			b.vel.zero();
		} else {
			Vector3d nv = new Vector3d(d).div(dt);
			// EMA weight for this dt: dt=0.05 gives 1-exp(-0.357) ≈ 0.30.
			double a = 1.0 - Math.exp(-dt / SMOOTH_T);
			Vector3d sv = new Vector3d(b.vel).lerp(nv, a);
			Vector3d dv = new Vector3d(sv).sub(b.vel);   // velocity change this update
			b.vel.set(sv);
			// the lag moves against the velocity change, tanh-softened
			double m = dv.length();
			if (m > 1e-9) {
				// soft is about m for small changes and tends to 10 for large ones. The kick
				// points against dv with length GAIN*soft, so m=1 gives about 0.4 m/s.
				double soft = IMPULSE_SOFT * Math.tanh(m / IMPULSE_SOFT);
				b.v.sub(dv.mul(GAIN * soft / m));
			}
		}

		// yaw: a change of the filtered turn rate kicks the yaw spring the other way
		double dyaw = wrap(yawNow - b.yaw);
		b.yaw += dyaw;
		double rate = b.yawRate + (dyaw / dt - b.yawRate) * (1.0 - Math.exp(-dt / SMOOTH_T));
		double drate = rate - b.yawRate;
		b.yawRate = rate;
		double sr = YAW_SOFT * Math.tanh(Math.abs(drate) / YAW_SOFT);
		// The yaw kick is capped at 360 * 0.35 = 126 deg/s.
		b.thv -= Math.signum(drate) * sr * GAIN_YAW;

		// both springs stiffen with deflection; sub-stepped semi-implicit Euler
		int n = (int) Math.ceil(dt / MAX_STEP);
		double h = dt / n;
		for (int i = 0; i < n; i++) {
			double r = b.x.length() / L_STIFF;
			double k = OMEGA * OMEGA * (1.0 + r * r);
			double c = 5.704; // 2 * ZETA * OMEGA
			b.v.x += (-k * b.x.x - c * b.v.x) * h;
			b.v.y += (-k * b.x.y - c * b.v.y) * h;
			b.v.z += (-k * b.x.z - c * b.v.z) * h;
			// Semi-implicit: position moves with the velocity already updated in this substep.
			b.x.fma(h, b.v);
			double ry = b.th / YAW_MAX;
			double ky = OMEGA_YAW * OMEGA_YAW * (1.0 + ry * ry);
			b.thv += (-ky * b.th - 7.0 * b.thv) * h; // 7.0 = 2 * ZETA_YAW * OMEGA_YAW
			b.th += b.thv * h;
		}
	}

	private static Pose pose(Body b, float bodyRot, double t, int id) {
		// position lag: tanh-capped magnitude
		double len = b.x.length();
		Vector3d shown = new Vector3d(b.x);
		if (len > 1e-9) {
			// Shown length is 0.9*tanh(len/0.9). It is close to len for small lag and never
			// reaches 0.9.
			shown.mul(L_MAX * Math.tanh(len / L_MAX) / len);
		}

		// idle bob, phase spread per id
		double phase = (((id * 0.6180339887) % 1.0)) * Math.PI * 2.0;
		shown.y += BOB_AMP * Math.sin(BOB_HZ * 2 * Math.PI * t + phase);

		// rotate the world-space offset into model space, then flip x and y
		Vector3f m = new Vector3f((float) shown.x, (float) shown.y, (float) shown.z);
		m.rotateY((float) Math.toRadians(-(180.0 - bodyRot)));
		m.set(-m.x, -m.y, m.z);

		// yaw lag (tanh-capped at YAW_MAX) + idle sway
		float yaw = (float) (
				YAW_MAX * Math.tanh(b.th / YAW_MAX)
				+ SWAY_DEG * Math.sin(2 * Math.PI * SWAY_HZ * t + phase * 1.7));
		return new Pose(m, yaw);
	}

	private static double wrap(double deg) {
		deg %= 360.0;
		if (deg >= 180.0) {
			deg -= 360.0;
		} else if (deg < -180.0) {
			deg += 360.0;
		}
		return deg;
	}

	private static void prune(double now) {
		// Pruning starts only once 16 bodies are tracked.
		if (BODIES.size() < 16) {
			return;
		}
		for (Iterator<Body> it = BODIES.values().iterator(); it.hasNext(); ) {
			Body b = it.next();
			// Both directions are checked, so bodies whose time ran more than 10 s ahead of now
			// are dropped too.
			if (now - b.lastSeen > 10.0 || b.lastSeen - now > 10.0) {
				it.remove();
			}
		}
	}
}
