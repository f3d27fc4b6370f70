/*
 * Keeps a server-wide table of entities that are waiting to die, each keyed by object identity.
 * Each entry holds the level, the damage source and the server tick at which it falls due. start
 * adds the entity to that table and sends the doom effect to the players who track it, and to the
 * entity itself when it is a player. tick passes each due entry that is still present and alive to
 * RonovaDeath.finish with its saved damage source, and drops entities that were removed or died
 * early. clear empties the table.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Marks an entity as doomed, plays the doom effect, and finishes its death a
 * fixed number of server ticks later.
 */
public final class TotemDoom {
	/** Client animation id for the totem-doom sequence. */
	public static final Identifier FX = Ronova.id("totem_doom");
	/**
	 * Delay from start to finish in server ticks; a doom started at tick 1000 falls due at tick
	 * 1064.
	 */
	public static final int DOOM_TICKS = 64;

	private record Doom(ServerLevel level, DamageSource source, int dueTick) {
	}

	/**
	 * Identity keys mean one entry per entity object, and calling start again on a doomed entity
	 * replaces its entry and resets the due tick.
	 */
	private static final Map<LivingEntity, Doom> DOOMED = new IdentityHashMap<>();

	private TotemDoom() {
	}

	/** Counts the death-protection items held in either hand. */
	public static int totems(LivingEntity entity) {
		// Adds whole stack counts, so one totem in each hand gives 2, and a hand holding a stack
		// of 3 gives 3.
		int total = 0;
		for (InteractionHand hand : InteractionHand.values())
			if (entity.getItemInHand(hand).has(DataComponents.DEATH_PROTECTION))
				total += entity.getItemInHand(hand).getCount();
		return total;
	}

	public static boolean isDoomed(LivingEntity entity) {
		return DOOMED.containsKey(entity);
	}

	public static void start(LivingEntity entity, ServerLevel level, DamageSource source) {
		DOOMED.put(entity, new Doom(level, source, level.getServer().getTickCount() + DOOM_TICKS));
		// The effect is anchored at 60% of the bounding-box height, for example 1.08 blocks up on
		// an entity 1.8 tall.
		AbilityFxPayload fx = new AbilityFxPayload(FX, entity.getId(),
				entity.position().add(0, entity.getBbHeight() * 0.6, 0), Vec3.ZERO);
		RonovaNetworking.sendFxTracking(entity, fx);
		if (entity instanceof ServerPlayer player)
			Services.NETWORK.sendToPlayer(player, fx);
	}

	public static void tick(MinecraftServer server) {
		if (DOOMED.isEmpty()) return;
		int now = server.getTickCount();
		// Due entities are gathered first and removed in a second loop, because removing from the
		// map while iterating its entry set would throw a ConcurrentModificationException.
		List<LivingEntity> due = new ArrayList<>();
		for (Map.Entry<LivingEntity, Doom> entry : DOOMED.entrySet()) {
			LivingEntity entity = entry.getKey();
			// Removed or dying entities drop out early without being finished.
			if (entity.isRemoved() || entity.isDeadOrDying() || now >= entry.getValue().dueTick())
				due.add(entity);
		}
		for (LivingEntity entity : due) {
			Doom doom = DOOMED.remove(entity);
			if (doom == null || entity.isRemoved() || entity.isDeadOrDying()) continue;
			// Finishing uses the entity's current level, not the level saved in the entry.
			if (entity.level() instanceof ServerLevel level)
				RonovaDeath.finish(entity, level, doom.source());
		}
	}

	public static void clear() {
		DOOMED.clear();
	}
}
