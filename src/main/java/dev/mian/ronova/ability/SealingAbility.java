package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.bot.RonovaBot;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mortify: raises a barrier around the caster's position.
 *
 * Living mortals inside the barrier when it is cast are held inside it until the shatter.
 * Players inside are prepared for and then sent to the afterlife when the config says
 * "afterlife". At the shatter everyone else inside is slain, players only when the config
 * says "kill". A bot caster is lifted and moved back over the course of the cast.
 */
public final class SealingAbility implements Ability {
	public static final Identifier ID = Ronova.id("mortify");
	public static final Identifier FX = Ronova.id("sealing");

	public static final double RADIUS = 24.0;

	public static final double HEIGHT = 8.0;

	/**
	 * BARRIER_R is 24 × 10 / 3 = 80 blocks, and BARRIER_LIFT is 8 × 0.6 = 4.8 blocks.
	 */
	public static final double BARRIER_R = RADIUS * 10.0 / 3.0;
	public static final double BARRIER_LIFT = HEIGHT * 0.6;
	public static final float  RISE_S = 0.80f;
	public static final float  SHATTER_S = 7.75f;
	public static final float  END_S = 9.50f;

	/** Wall-clock seconds after which players inside are prepared for the afterlife. */
	static final float PREPARE_S = 1.3f;
	/** Seconds after which players inside are queued for exile. */
	static final float EXILE_S = 7.45f;

	/**
	 * The cooldown starts when a cast is accepted, not when it ends.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	private static final List<Cast> CASTS = new ArrayList<>();

	/** Players queued for the afterlife, with the game tick each is sent on. */
	private static final Map<UUID, Long> EXILE = new HashMap<>();

	// Ticks between queueing an exile and sending the player.
	private static final int EXILE_DELAY_TICKS = Math.round(14.0f);

	public static final double RISE_UP  = 13.0;
	public static final double RISE_BACK = 9.0;

	/**
	 * The flags in done are [0] shattered, [1] players prepared and [2] exile queued. wall0 is the
	 * nanoTime at the cast.
	 */
	private record Cast(UUID caster, ServerLevel level, Vec3 center, long t0,
						boolean[] done, Set<UUID> trapped, long wall0, double lift) {}

	/**
	 * How far the caster rises: up to RISE_UP above the higher of the ground at the cast spot
	 * and the ground RISE_BACK behind it, never below the cast spot.
	 */
	public static double lift(Level level, Vec3 c, Vec3 look) {
		// RISE_BACK blocks behind the caster along the flattened look. The callers here pass a
		// unit horizontal vector.
		Vec3 back = c.subtract(look.x * RISE_BACK, 0, look.z * RISE_BACK);
		int g = Math.max(
				level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(c.x), (int) Math.floor(c.z)),
				level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(back.x), (int) Math.floor(back.z)));
		// For example, with ground at 70: c.y 64 gives 19, capped to 13; c.y 80 gives 3; c.y 90
		// gives -7, raised to 0.
		return Math.max(0, Math.min(RISE_UP, g + RISE_UP - c.y));
	}

	@Override public Identifier id() { return ID; }

	/** Whether the caster has a sealing in progress. */
	public static boolean active(UUID caster) {
		for (Cast c : CASTS) if (c.caster.equals(caster)) return true;
		return false;
	}

	@Override
	public void cast(ServerPlayer caster, ServerLevel level) {
		long now = level.getGameTime();
		Long last = LAST.get(caster.getUUID());
		// Only one sealing per caster can run, even when the cooldown has expired.
		if (active(caster.getUUID()) || (last != null && now - last < RonovaConfig.CD_SEALING.ticks())) return;
		LAST.put(caster.getUUID(), now);

		Vec3 c = caster.position();
		Vec3 look = caster.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
		Set<UUID> trapped = new HashSet<>();
		Vec3 bc = c.add(0, BARRIER_LIFT, 0);
		for (Entity e : level.getEntities(caster,
				new AABB(bc, bc).inflate(BARRIER_R),
				e -> e instanceof LivingEntity && AbilityUtil.isMortal(e))) {
			// The box query is narrowed to the sphere around the raised centre. The trapped set is
			// fixed at cast time, and the caster is excluded.
			if (e.position().distanceTo(bc) < BARRIER_R) trapped.add(e.getUUID());
		}

		CASTS.add(new Cast(caster.getUUID(), level, c, now, new boolean[3], trapped, System.nanoTime(), lift(level, c, flat)));
		RonovaNetworking.sendFxNear(level, c, 192, caster,
				new AbilityFxPayload(FX, caster.getId(), c, flat));
	}

	private static boolean inside(Vec3 c, Entity e) {
		// Distance is measured from the entity's mid-height to the raised barrier centre.
		return e.position().add(0, e.getBbHeight() / 2.0f, 0).distanceTo(c.add(0, BARRIER_LIFT, 0)) <= BARRIER_R;
	}

	/**
	 * Holds the trapped entities inside the barrier: those near its edge are pushed back in,
	 * those past it are teleported back inside first.
	 */
	private static void barrier(Cast c, ServerPlayer caster) {
		Vec3 bc = c.center.add(0, BARRIER_LIFT, 0);
		for (UUID id : c.trapped) {
			Entity ent = c.level.getEntity(id);
			if (!(ent instanceof LivingEntity) || !ent.isAlive() || !AbilityUtil.isMortal(ent)) continue;
			Vec3 d = ent.position().add(0, ent.getBbHeight() / 2.0f, 0).subtract(bc);
			double dist = d.length();
			// Only entities within 2 blocks of the edge or beyond it are handled. A near-zero
			// distance is skipped to avoid dividing by zero.
			if (dist < BARRIER_R - 2.0 || dist < 1.0e-3) continue;
			Vec3 n = d.scale(1.0 / dist);
			// Entities more than 1 block outside are placed 3 blocks inside the edge.
			if (dist > BARRIER_R + 1.0) {
				Vec3 back = bc.add(n.scale(BARRIER_R - 3.0)).subtract(0, ent.getBbHeight() / 2.0f, 0);
				ent.teleportTo(back.x, back.y, back.z);
			}
			Vec3 v = ent.getDeltaMovement();
			double out = v.dot(n);
			// Outward velocity is removed, then a 0.35 inward push is added. Inward motion is
			// kept.
			Vec3 nv = v.subtract(n.scale(Math.max(0.0, out))).subtract(n.scale(0.35));
			ent.setDeltaMovement(nv);
			if (ent instanceof ServerPlayer sp)
				sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
		}
	}

	public static void tick(MinecraftServer server) {
		// Send queued players to the afterlife once their tick is reached.
		var eit = EXILE.entrySet().iterator();
		while (eit.hasNext()) {
			var en = eit.next();
			ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
			// Entries for players who are offline or dead are dropped without sending.
			if (p == null || !p.isAlive()) {
				eit.remove();
				continue;
			}
			if (p.level().getGameTime() >= en.getValue()) {
				eit.remove();
				RonovaAfterlife.send(p);
			}
		}

		Iterator<Cast> it = CASTS.iterator();
		while (it.hasNext()) {
			Cast c = it.next();
			// Seconds of game time at 20 ticks per second.
			float t = (c.level.getGameTime() - c.t0) / 20f;
			float tw = (System.nanoTime() - c.wall0) / 1.0e9f;
			ServerPlayer caster = server.getPlayerList().getPlayer(c.caster);
			// If the caster leaves or dies, the cast ends with no shatter.
			if (t > END_S || caster == null || !caster.isAlive()) { it.remove(); continue; }

			// A bot caster is moved up and back along a smoothstep curve.
			if (caster instanceof RonovaBot && t <= 7.95f) {
				// Smoothstep: at t = 0.4, k is 0.5; from t = 0.8, k is 1, with full RISE_BACK and
				// full lift.
				double k = Math.min(1, t / RISE_S);
				k = k * k * (3 - 2 * k);
				Vec3 back = Vec3.directionFromRotation(0, caster.getYRot()).scale(-RISE_BACK * k);
				Vec3 to = c.center.add(back.x, c.lift * k, back.z);
				caster.teleportTo(to.x, to.y, to.z);
				caster.setDeltaMovement(Vec3.ZERO);
				caster.fallDistance = 0;
			}

			// After the shatter only the bot movement runs, until END_S.
			if (c.done[0]) continue;
			// Everyone mortal currently inside the barrier, recomputed each tick.
			AABB box = new AABB(c.center, c.center).move(0, BARRIER_LIFT, 0).inflate(BARRIER_R + 2.0);
			List<Entity> inside = c.level.getEntities(caster, box,
					e -> AbilityUtil.isMortal(e) && inside(c.center, e));

			// Preparing is keyed to the wall clock only.
			if (tw >= PREPARE_S && !c.done[1]) {
				c.done[1] = true;
				for (Entity e : inside)
					if (e instanceof ServerPlayer sp && "afterlife".equals(RonovaConfig.SEALING_PLAYERS.get()))
						RonovaAfterlife.prepare(sp);
			}

			// Keyed to both the game clock and the wall clock, whichever is further along.
			if (Math.max(t, tw) >= EXILE_S && !c.done[2]) {
				c.done[2] = true;
				// For example, a player queued at game tick 1000 is sent at tick 1014.
				for (Entity e : inside)
					if (e instanceof ServerPlayer sp && "afterlife".equals(RonovaConfig.SEALING_PLAYERS.get()))
						EXILE.put(sp.getUUID(), c.level.getGameTime() + EXILE_DELAY_TICKS);
			}

			// This runs once, because done[0] skips every later tick.
			if (t >= SHATTER_S) {
				c.done[0] = true;
				NatureDeath.point(c.level, c.center, RADIUS * 10.0 / 3.0, 40.0, caster,
						RonovaConfig.NATURE_SEALING);
				SpawnerSeal.sphere(c.level, c.center.add(0, BARRIER_LIFT, 0), BARRIER_R, caster);
				for (Entity e : inside) {
					// Players are only slain when the config says so.
					if (e instanceof ServerPlayer && !"kill".equals(RonovaConfig.SEALING_PLAYERS.get()))
						continue;
					RonovaDeath.slay((LivingEntity) e, c.level,
							((DamageSourcesAccessor) c.level.damageSources()).ronova$source(RonovaDamageTypes.SPEAR, caster),
							RonovaConfig.DMG_SEALING);
				}
			} else {
				// Until the shatter the barrier holds those trapped in it.
				barrier(c, caster);
			}
		}
	}

	public static void clear() { LAST.clear(); CASTS.clear(); EXILE.clear(); }
}
