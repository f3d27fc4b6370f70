package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RiftJumpAbility;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rift Jump FX: entity warps, the void overlay and the caster's blink overlay. */
public final class RiftJumpFx {
	/** Void overlay sheet. */
	private static final Identifier RIFT = Ronova.id("textures/entity/fx/death_rift.png");
	/** Void corona glow. */
	private static final Identifier GLOW = Ronova.id("textures/gui/death/glow.png");
	/** Cast timings: dissolve time and overall length. */
	private static final float DIVE = 0.40F, TOTAL = 1.40F;

	private static final Random RND = new Random();
	static final boolean VOID_SCREEN = true;
	private static long voidStart = -1, voidOutAt = -1;
	private static boolean voidHold;
	private static final float VOID_MAX_HOLD = 4F;

	// Warp profile
	record Warp(long t0, Vec3 in, float inDur, float hold, Vec3 out, float outDur, boolean smoke) {
		float total() {
			return inDur + hold + outDur;
		}
	}

	/**
	 * There is one warp per entity id. Starting a new warp replaces any warp already running for
	 * that entity.
	 */
	private static final Map<Integer, Warp> WARPS = new ConcurrentHashMap<>();
	/**
	 * Render states are weak keys, so these entries disappear once a state object is no longer
	 * referenced elsewhere.
	 */
	private static final Map<LivingEntityRenderState, Warp> STATE_WARP = new WeakHashMap<>();
	private static final Map<LivingEntityRenderState, Float> STATE_T = new WeakHashMap<>();
	private static RenderType glowType;
	static final float DISS = 0.55F;
	static final float GATHER = 0.45F;
	static final float SMOKE_DISS = 0.8F;
	static final float SMOKE_GATHER = 0.5F;

	public static void extract(int entityId, LivingEntityRenderState state) {
		Warp w = WARPS.get(entityId);
		if (w == null) { STATE_WARP.remove(state); return; }
		// t0 can lie in the future for a delayed warp, so t is negative until the start and the
		// body stays hidden.
		float t = (System.nanoTime() - w.t0()) / 1_000_000_000f;
		// The state mapping is dropped 0.2s after the warp ends. tick prunes WARPS only at 0.5s
		// past, so either side may remove the entry first.
		if (t > w.total() + 0.2f) { WARPS.remove(entityId); STATE_WARP.remove(state); return; }
		STATE_WARP.put(state, w);
		STATE_T.put(state, t);
	}

	/**
	 * Starts a warp immediately.
	 */
	public static void beginWarp(int entityId, Vec3 in, float inDur, float hold, Vec3 out, float outDur) {
		beginWarpDelayed(entityId, 0f, in, inDur, hold, out, outDur);
	}

	/** Starts a warp after delayS seconds. */
	public static void beginWarpDelayed(int entityId, float delayS, Vec3 in, float inDur, float hold, Vec3 out, float outDur) {
		// The delay is converted to nanoseconds, so t0 = now + delayS·1e9.
		WARPS.put(entityId, new Warp(System.nanoTime() + (long) (delayS * 1_000_000_000.0), in, inDur, hold, out, outDur, false));
	}

	/** Smoke warp with no offsets and no hold. */
	public static void beginSmokeWarp(int entityId, float inDur, float outDur) {
		WARPS.put(entityId, new Warp(System.nanoTime(), Vec3.ZERO, inDur, 0f, Vec3.ZERO, outDur, true));
	}

	/** Start the void overlay. */
	public static void voidIn(boolean hold) {
		voidStart = System.nanoTime();
		voidHold = hold;
		voidOutAt = -1;
	}

	public static void voidOut() {
		voidOut(0f);
	}

	/** Schedules the running void to fade out delayS seconds from now; only the first call counts. */
	public static void voidOut(float delayS) {
		// A positive voidStart means the overlay is running. A second call leaves the first
		// scheduled time untouched.
		if (voidStart > 0 && voidOutAt < 0) voidOutAt = System.nanoTime() + (long) (delayS * 1_000_000_000.0);
	}

	/**
	 * Warp body treatment: a hot red emissive wash that swells as the target dissolves
	 * and ebbs as it reforms.
	 */
	public static int glowColor(LivingEntityRenderState state) {
		Warp w = STATE_WARP.get(state);
		Float tt = STATE_T.get(state);
		if (w == null || tt == null) return 0;
		float t = tt;
		// No glow is drawn for smoke warps, before a delayed start, or through the hold.
		if (w.smoke() || t < 0f || (t >= w.inDur() && t < w.inDur() + w.hold())) return 0;
		// swell in fast, ebb out against the reform timing
		float a = smooth(t / 0.30f) * (1f - smooth((t - (w.total() - 0.35f)) / 0.35f));
		// ramps back in from the start of the out-move
		if (t >= w.inDur() + w.hold()) a = Math.min(a, smooth((t - w.inDur() - w.hold()) / 0.20f));
		// The pulse oscillates between 0.6 and 1.0.
		float pulse = 0.8f + 0.2f * (float) Math.sin(t * 28f);
		// Alpha peaks at 0.55·pulse. Green runs from 0.42 at a=0 down to 0.22 at a=1, so the wash
		// reddens as it swells.
		return ARGB.colorFromFloat(a * 0.55f * pulse, 1f, 0.22f + 0.20f * (1f - a), 0.12f);
	}

	/**
	 * World-space warp motion: the body is pulled toward the in-offset and vanishes, stays hidden
	 * through the hold, then reappears offset toward the out-offset and settles back.
	 */
	public static void warp(LivingEntityRenderState state, PoseStack ps) {
		Warp w = STATE_WARP.get(state);
		Float tt = STATE_T.get(state);
		if (w == null || tt == null) return;
		float t = tt;
		// Scaling to 0.001 hides the body while still letting the render call run.
		if (t < 0f) { ps.scale(0.001f, 0.001f, 0.001f); return; } // hidden until the delayed start
		if (t < w.inDur() && w.in() != null) {
			// dissolve: pulled toward the offset with a small shiver, then vanished
			float k = t / w.inDur();
			// Vanishing happens at 0.80 of inDur for smoke and 0.55 otherwise, the same diss
			// thresholds warpTint darkens against. The pull below always uses 0.55, so a smoke
			// body holds full pull from 0.55 to 0.80.
			if (k >= (w.smoke() ? 0.80f : 0.55f)) { ps.scale(0.001f, 0.001f, 0.001f); return; }
			float pull = smooth(k / 0.55f);
			// At full pull the body is displaced 22% of the offset. For example, in=(0,0,3) gives
			// 0.66 blocks.
			Vec3 off = w.in().scale(0.22 * pull);
			float shiver = 0.015f * pull;
			ps.translate(off.x + Math.sin(t * 90f) * shiver, off.y, off.z + Math.cos(t * 77f) * shiver);
		} else if (t < w.inDur() + w.hold()) {
			ps.scale(0.001f, 0.001f, 0.001f); // dissolved for the whole hold, fully vanished
		} else if (t < w.total() && w.out() != null) {
			// outbound: stay dissolved before reforming, then coalesce back into place
			float k = (t - w.inDur() - w.hold()) / w.outDur();
			if (k < (w.smoke() ? 0.50f : 0.45f)) { ps.scale(0.001f, 0.001f, 0.001f); return; }
			float back = 1f - smooth((k - 0.45f) / 0.55f);
			Vec3 off = w.out().scale(0.22 * back);
			ps.translate(off.x, off.y, off.z);
		}
	}

	/**
	 * Warp dissolution reads as drifting to black, then reforming. Multiply the shaded color through
	 * a near-black channel mask; at full dissolve the target is functionally invisible.
	 */
	public static int warpTint(LivingEntityRenderState state, int color) {
		Warp w = STATE_WARP.get(state);
		Float tt = STATE_T.get(state);
		if (w == null || tt == null) return color;
		float t = tt, k;
		float diss = w.smoke() ? 0.80f : 0.55f, gather = w.smoke() ? 0.50f : 0.45f;
		// For example, with inDur=0.4 and t=0.11, k = smooth(0.275/0.55) = 0.5.
		if (t >= 0f && t < w.inDur() && w.in() != null) k = smooth((t / w.inDur()) / diss); // 0 visible -> 1 black
		else if (t >= w.inDur() + w.hold() && t < w.total() && w.out() != null)
			k = 1f - smooth((((t - w.inDur() - w.hold()) / w.outDur()) - gather) / (1f - gather));
		else return color;
		// At k=1 the mask leaves 6%/2%/3% of the color for smoke and 14%/3%/5% otherwise. Alpha
		// stays at 1.
		int dark = w.smoke()
				? ARGB.colorFromFloat(1f, Mth.lerp(k, 1f, 0.06f),
				Mth.lerp(k, 1f, 0.02f), Mth.lerp(k, 1f, 0.03f))
				: ARGB.colorFromFloat(1f, Mth.lerp(k, 1f, 0.14f),
				Mth.lerp(k, 1f, 0.03f), Mth.lerp(k, 1f, 0.05f));
		return ARGB.multiply(color, dark);
	}

	public static boolean active() {
		// This stays true until tick prunes the entry, up to 0.5s after a warp ends.
		return !WARPS.isEmpty();
	}

	/** Warp wisps drawn into a shared glow buffer. */
	static void drawInto(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam) {
		var mc = Minecraft.getInstance();
		if (mc.level == null) return;
		for (var e : WARPS.entrySet()) {
			Warp w = e.getValue();
			Entity ent = mc.level.getEntity(e.getKey());
			if (ent == null) continue;
			if (w.smoke()) {
				continue; // smoke warps draw no wisps
			}
			float t = (System.nanoTime() - w.t0()) / 1_000_000_000f;
			Vec3 mid = Interp.pos(ent).add(0, 0.9, 0);
			boolean in;
			float q; // 0->1 across this phase with a little overlap against the move
			Vec3 target;
			// The in-phase runs 0.10s past inDur so the wisps overlap the start of the hold.
			if (t >= 0 && t < w.inDur() + 0.10f && w.in() != null) {
				in = true;
				// This maps dive progress 0.35 through about 1.05 onto q = 0 through 1.
				q = (t / w.inDur() - 0.35f) / 0.6999999f;
				target = mid.add(w.in());
			} else if (t >= w.inDur() + w.hold() && w.out() != null) {
				in = false;
				// On the way out, q reaches 1 at 60% of outDur.
				q = (t - w.inDur() - w.hold()) / w.outDur() / 0.6f; // faster than the body reform
				target = mid.add(w.out());
			} else continue;
			// q may run to 1.3 so that late-starting wisps can finish their fade.
			if (q < -0.05f || q > 1.3f) continue;
			// The seed is fixed per entity, so the wisp layout stays stable from frame to frame.
			int seed = e.getKey() * 7919 + 13;
			var vv = cam.subtract(mid);
			Vec3 X = vv.cross(new Vec3(0, 1, 0));
			// If the camera is straight above or below, the cross product vanishes, so X falls
			// back to the world X axis.
			X = X.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : X.normalize();
			Vec3 Y = new Vec3(0, 1, 0), Z = X.cross(Y);
			for (int i = 0; i < 40; i++) {
				// body end: a loose cloud around the entity
				Vec3 body = mid.add(X.scale((DeathAuthorityFx.hash(seed, i, 11) - 0.5f) * 0.7))
						.add(Y.scale((DeathAuthorityFx.hash(seed, i, 12) - 0.5f) * 1.8))
						.add(Z.scale((DeathAuthorityFx.hash(seed, i, 13) - 0.5f) * 0.5));
				// target end: a tighter cluster at the offset point
				Vec3 tos = target.add(X.scale((DeathAuthorityFx.hash(seed, i, 14) - 0.5f) * 0.25))
						.add(Y.scale((DeathAuthorityFx.hash(seed, i, 15) - 0.5f) * 0.25));
				Vec3 from = in ? body : tos, to = in ? tos : body;
				// per-particle stagger and swirl so it reads as motion, not a conveyor
				float start = DeathAuthorityFx.hash(seed, i, 16) * 0.45f, len = 0.5f;
				float p = (q - start) / len;
				if (p < 0 || p > 1.3f) continue;
				// The tail trails the head by 0.3 of p.
				float ph = smooth(Math.min(1f, p)), pt = smooth(Math.max(0f, p - 0.3f));
				Vec3 bow = X.scale((DeathAuthorityFx.hash(seed, i, 17) - 0.5f) * 1.0)
						.add(Y.scale((DeathAuthorityFx.hash(seed, i, 18) - 0.5f) * 1.0));
				Vec3 head = from.add(to.subtract(from).scale(ph)).add(bow.scale(Math.sin(Math.PI * ph)));
				Vec3 tail = from.add(to.subtract(from).scale(pt)).add(bow.scale(Math.sin(Math.PI * pt)));
				boolean dark = i % 3 == 2; // a third of the wisps are dark: a vortex of ruby and black
				// Alpha fades to zero as p goes from 1.0 to 1.3.
				float a = 0.95f * (1f - smooth((p - 1.0f) / 0.30f));
				if (dark) {
					DeathAuthorityFx.glowStrip(pose, buf, tail, head, 0.09f, 0.45f, 0.02f, 0.06f, a);
				} else {
					DeathAuthorityFx.glowStrip(pose, buf, tail, head, 0.06f, 1.0f, 0.26f, 0.20f, a);
					// hot ember core
					DeathAuthorityFx.glowStrip(pose, buf, head.subtract(X.scale(0.06)), head.add(X.scale(0.06)), 0.05f, 1.0f, 0.85f, 0.8f, a);
				}
			}
		}
	}

	public static RenderType glowType() {
		if (glowType == null)
			glowType = RenderTypes.entityTranslucentEmissive(
					Ronova.id("textures/entity/fx/white.png"));
		return glowType;
	}

	/**
	 * The time is stored as a boxed Long, which the (long) cast in tick relies on.
	 */
	private static final List<Object[]> EXIT_BURSTS = new ArrayList<>(); // { Vec3 pos, long at }
	private static boolean exitSpawned;

	private RiftJumpFx() {
	}

	public static void register() {
		Services.Client.HOOKS.onClientTick(RiftJumpFx::tick);
		Services.Client.HOOKS.addHudLayer(Ronova.id("rift_jump_void"), RiftJumpFx::hud);
	}

	public static void onCast(ClientLevel level, AbilityFxPayload p) {
		var mc = Minecraft.getInstance();
		Entity caster = level.getEntity(p.entityId());
		Vec3 look = caster != null ? caster.getLookAngle().normalize() : new Vec3(0, 0, 1);
		// Without a known caster, a feet position is derived from p.pos(): 1.8 along the default
		// look, then 1.6 down.
		Vec3 from = caster != null ? caster.position() : p.pos().add(look.scale(1.8)).subtract(0, 1.6, 0);
		Vec3 to = p.aux();
		// The caster dissolves into smoke, disappears, and reappears at the target.
		beginSmokeWarp(p.entityId(), 0.40f, 1.1760001f);
		CrowFx.dissolve(from, look, DIVE);
		CrowFx.assemble(to, look, DIVE);
		Sfx.at(RonovaSounds.RIFT_JUMP, from.add(0, 1, 0), 0.9f);
		Sfx.at(RonovaSounds.RIFT_JUMP, to.add(0, 1, 0), 0.7f, 0.90f);
		// Only the local caster gets the blink overlay.
		if (mc.player != null && mc.player.getId() == p.entityId()) {
			blinkStart = System.nanoTime();
			exitSpawned = false;
		}
	}

	/**
	 * A partial clear drops only warps and bursts. A full clear also stops the blink and void
	 * overlays.
	 */
	public static void clear(boolean full) {
		WARPS.clear();
		EXIT_BURSTS.clear();
		exitSpawned = false;
		if (full) {
			blinkStart = -1;
			voidStart = -1;
			voidHold = false;
			voidOutAt = -1;
		}
	}

	/** Places the jump target marker while the Rift Jump key is held. */
	public static void frameMarker(Minecraft mc, float partial) {
		if (mc.player == null || !RiftJumpAbility.ID.equals(RonovaKeys.heldAbility())) return;
		var hit = mc.player.pick(RonovaConfig.JUMP_RANGE.get(), partial, false);
		if (hit.getType() == HitResult.Type.BLOCK) {
			var bh = (BlockHitResult) hit;
			Vec3 n = new Vec3(bh.getDirection().getUnitVec3i().getX(),
					bh.getDirection().getUnitVec3i().getY(),
					bh.getDirection().getUnitVec3i().getZ());
			// The marker is lifted 0.05 off the hit face so it does not sit in the surface.
			DeathAuthorityFx.setMarker(bh.getLocation().add(n.scale(0.05)), n);
		} else {
			// On a miss, the marker sits at full range and faces back toward the player.
			Vec3 look = mc.player.getViewVector(partial);
			DeathAuthorityFx.setMarker(mc.player.getEyePosition(partial).add(look.scale(RonovaConfig.JUMP_RANGE.get())),
					look.scale(-1));
		}
	}

	private static void tick(Minecraft mc) {
		if (mc.level == null || mc.player == null) {
			DeathAuthorityFx.setMarker(null, null);
			return;
		}
		long nowNs = System.nanoTime();
		WARPS.values().removeIf(w -> (nowNs - w.t0()) / 1_000_000_000f > w.total() + 0.5f);
		// drifting ember smoke while a targeted dissolve/reform is in flight
		for (var e : WARPS.entrySet()) {
			Warp w = e.getValue();
			Entity ent = mc.level.getEntity(e.getKey());
			if (ent == null || w.smoke()) continue;
			float t = (nowNs - w.t0()) / 1_000_000_000f;
			Vec3 mid = ent.position().add(0, 0.9, 0), vec = null, at = mid;
			// Trails start only after 30% of the dive.
			if (t >= 0 && t < w.inDur() && w.in() != null && t / w.inDur() > 0.3f) {
				vec = w.in(); // drifting toward the target: trails follow the dive
			} else if (t >= w.inDur() + w.hold() && t < w.total() && w.out() != null
					&& (t - w.inDur() - w.hold()) / w.outDur() < 0.5f) {
				vec = w.out().scale(-1); // arriving at the mark: suction inward
				at = mid.add(w.out());
			}
			if (vec == null) continue;
			// velocity normalized against the offset length so trails read the same at any distance
			double L = Math.max(0.5, vec.length());
			for (int i = 0; i < 5; i++) {
				Vec3 q = at.add(((RND.nextDouble() - 0.5) * 0.6), ((RND.nextDouble() - 0.5) * 1.6), ((RND.nextDouble() - 0.5) * 0.6));
				Vec3 v = vec.scale((0.12 + 0.10 * RND.nextDouble()) * (3.0 / L));
				mc.level.addParticle(RonovaParticles.EMBER,
						q.x, q.y, q.z, v.x, v.y, v.z);
			}
			if (RND.nextInt(3) == 0) FeatherFx.burst(at, 1, 0.3f, 0.2, 1.4);
		}
		Iterator<Object[]> it = EXIT_BURSTS.iterator();
		while (it.hasNext()) {
			Object[] b = it.next();
			// Each burst fires once when due, then leaves the list.
			if (nowNs >= (long) b[1]) {
				FeatherFx.burst(((Vec3) b[0]).add(0, 1.2, 0), 14, 0.35f, 0.3, 1.5);
				it.remove();
			}
		}
		// marker: only while the ability key is held
		if (RiftJumpAbility.ID.equals(RonovaKeys.heldAbility())) frameMarker(mc, 1f);
		else DeathAuthorityFx.setMarker(null, null);
		// without a hold, the exit is flagged once the void has run 0.4s
		if (voidStart > 0 && !voidHold && !exitSpawned && (System.nanoTime() - voidStart) / 1_000_000_000f >= 0.4f)
			exitSpawned = true;
	}

	/* --- Rift Jump blink overlay for the caster. --- */
	private static long blinkStart = -1;
	private static final Identifier VIGNETTE = Ronova.id("textures/gui/title/title_vignette.png");
	private static final Identifier TONGUE = Ronova.id("textures/gui/death/ray.png");
	private static final float BLINK_HUD_S = 1.1f;

	/** Screen-edge overlay as the player teleports: flame tongues lick in from the rim and embers drift inward. */
	private static void blinkHud(GuiGraphicsExtractor g) {
		float t = (System.nanoTime() - blinkStart) / 1e9f;
		if (t > BLINK_HUD_S) {
			blinkStart = -1;
			return;
		}
		// The expiry check above still runs when the camera is not first person.
		if (!Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
		int w = g.guiWidth(), h = g.guiHeight();
		// swallow in fast, linger, gone as the player emerges (inbound -> 0.15s -> outbound window)
		float k = smooth(t / 0.32000002f) * (1f - smooth((t - 0.40f - 0.15f) / 0.5500001f));
		if (k <= 0.005f) return;
		// a dark vignette closes in on the edge, tightening as k rises
		float sc = 1.25f - 0.20f * k;
		// The vignette shrinks from 1.25× the screen size at k=0 to 1.05× at k=1.
		sprite(g, VIGNETTE, 512, 288, w / 2f, h / 2f, w * sc, h * sc, 0f, ARGB.color((int) (235 * k), 4, 1, 3));
		// flame tongues around the screen rim
		Random rr = new Random(blinkStart);
		int tongues = 28;
		for (int i = 0; i < tongues; i++) {
			// The tongues are spaced evenly around the rim, each shifted by up to 0.7 of its slot.
			double a = (i + rr.nextFloat() * 0.7) * Math.PI * 2 / tongues;
			float ex = (float) Math.cos(a), ey = (float) Math.sin(a);
			// m is the ray's distance from the center to the screen rectangle. For example, at
			// w=320 a ray along +x gives m=160.
			float m = 1f / Math.max(Math.abs(ex) / (w / 2f), Math.abs(ey) / (h / 2f));
			float bx = w / 2f + ex * m, by = h / 2f + ey * m; // anchored on the screen frame
			float lick = 0.75f + 0.25f * (float) Math.sin(t * (9f + rr.nextFloat() * 6f) + rr.nextFloat() * 6.283f);
			float len = h * (0.16f + 0.14f * rr.nextFloat()) * k * lick, wid = h * (0.05f + 0.04f * rr.nextFloat()) * (0.6f + 0.4f * k);
			// point inward from the frame edge, with a small random tilt
			boolean side = Math.abs(ex) / (w / 2f) > Math.abs(ey) / (h / 2f);
			float nx = side ? -Math.signum(ex) : 0f, ny = side ? 0f : -Math.signum(ey);
			double tilt = (rr.nextFloat() - 0.5f) * 0.35f;
			float dx = (float) (nx * Math.cos(tilt) - ny * Math.sin(tilt)), dy = (float) (nx * Math.sin(tilt) + ny * Math.cos(tilt));
			// start beyond the frame so each tongue visibly thrusts inward
			float over = wid + len * 0.18f; // enough overdraw that the root isn't cut short
			float cx = bx + dx * (len * 0.5f - over), cy = by + dy * (len * 0.5f - over);
			float drawLen = len + over;
			boolean eye = i % 3 == 0;
					int col = eye ? ARGB.color((int) (210 * k), 235, 20, 45) : ARGB.color((int) (230 * k), 6, 2, 5);
			sprite(g, TONGUE, 512, 64, cx, cy, drawLen, wid, (float) Math.atan2(dy, dx), col);
		}
		// embers drifting off the rim toward the screen center
		Random rs = new Random(blinkStart * 31L);
		for (int i = 0; i < 40; i++) {
			double a = rs.nextFloat() * Math.PI * 2;
			float ex = (float) Math.cos(a), ey = (float) Math.sin(a);
			float m = 1f / Math.max(Math.abs(ex) / (w / 2f), Math.abs(ey) / (h / 2f));
			float ph = (t * (0.8f + rs.nextFloat()) + rs.nextFloat()) % 1f; // 0 at the rim -> 1 at the inner end
			float d = m * (1f - 0.25f * ph), sz = 1f + 2.5f * (1f - ph);
			int al = (int) (230 * k * (1f - ph));
			float x = w / 2f + ex * d, y = h / 2f + ey * d;
			g.fill((int) (x - sz), (int) (y - sz), (int) (x + sz), (int) (y + sz), ARGB.color(al, 255, 60, 70));
		}
	}

	public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
		if (blinkStart > 0) blinkHud(g);
		if (voidStart < 0) return;
		float t = (System.nanoTime() - voidStart) / 1e9f;
		// The fade-out start depends on the mode. Without hold it is 1.0s. With hold it is the
		// scheduled voidOutAt measured from voidStart, or VOID_MAX_HOLD (4s) if voidOut was never
		// called.
		float outStart = voidHold ? (voidOutAt > 0 ? (voidOutAt - voidStart) / 1e9f : VOID_MAX_HOLD) : 1.0f;
		float in = smooth(t / 0.40f), out = smooth((t - outStart) / 0.40f);
		// This runs before the first-person check, so the void still expires while the camera is
		// in third person.
		if (out >= 1f) {
			voidStart = -1;
			return;
		}
		if (!Minecraft.getInstance().options.getCameraType().isFirstPerson()) return; // first person only
		int w = g.guiWidth(), h = g.guiHeight();
		float dark = Math.min(in, 1f - out); // opacity envelope in, out
		if (!VOID_SCREEN || dark <= 0.005f) return;
		g.fill(0, 0, w, h, ARGB.color((int) (250 * dark), 26, 0, 40)); // near-black wash
		// spinning red rifts tearing in
		Random rr = new Random(7);
		for (int i = 0; i < 4; i++) {
			// The four rifts are staggered by a quarter cycle. Each grows from 0.6 to 3.2 screen
			// widths and fades in over the first 8%.
			float ph = (t * 0.9f + i * 0.25f) % 1f, sc = 0.6f + ph * 2.6f;
			int a = (int) (140 * dark * (1f - ph) * (ph < 0.08f ? ph / 0.08f : 1f));
			float rot = rr.nextFloat() * 6.283f + t * 0.2f * (i % 2 == 0 ? 1 : -1);
			sprite(g, RIFT, 2048, 1024, w / 2f, h / 2f, w * sc, w * sc * 0.5f, rot, ARGB.color(a, 255, 40, 30));
		}
		// center glow, then red particles streaming outward
		float glow = Math.max(1f - t / 0.70000005f, smooth((t - (outStart - 0.30f)) / 0.50f));
		sprite(g, GLOW, 256, 256, w / 2f, h / 2f, h * (0.5f + 0.8f * (1f - glow)), h * (0.5f + 0.8f * (1f - glow)), 0f,
				ARGB.color((int) (200 * glow * dark), 255, 50, 30));
		Random rs = new Random(3);
		for (int i = 0; i < 90; i++) {
			float ph = (t * (0.6f + rs.nextFloat()) + rs.nextFloat()) % 1f;
			double an = rs.nextFloat() * Math.PI * 2;
			// The squared phase makes particles accelerate outward, up to 0.9·h.
			float d = ph * ph * h * 0.9f, sz = 1.5f + 4f * ph;
			int a = (int) (255 * dark * Math.min(1f, ph * 3f));
			g.fill((int) (w / 2 + Math.cos(an) * d - sz), (int) (h / 2 + Math.sin(an) * d - sz),
					(int) (w / 2 + Math.cos(an) * d + sz), (int) (h / 2 + Math.sin(an) * d + sz),
					ARGB.color(a, 255, 120, 80));
		}
	}

	/** Sprite at (x,y) center, sw/sh drawn size, rotation radians, ARGB multiply tint. */
	private static void sprite(GuiGraphicsExtractor g, Identifier tex, int pw, int ph,
			float x, float y, float sw, float sh, float rot, int color) {
		// Sprites that are almost transparent (alpha below 2) or smaller than half a pixel are
		// skipped.
		if ((color >>> 24) < 2 || sw < 0.5f || sh < 0.5f) return;
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().rotate(rot);
		// This maps the pw×ph texture onto an sw×sh area centered at the origin.
		g.pose().scale(sw / pw, sh / ph);
		g.blit(RenderPipelines.GUI_TEXTURED, tex, -pw / 2, -ph / 2, 0, 0, pw, ph, pw, ph, color);
		g.pose().popMatrix();
	}

	/**
	 * This is smoothstep on a clamped input, so smooth(0.5) = 0.5 and anything at or beyond either
	 * end maps to 0 or 1.
	 */
	static float smooth(float x) {
		x = x < 0 ? 0 : Math.min(1, x);
		return x * x * (3 - 2 * x);
	}
}
