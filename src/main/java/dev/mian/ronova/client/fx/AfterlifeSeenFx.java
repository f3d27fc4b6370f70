package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client rendering of Seen marks: shards orbiting a bearer, or a seal orb or totem above it, plus
 * glows and a trail behind a moving mark. Outside the afterlife sky, marks farther than
 * {@link #NEAR} blocks are pulled onto a nearer shell and scaled so they keep their apparent size.
 */
public final class AfterlifeSeenFx {

	private static final Identifier SOFT   = Ronova.id("textures/entity/fx/flame_soft.png");
	private static final Identifier GLINT  = Ronova.id("textures/entity/fx/guide_glint.png");
	private static final Identifier TRAIL  = Ronova.id("textures/entity/fx/trail_soft.png");

	/** Beyond NEAR blocks marks render on a projected shell at most PROJ_EXTRA blocks farther out. */
	private static final float NEAR = 22f, PROJ_EXTRA = 5f;
	private static final float MIN_ANGULAR = 0.02f;
	/** Seconds a trail point lives. */
	private static final float TRAIL_LIFE = 0.9f;
	/**
	 * Packed block and sky light at maximum, so these effects ignore world lighting.
	 */
	private static final int FULL = 0x00F000F0;

	/** Seconds without an update before a mark starts fading out. */
	private static final float GONE = 2.5f;
	/** Fade-in and fade-out duration in seconds. */
	private static final float FADE = 0.5f;
	/** Duration of the merge animation in seconds. */
	private static final float MERGE = 1.6f;

	private static final ItemStackRenderState ITEM = new ItemStackRenderState();
	private static ItemStack totem;

	public static void register() {
		LevelRenderHooks.onCollectSubmits(AfterlifeSeenFx::render);
	}

	private static final class Seen {
		int kind, shards;
		Vec3 target, shown;
		long last;
		long born;
		/** >= 0 = start of a merge animation, shards streaming in from {@code mergeFrom}. */
		long mergeAt = -1;
		Vec3 mergeFrom;
		int mergeShards;
		/** Exactly what was drawn last frame, so a shatter can start from these spots. */
		final List<Vec3> lastShards = new ArrayList<>();
		Vec3 lastSeal;
		double lastShardR = 0.17, lastSealR = 0.6;
		/** Trail points as {x, y, z, seconds}, added only when the mark has moved. */
		final ArrayDeque<double[]> trail = new ArrayDeque<>();
	}

	/**
	 * Keyed by entity id; only touched from client callbacks and render.
	 */
	private static final Map<Integer, Seen> SEEN = new HashMap<>();
	/** Level the marks belong to; a level change clears them, since entity ids are reused. */
	private static Object lastLevel;

	private AfterlifeSeenFx() {}

	public static void onShatter(ClientLevel level, AbilityFxPayload p) {
		// Removing first means a later render never draws a shattered mark; unknown ids do
		// nothing.
		Seen s = SEEN.remove(p.entityId());
		if (s == null) return;
		// aux.x above 1.5 marks a seal, which shatters too when one was drawn.
		if (p.aux().x > 1.5 && s.lastSeal != null) LifeShatterFx.shatter(s.lastSeal, s.lastSealR, true);
		for (Vec3 sh : s.lastShards) LifeShatterFx.shatter(sh, s.lastShardR, false);
	}

	public static void onSeen(ClientLevel level, AbilityFxPayload p) {
		long now = System.nanoTime();
		if (p.aux().x < -0.5) { // push the mark straight into its fade-out
			Seen g = SEEN.get(p.entityId());
			// 2.5e9 ns equals GONE, so the mark counts as silent at once and starts its FADE; min
			// keeps an even older timestamp.
			if (g != null) g.last = Math.min(g.last, now - 2_500_000_000L);
			return;
		}
		Seen s = SEEN.get(p.entityId());
		// A mark silent past GONE is rebuilt, so born resets and the fade-in plays again.
		if (s == null || (now - s.last) / 1e9 > GONE) {
			s = new Seen();
			s.born = now;
			SEEN.put(p.entityId(), s);
		}
		// Casting truncates toward zero, so aux.x values in (-0.5, 1) give kind 0.
		int kind = (int) p.aux().x;
		// Kind 2 arriving while shards were shown: animate the shards merging into the seal.
		boolean everything = kind == 2 && s.kind == 0 && s.shards > 0 && s.shown != null;
		if (everything) {
			s.mergeAt = now;
			s.mergeFrom = s.shown;
			// One more shard than was shown, at least 3; e.g. 1 shard gives 3. The merge loop
			// never draws more than 3.
			s.mergeShards = Math.max(s.shards, 2) + 1;
			s.shown = null; // the mark restarts at the new target
		} else if (s.kind != kind && s.target != null && s.target.distanceTo(p.pos()) > 6.0) {
			// kind changed far away: jump instead of sliding across
			s.shown = null;
		}
		s.kind = kind;
		s.shards = (int) p.aux().y;
		s.target = p.pos();
		s.last = now;
	}

	/**
	 * Wraps nanoTime every 1000 seconds so the float stays small enough to animate smoothly; t
	 * therefore jumps back to 0, which the trail pruning handles.
	 */
	private static float sec(long ns) { return (ns % 1_000_000_000_000L) / 1e9f; }

	private static boolean where(Minecraft mc) {
		if (AfterlifeSkyFx.in(mc)) return true;
		return mc.level.dimension().equals(RonovaRealm.KEY)
				&& ClientRonovaStatus.is(mc.player);
	}

	private static void render(LevelRenderHooks.Context ctx) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || SEEN.isEmpty()) return;
		// Entity ids from another level would point at unrelated entities, so nothing is drawn
		// this frame.
		if (mc.level != lastLevel) {
			lastLevel = mc.level; // marks of the old level are dropped
			SEEN.clear();
			return;
		}
		// marks only render in the afterlife sky or, for a marked player, in the realm
		if (!where(mc)) { SEEN.clear(); return; }
		long now = System.nanoTime();
		float t = sec(now);
		// Marks are dropped GONE + FADE = 3 seconds after their last update.
		SEEN.values().removeIf(s -> (now - s.last) / 1e9f > GONE + FADE);

		Vec3 cam = ctx.levelState().cameraRenderState.pos;
		boolean proj = !AfterlifeSkyFx.in(mc); // outside the afterlife sky, distant marks are projected
		Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
		// Camera right and up axes in world space, used to build billboards that face the camera.
		Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
		Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
		Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
		Vec3 up    = new Vec3(u3.x(), u3.y(), u3.z());

		List<LifeOrb.Orb> orbs = new ArrayList<>();
		List<Vec3> totems = new ArrayList<>();
		List<Vec3> glows = new ArrayList<>();
		List<Float> glowA = new ArrayList<>(), glowS = new ArrayList<>(), totemS = new ArrayList<>();
		List<ArrayDeque<double[]>> trails = new ArrayList<>();

		for (Map.Entry<Integer, Seen> e : SEEN.entrySet()) {
			Seen s = e.getValue();
			float silent = (now - s.last) / 1e9f;
			float appear = Mth.clamp(((now - s.born) / 1e9f) / FADE, 0f, 1f);
			float fade = silent < GONE ? 1f : Mth.clamp(1f - (silent - GONE) / FADE, 0f, 1f);
			float a = appear * fade;
			if (a < 0.01f || s.target == null) continue;

			// Each frame covers 22% of the remaining gap to the latest server position.
			s.shown = s.shown == null ? s.target : s.shown.lerp(s.target, 0.22); // ease across server pulses
			Vec3 head = s.shown;
			// Reset every drawn frame so a shatter always starts from what was last on screen.
			s.lastShards.clear();
			s.lastSeal = null;

			// Merge phase: the shards spiral in from below the old position onto the new one.
			float mk = s.mergeAt < 0 ? 1f : Mth.clamp(((now - s.mergeAt) / 1e9f) / MERGE, 0f, 1f);
			if (mk < 1f) {
				float ks = mk * mk * (3f - 2f * mk); // smoothstep
				Vec3 centre = s.mergeFrom.add(0, -0.9, 0).lerp(head, ks);
				// The extra spin term is MERGE * 9 * mk³, reaching about 14.4 radians at the end
				// of the merge.
				double ang0 = t * 1.4 + MERGE * 3.0 * mk * mk * mk * 3; // spin speeds up as the merge goes on
				for (int i = 0; i < Math.min(3, s.mergeShards); i++) {
					// Adding the entity id offsets the phase so different marks do not orbit in
					// step.
					double ang = ang0 + i * Mth.TWO_PI / 3f + e.getKey();
					double rad = 1.25 * (1f - ks) + 0.02; // the orbit closes in
					orbs.add(orb(proj, cam, centre.add(Math.cos(ang) * rad, 0, Math.sin(ang) * rad),
							0.17 * a, i + e.getKey()));
				}
				glows.add(proj ? proj(centre, cam) : centre);
				glowA.add(a * ks * 0.80f);
				glowS.add(proj ? (float) scale(centre, cam) : 1f);
				continue; // the mark itself appears only after the merge
			}
			// after a merge, fade the mark in
			if (s.mergeAt >= 0) a *= Mth.clamp(((now - s.mergeAt) / 1e9f - MERGE) / 0.35f, 0f, 1f);

			if (s.kind > 0) {
				// kind 2 draws a seal orb, other kinds a totem
				Vec3 c = head.add(0, 0.12 * Math.sin(t * 2.3 + e.getKey()), 0);
				if (s.kind == 2) {
					orbs.add(orb(proj, cam, c, 0.60 * a, e.getKey() * 0.7f));
					s.lastSeal = proj ? proj(c, cam) : c;
					s.lastSealR = 0.60 * (proj ? scale(c, cam) : 1);
				} else {
					totems.add(proj ? proj(c, cam) : c);
					totemS.add(proj ? (float) scale(c, cam) : 1f);
				}
				glows.add(proj ? proj(c, cam) : c);
				glowA.add(a);
				glowS.add(proj ? (float) scale(c, cam) : 1f);
				// add a trail point only once the mark has moved; drop aged points and those from before a clock wrap
				double[] lastPt = s.trail.peekLast();
				// Manhattan distance, so a point is added only after moving more than 0.08 blocks
				// in total.
				if (lastPt == null || Math.abs(lastPt[0] - c.x) + Math.abs(lastPt[1] - c.y)
						+ Math.abs(lastPt[2] - c.z) > 0.08) {
					s.trail.addLast(new double[]{ c.x, c.y, c.z, t });
				}
				while (!s.trail.isEmpty() && (t - s.trail.peekFirst()[3] > TRAIL_LIFE || t < s.trail.peekFirst()[3])) s.trail.pollFirst();
				// trails are drawn only without projection and within 64 blocks
				if (!proj && c.distanceTo(cam) < 64) trails.add(s.trail);
			} else {
				// kind 0: up to three shards orbit below the bearer
				s.trail.clear();
				for (int i = 0; i < Math.min(3, s.shards); i++) {
					double ang = t * 1.4 + i * Mth.TWO_PI / 3f + e.getKey();
					Vec3 c = head.add(Math.cos(ang) * 1.25, -0.9 + 0.15 * Math.sin(t * 2.3 + i), Math.sin(ang) * 1.25);
					orbs.add(orb(proj, cam, c, 0.17 * a, i + e.getKey()));
					Vec3 sc = proj ? proj(c, cam) : c;
					s.lastShards.add(sc);
					// Shatter pieces keep at least 0.3 of their size even when the mark is
					// projected far away.
					s.lastShardR = 0.17 * (proj ? Math.max(scale(c, cam), 0.3) : 1);
				}
			}
		}

		if (!orbs.isEmpty()) LifeOrb.submit(ctx, cam, right, up, t, orbs);

		if (!glows.isEmpty()) {
			RenderType g = FxTypes.glow(SOFT);
			boolean both = !FxTypes.noCull(g);
			float boost = FxTypes.glowBoost();
			// a wide halo and a brighter core per mark, growing with distance
			ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), g, (pose, buf) -> {
				for (int k = 0; k < glows.size(); k++) {
					Vec3 c = glows.get(k);
					float al = glowA.get(k) * boost * (0.85f + 0.15f * Mth.sin(t * 2.1f + k));
					double d = c.distanceTo(cam);
					// Glows grow with distance and stop at 4x from 60 blocks; e.g. 20 blocks gives
					// 2x.
					double s = Math.min(4.0, 1.0 + d / 20.0) * glowS.get(k);
					board(pose, buf, cam, c, right, up, 1.8 * s, al * 0.50f, al * 0.85f * 0.50f, al * 0.5f * 0.5f, both);
					board(pose, buf, cam, c, right, up, 0.8 * s, al, al * 0.95f, al * 0.80f, both);
				}
			});
			// glints sized with distance; without projection they fade in between 10 and 34 blocks
			ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.glow(GLINT), (pose, buf) -> {
				for (int k = 0; k < glows.size(); k++) {
					Vec3 c = glows.get(k);
					double d = c.distanceTo(cam);
					// 0 below 10 blocks, 1 from 34; the next line smooths this ramp.
					float k0 = proj ? 1f : (float) Mth.clamp((d - 10.0) / 24.0, 0.0, 1.0);
					float k1 = k0 * k0 * (3f - 2f * k0);
					float al = k1 * glowA.get(k) * boost;
					if (al < 0.01f) continue;
					// Size grows linearly with distance so the glint keeps the same on-screen
					// size; at 50 blocks the half-width is about 3.
					double sz = 0.06 * d * (0.9 + 0.1 * Math.sin(t * 3f + k));
					board(pose, buf, cam, c, right, up, sz, al, al * 0.90f, al * 0.70f, true);
				}
			});
		}

		// camera-facing ribbon through the trail points, narrowing and fading with age
		if (!trails.isEmpty()) {
			RenderType tt = FxTypes.glow(TRAIL);
			boolean both = !FxTypes.noCull(tt);
			float boost = FxTypes.glowBoost();
			ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), tt, (pose, buf) -> {
				for (ArrayDeque<double[]> tr : trails) {
					double[] prev = null;
					for (double[] q : tr) {
						if (prev != null) {
							// Age fractions of each end, 1 when new and 0 at TRAIL_LIFE; below
							// zero they are clamped where used.
							float ka = 1f - (t - (float) prev[3]) / TRAIL_LIFE, kb = 1f - (t - (float) q[3]) / TRAIL_LIFE;
							Vec3 a0 = new Vec3(prev[0], prev[1], prev[2]), b0 = new Vec3(q[0], q[1], q[2]);
							// The side vector is perpendicular to both the segment and the view
							// line, so the ribbon faces the camera; a segment pointing at the
							// camera has no side and is skipped.
							Vec3 sd = b0.subtract(a0).cross(cam.subtract(a0));
							if (sd.lengthSqr() > 1e-9) {
								sd = sd.normalize();
								Vec3 sa = sd.scale(0.22 * Math.max(0, ka)), sb = sd.scale(0.22 * Math.max(0, kb));
								float ca = Math.max(0, ka) * 0.80f * boost, cb = Math.max(0, kb) * 0.80f * boost;
								v(pose, buf, cam, a0.add(sa), 0, 0, ca, ca * 0.85f, ca * 0.5f);
								v(pose, buf, cam, a0.subtract(sa), 1, 0, ca, ca * 0.85f, ca * 0.5f);
								v(pose, buf, cam, b0.subtract(sb), 1, 1, cb, cb * 0.85f, cb * 0.5f);
								v(pose, buf, cam, b0.add(sb), 0, 1, cb, cb * 0.85f, cb * 0.5f);
								// The same quad wound the other way so it shows from behind when
								// the type culls back faces.
								if (both) {
									v(pose, buf, cam, b0.add(sb), 0, 1, cb, cb * 0.85f, cb * 0.5f);
									v(pose, buf, cam, b0.subtract(sb), 1, 1, cb, cb * 0.85f, cb * 0.5f);
									v(pose, buf, cam, a0.subtract(sa), 1, 0, ca, ca * 0.85f, ca * 0.5f);
									v(pose, buf, cam, a0.add(sa), 0, 0, ca, ca * 0.85f, ca * 0.5f);
								}
							}
						}
						prev = q;
					}
				}
			});
		}

		for (int ti = 0; ti < totems.size(); ti++) {
			TotemSealModel.submit(ctx, cam, totems.get(ti), t * 1.7f, 0, 0.95f * totemS.get(ti), 1f, t, 4);
		}
	}

	/**
	 * An orb at {@code c}; when projecting, it is moved onto the nearer shell and scaled to keep its
	 * apparent radius, with large orbs held at a minimum radius.
	 */
	private static LifeOrb.Orb orb(boolean proj, Vec3 cam, Vec3 c, double r, float phase) {
		if (!proj) return new LifeOrb.Orb(c, r, phase, 1);
		double k = scale(c, cam);
		// Only seal-sized orbs (r > 0.3) keep a 0.44 minimum radius; shards may shrink freely.
		return new LifeOrb.Orb(proj(c, cam), Math.max(r * k, r > 0.3 ? 0.44f : 0), phase, 1);
	}

	/** The nearer shell: the first NEAR blocks are true, the rest approaches NEAR + PROJ_EXTRA
	 *  as the point gets farther away. */
	private static Vec3 proj(Vec3 p, Vec3 cam) {
		Vec3 dv = p.subtract(cam);
		double d = dv.length();
		if (d <= NEAR || d < 1e-4) return p;
		// Example: d = 322 gives 22 + 5 * (1 - e^-1) ≈ 25.16 blocks; no point lands beyond 27.
		double pr = NEAR + PROJ_EXTRA * (1 - Math.exp(-(d - NEAR) / 300.0));
		return cam.add(dv.scale(pr / d));
	}
	private static double scale(Vec3 p, Vec3 cam) {
		double d = p.distanceTo(cam);
		// Ratio of projected to true distance; e.g. d = 322 gives about 25.16 / 322 ≈ 0.078,
		// always in (0, 1].
		return d <= NEAR ? 1 : proj(p, cam).distanceTo(cam) / d;
	}

	/** A camera-facing quad, optionally double-sided. */
	private static void board(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
							  Vec3 right, Vec3 up, double s, float r, float g, float b, boolean both) {
		Vec3 p0 = c.subtract(right.scale(s)).subtract(up.scale(s));
		Vec3 p1 = c.add(right.scale(s)).subtract(up.scale(s));
		Vec3 p2 = c.add(right.scale(s)).add(up.scale(s));
		Vec3 p3 = c.subtract(right.scale(s)).add(up.scale(s));
		v(pose, buf, cam, p0, 0, 1, r, g, b); v(pose, buf, cam, p1, 1, 1, r, g, b);
		v(pose, buf, cam, p2, 1, 0, r, g, b); v(pose, buf, cam, p3, 0, 0, r, g, b);
		if (both) {
			v(pose, buf, cam, p3, 0, 0, r, g, b); v(pose, buf, cam, p2, 1, 0, r, g, b);
			v(pose, buf, cam, p1, 1, 1, r, g, b); v(pose, buf, cam, p0, 0, 1, r, g, b);
		}
	}

	private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv,
						  float r, float g, float b) {
		// Positions are sent relative to the camera so the float vertices stay precise far from
		// the origin.
		buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
				.setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f).setUv(u, vv)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL)
				.setNormal(pose, 0, 1, 0);
	}
}
