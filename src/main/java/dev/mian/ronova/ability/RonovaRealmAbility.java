package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RonovaRealmAbility implements Ability {

	public static final Identifier ID = Ronova.id("realm");
	public static final Identifier FX_DIVE = Ronova.id("realm_dive");
	public static final Identifier FX_LEAVE = Ronova.id("realm_leave");
	public static final Identifier FX_ARRIVE = Ronova.id("realm_arrive");
	public static final Identifier FX_EXIT = Ronova.id("realm_exit");

	/** How long diving takes, from the cast to the teleport. */
	public static final int DIVE_TICKS = 20;

	/** Minimum ticks between two casts. */
	private static final int BUSY_TICKS = 26;

	/**
	 * Maps each caster to the game tick of their last accepted cast. Casts that return early leave
	 * it unchanged, so they do not start the cooldown.
	 */
	private static final Map<UUID, Long> BUSY = new HashMap<>();
	/**
	 * The countdown is a one-element array because record fields cannot be reassigned, while the
	 * array element can be decremented in place. The level "to" is null when toRealm is true; the
	 * realm level is looked up when the dive lands.
	 */
	private record Pending(ServerPlayer caster, boolean toRealm, ServerLevel to, Vec3 target, Vec3 look,
						   int[] ticks, boolean portal) {}
	private static final List<Pending> PENDING = new ArrayList<>();

	// ── return destination ──
	// The dimension the player entered the realm from is kept as an entity tag.
	private static final String FROM_TAG = "ronova_realm_from:";

	static void setOrigin(ServerPlayer p, ServerLevel level) {
		// The tags are copied to an array first so that removing from the tag set does not disturb
		// the loop. Afterwards exactly one origin tag remains.
		for (String t : p.entityTags().toArray(String[]::new))
			if (t.startsWith(FROM_TAG)) p.removeTag(t);
		p.addTag(FROM_TAG + level.dimension().identifier());
	}

	// Dimension the player picked to leave the realm into.
	private static final Map<UUID, Identifier> TARGET = new HashMap<>();

	public static void setTarget(ServerPlayer p, Identifier dimension) {
		TARGET.put(p.getUUID(), dimension);
	}

	/**
	 * Where leaving the realm goes: the chosen dimension if it is loaded and is not the realm
	 * itself, otherwise the dimension the player came from.
	 */
	static ServerLevel target(ServerPlayer p) {
		Identifier id = TARGET.get(p.getUUID());
		// The realm itself is never a valid leave target. Choosing it falls back to the origin.
		if (id != null && !id.equals(RonovaRealm.KEY.identifier())) {
			ServerLevel l = p.level().getServer().getLevel(
					ResourceKey.create(Registries.DIMENSION, id));
			if (l != null) return l;
		}
		return origin(p);
	}

	/**
	 * Converts a position between dimensions by their coordinate scales.
	 *
	 * Applied only to the horizontal plane — height is kept.
	 */
	static Vec3 convert(ServerLevel from, ServerLevel to, Vec3 p) {
		if (from == to) return p;
		// For example, from a level with scale 8 to one with scale 1, k is 8, so x 100 becomes
		// 800.
		double k = from.dimensionType().coordinateScale() / to.dimensionType().coordinateScale();
		return new Vec3(p.x * k, p.y, p.z * k);
	}

	static ServerLevel origin(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		// The first origin tag that parses and names a loaded dimension wins. With none, the
		// overworld is used.
		for (String t : p.entityTags()) {
			if (!t.startsWith(FROM_TAG)) continue;
			Identifier id = Identifier.tryParse(t.substring(FROM_TAG.length()));
			ServerLevel l = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
			if (l != null) return l;
		}
		return server.overworld();
	}

	@Override public Identifier id() { return ID; }

	static boolean busy(ServerPlayer caster, long now) {
		Long busy = BUSY.get(caster.getUUID());
		// With the cooldown at 26 ticks, a cast at tick 100 blocks further casts through tick 125.
		return busy != null && now - busy < BUSY_TICKS;
	}

	@Override
	public void cast(ServerPlayer caster, ServerLevel level) {
		long now = level.getGameTime();
		if (busy(caster, now)) return;

		Vec3 look = caster.getLookAngle();
		// A near-zero look vector falls back to +Z so that normalize never divides by zero.
		look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();

		// Peeking: casting ends the peek and steps out where the caster stands.
		if (RealmPeekAbility.isPeeking(caster)) {
			Vec3 eye = DeathAuthorityAbility.openEye(caster, now);
			// If no eye opens or the peek does not end, nothing happens and the cooldown does not
			// start.
			if (eye != null && RealmPeekAbility.endForExit(caster, level)) {
				RonovaEscape.clearEscaped(caster);
				Vec3 target = safeSpot(level, caster, caster.position());
				caster.teleportTo(level, target.x, target.y, target.z, Set.of(),
						caster.getYRot(), caster.getXRot(), true);
				caster.setDeltaMovement(Vec3.ZERO);
				caster.needsSync = true;
				RonovaNetworking.sendFxNear(level, target, 256.0, caster,
						new AbilityFxPayload(FX_EXIT, caster.getId(), eye, look));
				BUSY.put(caster.getUUID(), now);
			}
			return;
		}

		if (RonovaRealm.isIn(caster)) {
			// Leaving: the destination is the target dimension, at the realm position scaled into it.
			ServerLevel ow = target(caster);
			// The realm position is scaled as if it were in the origin dimension, not in the
			// chosen target.
			Vec3 target = safeSpot(ow, caster, convert(origin(caster), ow, caster.position()));
			Vec3 eye = DeathAuthorityAbility.openEye(caster, now);
			// No eye, but an escape is pending: leave through the escape portal instead.
			if (eye == null && RonovaEscape.consumeEscaped(caster)) {
				RonovaNetworking.sendFxAround(caster, caster,
						new AbilityFxPayload(RonovaEscape.FX_ESCAPE, caster.getId(),
								caster.position(), look));
				PENDING.add(new Pending(caster, false, ow, target, look, new int[]{DIVE_TICKS}, true));
				BUSY.put(caster.getUUID(), now);
				return;
			}
			RonovaEscape.clearEscaped(caster);
			if (eye != null) {
				RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(FX_DIVE, caster.getId(), eye, look));
			} else {
				// No eye opened: the leave effect starts just behind the caster's head.
				Vec3 entry = caster.getEyePosition().subtract(look.scale(2.2)).add(0.0, 0.2, 0.0);
				RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(FX_LEAVE, caster.getId(), entry, look));
			}
			PENDING.add(new Pending(caster, false, ow, target, look, new int[]{DIVE_TICKS}, false));
		} else {
			Vec3 eye = DeathAuthorityAbility.openEye(caster, now);
			if (eye == null) return;
			ServerLevel realm = level.getServer().getLevel(RonovaRealm.KEY);
			if (realm == null) {
				Ronova.LOGGER.warn("ronova:realm dimension is not loaded");
				return;
			}
			// The origin is recorded only when entering, so that leaving and eviction can find the
			// way back.
			setOrigin(caster, level);
			RonovaEscape.clearEscaped(caster);
			RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(FX_DIVE, caster.getId(), eye, look));
			// The dive keeps the same coordinates inside the realm, with no scaling.
			PENDING.add(new Pending(caster, true, null, caster.position(), look, new int[]{DIVE_TICKS}, false));
		}
		BUSY.put(caster.getUUID(), now);
	}

	/** Finds a spot near p in the given level where the player's whole box fits, falling back to the surface. */
	static Vec3 safeSpot(ServerLevel ow, ServerPlayer caster, Vec3 p) {
		// The height is clamped into the level. For example, with min -64 and max 320, y stays
		// within -63..317.
		double y = Math.max(ow.getMinY() + 1, Math.min(ow.getMaxY() - 3, p.y));
		AABB box = caster.getBoundingBox();
		// Offsets up to 6 blocks above are tried before 3 below, so the spot prefers landing above
		// the ground.
		for (int dy : new int[]{0, 1, 2, 3, 4, 5, 6, -1, -2, -3}) {
			Vec3 q = new Vec3(p.x, y + dy, p.z);
			if (ow.noCollision(caster, box.move(q.subtract(caster.position())))) return q;
		}
		// Nothing close by: search farther below and above.
		for (int d = 4; d <= 48; d++) {
			// Each step tries d below and d + 3 above, covering -4..-48 and +7..+51. Candidates at
			// the floor or within 2 blocks of the top are skipped.
			for (int dy : new int[]{-d, d + 3}) {
				Vec3 q = new Vec3(p.x, y + dy, p.z);
				if (q.y > ow.getMinY() && q.y < ow.getMaxY() - 2
						&& ow.noCollision(caster, box.move(q.subtract(caster.position())))) return q;
			}
		}
		// The surface fallback is used without a collision check.
		int top = ow.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(p.x), (int) Math.floor(p.z));
		return new Vec3(p.x, top, p.z);
	}

	/** Sends a player who does not belong in the realm back to where they came from. */
	static void evict(ServerPlayer p) {
		ServerLevel to = origin(p);
		Vec3 t = safeSpot(to, p, p.position());

		DeathAuthorityAbility.closeFor(p);
		p.teleportTo(to, t.x, t.y, t.z, Set.of(), p.getYRot(), p.getXRot(), true);
		// Flight granted by the realm is taken back outside it.
		var ab = p.getAbilities();
		// Creative and spectator players keep their flight.
		if (!p.isCreative() && !p.isSpectator() && ab.mayfly) { ab.mayfly = false; ab.flying = false; p.onUpdateAbilities(); }
		p.setDeltaMovement(Vec3.ZERO);
		p.resetFallDistance();
		p.needsSync = true;
		p.sendSystemMessage(Component.translatable("ronova.realm.evicted")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
	}

	/** Keeps the player able to fly and flying. */
	static void keepFlying(ServerPlayer p) {
		var ab = p.getAbilities();
		// Abilities are only rewritten and synced when they differ, so this does not send updates
		// every tick.
		if (!ab.flying || !ab.mayfly) { ab.mayfly = true; ab.flying = true; p.onUpdateAbilities(); }
	}

	public static void forget(UUID player) {
		BUSY.remove(player);
		TARGET.remove(player);
		PENDING.removeIf(p -> p.caster().getUUID().equals(player));
	}

	public static void clear() {
		BUSY.clear();
		TARGET.clear();
		PENDING.clear();
	}

	public static void tick(MinecraftServer server) {
		ServerLevel realmLevel = server.getLevel(RonovaRealm.KEY);

		// ── enforce the boundary ──
		if (realmLevel != null) {
			// The list is copied because evict teleports players out of this level during the
			// loop.
			for (ServerPlayer p : new ArrayList<>(realmLevel.players())) {
				if (!RonovaStatus.is(p)) { evict(p); continue; }
				keepFlying(p);

				// Slow healing and feeding; no harmful effects, fire or freezing.
				int tc = server.getTickCount();
				// At 20 ticks per second, this heals 1 health every 1.5 seconds and feeds every 3
				// seconds.
				if (tc % 30 == 0 && p.getHealth() < p.getMaxHealth()) p.heal(1.0F);
				if (tc % 60 == 0 && p.getFoodData().needsFood()) p.getFoodData().eat(1, 0.4F);
				// The effects are copied because removeEffect changes the active set.
				for (MobEffectInstance e : new ArrayList<>(p.getActiveEffects()))
					if (e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) p.removeEffect(e.getEffect());
				if (p.isOnFire()) p.clearFire();
				if (p.getTicksFrozen() > 0) p.setTicksFrozen(0);
			}
		}

		// ── finish the dive ──
		var it = PENDING.iterator();
		while (it.hasNext()) {
			Pending p = it.next();
			// The counter starts at DIVE_TICKS, so the teleport happens on the 20th tick after the
			// cast.
			if (--p.ticks()[0] > 0) continue;
			// The entry is removed before the checks, so a dead caster or an unloaded realm drops
			// the dive rather than retrying it.
			it.remove();
			ServerPlayer c = p.caster();
			if (!c.isAlive()) continue;
			Vec3 t = p.target();
			if (p.toRealm()) {
				if (realmLevel == null) continue;
				DeathAuthorityAbility.closeFor(c);
				c.teleportTo(realmLevel, t.x, t.y, t.z, Set.of(), c.getYRot(), c.getXRot(), true);
				keepFlying(c);
				c.setDeltaMovement(Vec3.ZERO);
				c.resetFallDistance();
				c.needsSync = true;
				RonovaNetworking.sendFxAround(c, c, new AbilityFxPayload(FX_ARRIVE, c.getId(), c.position(), p.look()));
			} else {
				ServerLevel ow = p.to();
				DeathAuthorityAbility.closeFor(c);
				c.teleportTo(ow, t.x, t.y, t.z, Set.of(), c.getYRot(), c.getXRot(), true);
				c.resetFallDistance();
				c.setDeltaMovement(Vec3.ZERO);
				c.needsSync = true;
				if (p.portal()) {
					RonovaNetworking.sendFxNear(ow, t, 256.0, c,
							new AbilityFxPayload(RonovaEscape.FX_ESCAPE_EXIT, c.getId(), t, p.look()));
				} else {
					// A new eye is opened at the destination, and the exit effect plays from it.
					Vec3 eye = DeathAuthorityAbility.summon(c, ow, ow.getGameTime(), p.look());
					RonovaNetworking.sendFxNear(ow, t, 256.0, c, new AbilityFxPayload(FX_EXIT, c.getId(), eye, p.look()));
				}
			}
		}
	}
}
