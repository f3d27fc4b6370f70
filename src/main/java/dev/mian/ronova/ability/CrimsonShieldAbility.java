package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.AbstractArrowAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Crimson Shield — a sphere of blood in front of you, hold to raise. While up
 * it consumes projectiles coming at its front face, pushes living entities in
 * front of it away, and absorbs damage that arrives from in front.
 *
 * Server half — facing checks via {@link #allowDamage}, projectile
 * consumption and knockback in {@link #tick}.
 *
 * <p>The shield has durability — see the HP section below — and shatters
 * when it runs out.
 */
public final class CrimsonShieldAbility implements Ability {

	public static final Identifier ID = Ronova.id("shield");
	public static final Identifier FX_STATE = Ronova.id("shield");
	public static final Identifier FX_HIT = Ronova.id("shield_hit");

	/** Forward offset from eye to sphere centre, and the protected radius. */
	public static final double FORWARD = 2.4;

	public static final double RADIUS = 3.6;
	/** Projectile consumption shell — a touch beyond the visual face. */
	private static final double SHELL = 1.3;

	private static final int PUSH_COOLDOWN = 8;

	/** Casters currently holding the shield, with the tick each raised it. */
	private static final Map<UUID, Long> ACTIVE = new HashMap<>();

	// --- shield durability ---------------------------------------------
	// Blocked hits and consumed projectiles wear the shield's HP down. At zero
	// it shatters and cannot be raised again for a while; while lowered, HP
	// regenerates. The numbers come from RonovaConfig.

	public static final float PROJ_COST = 6.0f;

	/** Broadcast to nearby players when the shield shatters. */
	public static final Identifier FX_BREAK = Ronova.id("shield_break");

	/** Live HP, synced to the caster on every change. */
	public static final Identifier FX_HP = Ronova.id("shield_hp");

	private static final Map<UUID, Float> HP = new HashMap<>();
	private static final Map<UUID, Long> DOWN_AT = new HashMap<>();
	private static final Map<UUID, Long> BROKEN_UNTIL = new HashMap<>();

	/** HP right now: stored value plus regen accrued while the arm rests. */
	private static float hpNow(ServerPlayer p) {
		long now = p.level().getGameTime();
		float hp = HP.getOrDefault(p.getUUID(), (float) RonovaConfig.SHIELD_HP.get());
		Long down = DOWN_AT.get(p.getUUID());
		// Regen accrues only while lowered. While raised, the stored value is current.
		if (down != null && !ACTIVE.containsKey(p.getUUID()))
			hp = Math.min(RonovaConfig.SHIELD_HP.get(), hp + (now - down) * (RonovaConfig.SHIELD_REGEN.get() / 20f));
		return hp;
	}

	/**
	 * What this projectile costs the shield. Tridents take a fixed estimate,
	 * arrows are priced by their physics — base damage × speed, with the
	 * weapon's enchantments applied through {@link EnchantmentHelper#modifyDamage}
	 * — and a floor of 6 applies to every projectile.
	 */
	static float projectileDamage(Projectile pr, ServerPlayer target) {
		// Off the server there are no damage sources to price with, so the floor applies.
		if (!(pr.level() instanceof ServerLevel sl)) return 6.0f;
		Entity owner = pr.getOwner();
		if (pr instanceof ThrownTrident t) {
			float dmg = 8.0f;
			if (t.getWeaponItem() != null)
				dmg = EnchantmentHelper.modifyDamage(sl, t.getWeaponItem(), target,
						sl.damageSources().trident(t, owner == null ? t : owner), dmg);
			return Math.max(6.0f, dmg);
		}
		if (pr instanceof AbstractArrow a) {
			double base = ((AbstractArrowAccessor) a).ronova$baseDamage();
			if (a.getWeaponItem() != null)
				base = EnchantmentHelper.modifyDamage(sl, a.getWeaponItem(), target,
						sl.damageSources().arrow(a, owner == null ? a : owner), (float) base);
			// Cost is speed times base damage, rounded up. Base 2.0 at speed 3.0 costs 6. A crit
			// adds a quarter plus 1, giving 8.5.
			double dmg = Math.ceil(Math.max(0, a.getDeltaMovement().length() * base));
			if (a.isCritArrow()) dmg += dmg / 4 + 1;
			// Clamped to the floor of 6 and a ceiling of 1e9.
			return (float) Math.max(6, Math.min(1_000_000_000, dmg));
		}
		return 6.0f;
	}

	/** Wear the shield down; shatters when it runs out. */
	private static void wear(ServerPlayer p, float amount) {
		// Only reached while raised, when stored HP was banked by cast.
		float hp = HP.getOrDefault(p.getUUID(), (float) RonovaConfig.SHIELD_HP.get()) - amount;
		HP.put(p.getUUID(), hp);
		if (hp <= 0) shatter(p); else sendHp(p, hp);
	}

	private static void shatter(ServerPlayer p) {
		UUID id = p.getUUID();
		Ronova.LOGGER.info("shield of {} shattered", p.getScoreboardName());
		ACTIVE.remove(id);
		// Refilled at once but locked out until BROKEN_UNTIL. DOWN_AT is cleared so no regen
		// stacks on the full bar.
		HP.put(id, (float) RonovaConfig.SHIELD_HP.get());
		DOWN_AT.remove(id);
		BROKEN_UNTIL.put(id, p.level().getGameTime() + RonovaConfig.SHIELD_BROKEN.ticks());
		send(p, false);
		RonovaNetworking.sendFxAround(p, p, new AbilityFxPayload(FX_BREAK, p.getId(),
				center(p), p.getLookAngle()));
		p.sendSystemMessage(Component.translatable("ronova.shield.broken")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
	}

	/** Entity id → last tick it was pushed, so a mob isn't shoved every tick. */
	private static final Map<Integer, Long> PUSHED = new HashMap<>();

	@Override
	public Identifier id() { return ID; }

	@Override
	public void cast(ServerPlayer caster, ServerLevel level) {
		Long broken = BROKEN_UNTIL.get(caster.getUUID());
		if (broken != null && level.getGameTime() < broken) return; // shattered — it reforms when ready
		// re-derive true HP (banked regen) before the arm comes back up
		if (!ACTIVE.containsKey(caster.getUUID())) HP.put(caster.getUUID(), hpNow(caster));
		// Once ACTIVE holds the caster, hpNow stops adding regen, hence the banking above.
		// putIfAbsent keeps the first raise tick, and repeat casts send nothing.
		if (ACTIVE.putIfAbsent(caster.getUUID(), level.getGameTime()) == null) {
			send(caster, true);
			sendHp(caster, HP.getOrDefault(caster.getUUID(), (float) RonovaConfig.SHIELD_HP.get()));
		}
	}

	@Override
	public void release(ServerPlayer caster, ServerLevel level) {
		if (ACTIVE.remove(caster.getUUID()) != null) {
			DOWN_AT.put(caster.getUUID(), level.getGameTime());
			send(caster, false);
		}
	}

	public static boolean isUp(Entity e) { return ACTIVE.containsKey(e.getUUID()); }

	private static void send(ServerPlayer caster, boolean up) {
		// broadcast to players nearby so others see the shield go up or down
		RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(FX_STATE,
				caster.getId(), Vec3.ZERO, new Vec3(up ? 1 : 0, 0, 0)));
	}

	/** Sync the shield's HP fraction to its owner. */
	private static void sendHp(ServerPlayer p, float hp) {
		Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_HP, p.getId(), Vec3.ZERO,
				new Vec3(Math.max(0, hp) / RonovaConfig.SHIELD_HP.get(), 0, 0)));
	}

	/** The sphere flashes where it was struck. */
	private static void hitFx(ServerPlayer caster, Vec3 at) {
		RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(FX_HIT,
				caster.getId(), at, Vec3.ZERO));
	}

	/** Shield sphere centre on the caster's current view. */
	public static Vec3 center(ServerPlayer p) {
		return p.getEyePosition().add(p.getLookAngle().scale(FORWARD)).add(0, -0.25, 0);
	}

	/**
	 * Damage guard: while the caster's shield is up, hits coming from in front
	 * are absorbed and wear the shield. Returns false when the hit is blocked.
	 */
	static boolean allowDamage(ServerPlayer p, DamageSource source, float amount) {
		if (!isUp(p) || !RonovaConfig.allows(ID)) return true;
		Vec3 src = AutoShield.attackerPoint(source);
		if (src == null) return true; // nowhere to come from — let it through
		Vec3 look = p.getLookAngle();
		Vec3 to = src.subtract(p.getEyePosition());
		// A zero-length vector cannot be normalized. A dot below 0.1 means the attacker is beside
		// or behind, and the hit goes through.
		if (to.lengthSqr() < 1.0e-6 || to.normalize().dot(look) < 0.1) return true;
		// blocked — steel took the hit
		hitFx(p, center(p).subtract(look.scale(RADIUS))
				.add(to.normalize().add(look).normalize().scale(RADIUS)));
		wear(p, amount);
		return false;
	}

	public static void forget(ServerPlayer p) {
		if (ACTIVE.remove(p.getUUID()) != null) {
			DOWN_AT.put(p.getUUID(), p.level().getGameTime());
			send(p, false);
		}
	}

	public static void clear() {
		HP.clear(); DOWN_AT.clear(); BROKEN_UNTIL.clear(); ACTIVE.clear(); PUSHED.clear();
	}

	public static void tick(MinecraftServer server) {
		if (ACTIVE.isEmpty()) return;
		// Iterate a copy, because shatter and the cleanup below remove keys from ACTIVE during the
		// pass.
		for (UUID key : new ArrayList<>(ACTIVE.keySet())) {
			if (!ACTIVE.containsKey(key)) continue;
			ServerPlayer p = server.getPlayerList().getPlayer(key);
			// Casters who left, died or lost RonovaStatus drop the shield.
			if (p == null || !p.isAlive() || !RonovaStatus.is(p)) {
				ACTIVE.remove(key);
				DOWN_AT.put(key, server.overworld().getGameTime());
				if (p != null) send(p, false);
				continue;
			}
			ServerLevel level = p.level();
			Vec3 c = center(p);
			Vec3 look = p.getLookAngle();
			long now = level.getGameTime();

			// projectiles — consumed the instant they reach the shell; the
			// damage they WOULD have dealt is what eats the shield's HP
			Vec3 sphere = c.subtract(look.scale(RADIUS)); // shell — only the near face blocks
			// The box reaches 5.9 from the shell point in each axis, past the 4.9 (RADIUS + SHELL)
			// distance test below, so every candidate is inside it. The same box serves the push
			// pass.
			AABB box = new AABB(sphere, sphere).inflate(5.9);
			for (Projectile pr : level.getEntitiesOfClass(Projectile.class, box,
					e -> e.isAlive() && e.getOwner() != p && !ProjectileAsh.busy(e))) {
				Vec3 rel = pr.position().subtract(sphere);
				// Distance is measured from the shell point 1.2 behind the eye. Along the look
				// line that reaches 4.9 - 1.2 = 3.7 ahead of the eye. The dot above 0.25 keeps out
				// anything beside or behind the caster.
				if (rel.length() < RADIUS + SHELL && rel.normalize().dot(look) > 0.25) {
					float cost = projectileDamage(pr, p);
					hitFx(p, pr.position());
					ProjectileAsh.consume(p, pr);
					Ronova.LOGGER.debug("shield of {}: projectile {} costs {}", p.getScoreboardName(),
							pr.getType(), cost);
					wear(p, cost);
					// Shattering removes the caster from ACTIVE, so any later projectile in this
					// batch passes through untouched.
					if (!ACTIVE.containsKey(p.getUUID())) break; // shattered — stop consuming
				}
			}
			if (!ACTIVE.containsKey(p.getUUID())) continue; // shattered by projectiles

			// push away living entities (not armor stands)
			for (Entity e : level.getEntities(p, box, x -> x instanceof LivingEntity
					&& !(x instanceof ArmorStand) && x.isAlive() && !x.isSpectator())) {
				Vec3 rel = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(sphere);
				double dist = rel.length();
				// Below 0.5 the direction from the shell point is unreliable to normalize.
				if (dist > RADIUS + SHELL || dist < 0.5 || rel.normalize().dot(look) < 0.25) continue;
				Long last = PUSHED.get(e.getId());
				if (last != null && now - last < PUSH_COOLDOWN) continue;
				PUSHED.put(e.getId(), now);
				Vec3 away = new Vec3(rel.x, 0, rel.z);
				// An entity straight above or below the shell point has no horizontal offset, so
				// it is pushed along the caster's horizontal look instead.
				away = away.lengthSqr() < 1.0e-4 ? new Vec3(look.x, 0, look.z) : away;
				away = away.normalize();
				// Player motion is client-driven, so a player gets the velocity in a packet. Other
				// entities are pushed on the server and flagged for sync.
				if (e instanceof ServerPlayer sp) {
					sp.connection.send((Packet) new ClientboundSetEntityMotionPacket(sp.getId(),
							new Vec3(away.x * 0.9, 0.3, away.z * 0.9)));
				} else {
					e.push(away.x * 1.1, 0.35, away.z * 1.1);
					e.needsSync = true;
				}
				hitFx(p, sphere.add(rel.normalize().scale(RADIUS))); // ripple at the nearest surface to the mob
			}
		}
		// Entity ids are never removed one by one, so past 256 the whole map is dropped, which
		// also resets every push cooldown.
		if (PUSHED.size() > 256) PUSHED.clear();
	}
}
