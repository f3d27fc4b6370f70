package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Grant and Revoke FX.
 *
 * GRANT (5.0s) — embers gather into the target and a red ring grows at its
 * feet; at the switch a feather burst and a bright flash at the chest.
 *
 * REVOKE (5.0s) — a star appears high above the target, joined to its chest
 * by a white beam wound with coloured strands; at the switch the star flares
 * and everything fades out.
 */
public final class TransformFx {
	private TransformFx() {}
	public static void register() { Services.Client.HOOKS.onClientTick(TransformFx::tick); }

	/**
	 * Times in seconds since the effect started; the grant fade ends exactly at GRANT_END (3.5 +
	 * 1.5) and the revoke star fade at REVOKE_END (4.0 + 1.0).
	 */
	static final float GRANT_SWITCH = 3.5f, GRANT_END = 5.0f;
	static final float REVOKE_SWITCH = 4.0f, REVOKE_END = 5.0f;
	/**
	 * The star sits this many blocks above the feet, straight up, so the beam axis is always
	 * vertical.
	 */
	private static final float STAR_H = 42f;

	private static final Random RND = new Random();

	/**
	 * One running effect per entity id. Age is wall-clock time, so it keeps running while the game
	 * is paused.
	 */
	private static final class Fx {
		final int id;
		final boolean grant;
		final long t0 = System.nanoTime();
		final int seed = RND.nextInt();
		/**
		 * The last known position, kept so the effect plays on in place if the entity leaves the
		 * client level.
		 */
		Vec3 last;
		DeathAuthorityFx.Rift bb, ground, star;
		/**
		 * One-shot flags, so the switch burst and the early sound fire only once.
		 */
		boolean switched, soundSwitch;
		EntityBoundSoundInstance riser;
		Fx(int id, boolean grant, Vec3 pos) { this.id = id; this.grant = grant; this.last = pos; }
		float age() { return (System.nanoTime() - t0) / 1e9f; }
	}

	private static final List<Fx> ALL = new ArrayList<>();
	// Set while the revoke effects are drawn in the additive pass of submitRevoke.
	private static boolean additive;

	/** Drops all running FX. */
	public static void clear() { ALL.clear(); }

	public static boolean active() { return !ALL.isEmpty(); }

	/** Drops the effect running on that entity, stopping its riser sound. */
	private static void drop(int id) {
		ALL.removeIf(f -> {
			if (f.id == id && f.riser != null) Minecraft.getInstance().getSoundManager().stop(f.riser);
			return f.id == id;
		});
	}

	public static void onGrant(ClientLevel level, AbilityFxPayload p) {
		// A new payload replaces whatever effect is already running on that entity, grant or
		// revoke.
		drop(p.entityId());
		ALL.add(new Fx(p.entityId(), true, p.pos()));
		FeatherFx.orbit(p.entityId(), p.pos(), 3.5f, 22);
	}

	public static void onRevoke(ClientLevel level, AbilityFxPayload p) {
		drop(p.entityId());
		Fx f = new Fx(p.entityId(), false, p.pos());
		ALL.add(f);
		Entity e = level.getEntity(p.entityId());
		// The riser only plays if the entity is loaded here; otherwise riser stays null and the
		// switch skips stopping it.
		if (e != null)
			f.riser = Sfx.on(RonovaSounds.DEATH_CHARGE, e, 0.9f, 0.85f);
	}

	private static Vec3 pos(Minecraft mc, Fx f) {
		Entity e = mc.level == null ? null : mc.level.getEntity(f.id);
		if (e != null) f.last = e.position();
		return f.last;
	}

	private static Vec3 renderPos(Minecraft mc, Fx f) {
		Entity e = mc.level == null ? null : mc.level.getEntity(f.id);
		return e != null ? Interp.pos(e) : f.last;
	}

	/**
	 * Clamped smoothstep: 0 below 0, 1 above 1, e.g. smooth(0.25) = 0.15625.
	 */
	private static float smooth(float x) {
		x = x < 0 ? 0 : Math.min(1, x);
		return x * x * (3 - 2 * x);
	}

	private static void tick(Minecraft mc) {
		if (mc.level == null || mc.isPaused()) return;
		// Iterates backwards so remove(i) does not skip the next effect.
		for (int i = ALL.size() - 1; i >= 0; i--) {
			Fx f = ALL.get(i);
			float t = f.age();
			Vec3 p = pos(mc, f);
			if (t > (f.grant ? GRANT_END : REVOKE_END)) { ALL.remove(i); continue; }

			if (f.grant) {
				if (t < GRANT_SWITCH) {
					// Gather — embers drift inward from a shell around the target.
					for (int k = 0; k < 3; k++) {
						Vec3 d = randomDir();
						Vec3 q = p.add(d.scale(2.2 + RND.nextDouble() * 1.5)).add(0, 1.0, 0);
						Vec3 v = p.add(0, 1.0, 0).subtract(q).normalize().scale(0.09 + 0.05 * RND.nextDouble());
						mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z, v.x, v.y, v.z);
					}
					// Fires once, 0.7s before the switch (t >= 2.8s).
					if (!f.soundSwitch && t >= GRANT_SWITCH - 0.7f) {
						f.soundSwitch = true;
						Sfx.at(RonovaSounds.AUTHORITY_OPEN, p.add(0, 1.0, 0), 0.9f);
					}
				} else if (!f.switched) {
					f.switched = true;
					FeatherFx.burst(p.add(0, 1.1, 0), 26, 0.4f, 0.8, 3.2);
				}
			} else {
				Vec3 star = p.add(0, STAR_H, 0);
				// Embers rising from above the chest toward the star.
				if (t > 0.8f && t < REVOKE_SWITCH) {
					for (int k = 0; k < 4; k++) {
						double h = RND.nextDouble() * 3.0;
						Vec3 q = p.add((RND.nextDouble() - 0.5) * 0.5, 1.2 + h, (RND.nextDouble() - 0.5) * 0.5);
						mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z,
								0, 0.45 + RND.nextDouble() * 0.3, 0);
					}
				}
				if (!f.switched && t >= REVOKE_SWITCH) {
					f.switched = true;
					if (f.riser != null) mc.getSoundManager().stop(f.riser);
					Sfx.at(RonovaSounds.AUTHORITY_CLOSE, p.add(0, 1.0, 0), 1.0f);
					Sfx.at(RonovaSounds.REALM_ARRIVE, star, 1.0f, 1.2f);
					FeatherFx.burst(p.add(0, 1.6, 0), 18, 0.35f, 0.5, 1.0);
				}
			}
		}
	}

	/**
	 * A uniform z in [-1, 1] with a uniform angle gives unit vectors spread evenly over the
	 * sphere.
	 */
	private static Vec3 randomDir() {
		double z = RND.nextDouble() * 2 - 1, a = RND.nextDouble() * Math.PI * 2;
		double rr = Math.sqrt(1 - z * z);
		return new Vec3(Math.cos(a) * rr, z, Math.sin(a) * rr);
	}

	// ---- billboard bookkeeping (rift oriented at the camera) ----
	private static DeathAuthorityFx.Rift billboard(DeathAuthorityFx.Rift r, Vec3 c, Vec3 cam, int seed) {
		Vec3 d = cam.subtract(c);
		// Falls back to +Z when the camera is at the centre, since a zero vector cannot be
		// normalized.
		d = d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
		if (r == null) return new DeathAuthorityFx.Rift(c, d, seed, true);
		DeathAuthorityFx.moveTo(r, c, d);
		return r;
	}

	/**
	 * Hue wraps into [0, 1), so any value, negative too, is accepted; e.g. hsv(0, 1, 1) = {1, 0,
	 * 0}.
	 */
	private static float[] hsv(float h, float s, float v) {
		h -= Math.floor(h);
		float c = v * s, x = c * (1 - Math.abs(h * 6 % 2 - 1)), m = v - c;
		float r, g, b;
		switch ((int) (h * 6)) {
			case 0 -> { r = c; g = x; b = 0; }
			case 1 -> { r = x; g = c; b = 0; }
			case 2 -> { r = 0; g = c; b = x; }
			case 3 -> { r = 0; g = x; b = c; }
			case 4 -> { r = x; g = 0; b = c; }
			default -> { r = c; g = 0; b = x; }
		}
		return new float[] { r + m, g + m, b + m };
	}

	/**
	 * Draws into the given buffer: grant effects always, revoke effects only
	 * when submitRevoke has not taken them into its additive pass.
	 */
	static void drawInto(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam) {
		Minecraft mc = Minecraft.getInstance();
		for (Fx f : ALL) {
			Vec3 p = renderPos(mc, f);
			float t = f.age();
			if (f.grant) drawGrant(pose, buf, f, p, cam, t);
			else if (!additive) drawRevoke(pose, buf, f, p, cam, t);
		}
	}

	/** Submits the revoke beam + star as additive geometry, if any revoke is running. */
	static void submitRevoke(LevelRenderHooks.Context ctx, Vec3 cam) {
		// Reset every frame; if no revoke runs or the render type is missing, drawInto draws the
		// revoke into the normal buffer instead.
		additive = false;
		boolean any = false;
		for (Fx f : ALL) any |= !f.grant;
		if (!any) return;
		RenderType type = FxTypes.glowAddPremul(DeathAuthorityFx.TEX);
		if (type == null) return;
		additive = true;
		Minecraft mc = Minecraft.getInstance();
		ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
			for (Fx f : ALL) if (!f.grant) drawRevoke(pose, buf, f, renderPos(mc, f), cam, f.age());
		});
	}

	private static void drawGrant(PoseStack.Pose pose, VertexConsumer buf, Fx f, Vec3 p, Vec3 cam, float t) {
		float pre = smooth(t / 0.8f); // fade-in at birth
		float sw = t - GRANT_SWITCH;
		// Holds at 1 until the switch, then reaches 0 after 1.5s, at GRANT_END.
		float fade = sw < 0 ? 1f : 1f - smooth(sw / 1.5f);
		// Ground ring at the feet, growing until the switch and widening after it.
		f.ground = f.ground == null ? new DeathAuthorityFx.Rift(p.add(0, 0.08, 0), new Vec3(0, 1, 0), f.seed, true) : f.ground;
		DeathAuthorityFx.moveTo(f.ground, p.add(0, 0.08, 0), new Vec3(0, 1, 0));
		// Grows from 0.5 at birth to 1.4 at the switch, then widens by x2.5 over 0.5s, to 3.5.
		float gr = (0.5f + 0.9f * smooth(t / GRANT_SWITCH)) * (sw < 0 ? 1f : 1f + 1.5f * smooth(sw / 0.5f));
		// A breathing beat so the ring reads as alive.
		float pulse = 0.85f + 0.15f * (float) Math.sin(t * 9f);
		DeathAuthorityFx.glowFlat(pose, buf, f.ground, 0, 0, 0,
				gr, gr, 0.9f, 0.08f, 0.10f, 0.55f * pre * fade * pulse);
		// Flash at the chest for the first 0.8s after the switch.
		if (sw >= 0 && sw < 0.8f) {
			f.bb = billboard(f.bb, p.add(0, 1.1, 0), cam, f.seed);
			float k = 1f - smooth(sw / 0.8f);
			// The red halo grows from 1.6 to 2.8 as it fades; the white core fades faster, with k
			// squared.
			DeathAuthorityFx.glowFlat(pose, buf, f.bb, 0, 0, 0, 1.6f + 1.2f * (1 - k), 1.6f + 1.2f * (1 - k), 1f, 0.25f, 0.25f, 0.9f * k);
			DeathAuthorityFx.glowFlat(pose, buf, f.bb, 0, 0, 0.02f, 0.7f, 0.7f, 1f, 1f, 1f, 0.9f * k * k);
		}
	}

	private static void drawRevoke(PoseStack.Pose pose, VertexConsumer buf, Fx f, Vec3 p, Vec3 cam, float t) {
		Vec3 star = p.add(0, STAR_H, 0);
		Vec3 chest = p.add(0, 1.25, 0);
		float sw = t - REVOKE_SWITCH;
		float starK = smooth(t / 1.0f) * (sw < 0 ? 1f : 1f - smooth(sw / 1.0f));
		// Appears from 0.8s, full by 1.4s, gone 0.5s after the switch.
		float beamK = smooth((t - 0.8f) / 0.6f) * (sw < 0 ? 1f : 1f - smooth(sw / 0.5f));
		// Computed the same way in drawRevokeBeam; both must stay in step.
		float grow = 1f + 0.6f * smooth((t - 1.0f) / 3.0f);

		if (beamK > 0.004f) drawRevokeBeam(pose, buf, f, star, chest, cam, t, beamK);

		// The star, billboarded at the camera, flaring at the switch.
		f.star = billboard(f.star, star, cam, f.seed);
		float flash = sw >= 0 && sw < 0.5f ? 1f - smooth(sw / 0.5f) : 0f;
		DeathAuthorityFx.glowFlat(pose, buf, f.star, 0, 0, 0.06f, 2.2f * grow + 3.0f * flash, 2.2f * grow + 3.0f * flash, 1f, 0.95f, 1f, 0.5f * starK + 0.9f * flash);
		DeathAuthorityFx.glowFlat(pose, buf, f.star, 0, 0, 0.08f, 0.9f * grow, 0.9f * grow, 1f, 1f, 1f, 0.95f * starK);
		// Four rotating rays in the star's plane, each with a coloured inner streak.
		Vec3 toCam = f.star.f.scale(0.04);
		for (int k = 0; k < 4; k++) {
			double a = k * Math.PI / 2 + t * 0.35;
			Vec3 ax = f.star.x.scale(Math.cos(a)).add(f.star.y.scale(Math.sin(a)));
			// Length swings between 2.0 and 4.4 times grow, with 4 more while flashing.
			float len = (3.2f + 1.2f * (float) Math.sin(t * 2.1 + k)) * grow + 4f * flash;
			Vec3 s0 = star.add(toCam);
			DeathAuthorityFx.glowStrip(pose, buf, s0, s0.add(ax.scale(len)), 0.22f, 1f, 1f, 1f, 0.55f * starK);
			float[] c = hsv(t * 0.25f + k * 0.25f, 0.8f, 1f);
			DeathAuthorityFx.glowStrip(pose, buf, s0.add(ax.scale(0.3)), s0.add(ax.scale(len * 0.55)), 0.09f, c[0], c[1], c[2], 0.7f * starK);
		}
	}

	/**
	 * The beam from the chest to the star: a white core with coloured helical
	 * strands wound around it, their brightness running along the beam.
	 */
	private static void drawRevokeBeam(PoseStack.Pose pose, VertexConsumer buf, Fx f, Vec3 star, Vec3 chest, Vec3 cam,
									   float t, float beamK) {
		Vec3 axis = star.subtract(chest);
		Vec3 dir = axis.normalize();
		// Cross with X is only sound because the axis is vertical; an axis along X would give a
		// zero vector.
		Vec3 s1 = dir.cross(new Vec3(1, 0, 0)).normalize();
		Vec3 s2 = dir.cross(s1).normalize();

		float grow = 1f + 0.6f * smooth((t - 1.0f) / 3.0f);
		double len = axis.length();
		// Outside the additive pass the beam starts a little above the chest and
		// stops short of the star; the additive pass spans the full length.
		double s0 = additive ? 0 : Math.min(0.30, 0.35 / len);
		double s1s = additive ? 1 : Math.max(s0 + 0.05, 1.0 - 0.75 * grow / len);

		Vec3 b0 = chest.add(axis.scale(s0));
		Vec3 b1 = chest.add(axis.scale(s1s));
		DeathAuthorityFx.glowStrip(pose, buf, b0, b1, 1.4f, 1f, 0.92f, 1f, 0.22f * beamK);
		DeathAuthorityFx.glowStrip(pose, buf, b0, b1, 0.42f, 1f, 1f, 1f, 0.8f * beamK);

		// Coloured strands: n helices of seg segments each.
		int n = 6;
		int seg = 28;
		for (int k = 0; k < n; k++) {
			float[] c = hsv((float) k / n + t * 0.35f, 1f, 1f);
			double ph = k * 6.283 / n;
			Vec3 prev = null;
			for (int i = 0; i <= seg; i++) {
				float s = (float) (s0 + (s1s - s0) * i / seg);
				// About 1.4 turns over the full length, spinning at 1.6 rad/s.
				double ang = ph + s * 9.0f - t * 1.6;
				float rad = 0.20f + 0.08f * (float) Math.sin(s * 5f + t * 3f + k);
				Vec3 q = chest.add(axis.scale(s))
						.add(s1.scale(Math.cos(ang) * rad)).add(s2.scale(Math.sin(ang) * rad));
				if (prev != null) {
					// Squared so bright bands stay narrow as they travel along the beam; alpha
					// spans 0.35 to 1.0 times beamK.
					float run = (float) Math.pow(0.5 + 0.5 * Math.sin(s * 14f - t * 11f + ph), 2);
					DeathAuthorityFx.glowStrip(pose, buf, prev, q, 0.075f,
							c[0], c[1], c[2], (0.35f + 0.65f * run) * beamK);
				}
				prev = q;
			}
		}

		// Glow at the chest where the beam starts.
		f.bb = billboard(f.bb, chest, cam, f.seed);
		DeathAuthorityFx.glowFlat(pose, buf, f.bb, 0, 0, 0, 0.9f, 0.9f, 1f, 0.9f, 1f, 0.55f * beamK);
	}
}
