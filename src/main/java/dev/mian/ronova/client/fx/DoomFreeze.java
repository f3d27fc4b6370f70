package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Client side of doom: entities on the doom team have their animation wound down
 * over {@link #SLOW} ticks and then held in a frozen pose.
 */
public final class DoomFreeze {
    private DoomFreeze() {}

    /** Team name that marks an entity as doomed. */
    private static final String TEAM = "ronova_doom";

    /** Per entity id: ageInTicks of the first doomed frame. */
    private static final Map<Integer, Float> AGE = new ConcurrentHashMap<>();
    /** UUIDs of doomed entities whose animation has fully stopped. */
    private static final Set<UUID> DOOMED = ConcurrentHashMap.newKeySet();

    /**
     * Per frozen entity: the pose of each model part captured on the first frozen
     * frame, keyed by part identity. Dropped once the entity is no longer doomed,
     * and by {@link #clear}.
     */
    private static final Map<UUID, Map<ModelPart, PartPose>> PARTS =
        new HashMap<>();

    /** Ticks the animation takes to wind down before it freezes. */
    private static final float SLOW = 20f;

    /**
     * Keeps a doomed local player from flinching or using items.
     */
    public static void register() {
        Services.Client.HOOKS.onClientTick(mc -> {
            if (mc.player != null && isDoomed(mc.player)) {
                // This is zeroed every tick while doomed, so the hurt flinch never plays.
                mc.player.hurtTime = 0;
                if (mc.player.isUsingItem()) {
                    mc.player.stopUsingItem();
                }
            }
        });
    }

    /** Whether the entity is on the doom team. */
    public static boolean isDoomed(Entity e) {
        // A null team fails the instanceof test, so an entity with no team is not doomed.
        return e.getTeam() instanceof PlayerTeam t && TEAM.equals(t.getName());
    }

    /** Per entity id: game time it was first seen doomed. */
    private static final Map<Integer, Long> SEEN = new ConcurrentHashMap<>();

    /**
     * True once the entity has been doomed for at least {@link #SLOW} game ticks.
     */
    public static boolean frozen(Entity e) {
        if (!isDoomed(e)) {
            SEEN.remove(e.getId());
            return false;
        }
        long now = e.level().getGameTime();
        // The first call stores now and returns false, since 0 >= 20 fails. An entity first seen
        // at game time 1000 reports frozen from 1020 on.
        return now - SEEN.computeIfAbsent(e.getId(), id -> now) >= SLOW;
    }

    /**
     * Eases a doomed entity's animation to a stop over {@link #SLOW} ticks, then pins it.
     */
    public static void extract(LivingEntity entity, LivingEntityRenderState state) {
        if (!isDoomed(entity)) {
            // Captured poses exist only for entities that reached DOOMED, so PARTS is cleared only
            // in that case.
            if (DOOMED.remove(entity.getUUID())) {
                PARTS.remove(entity.getUUID());
            }
            AGE.remove(entity.getId());
            return;
        }
        // Keyed by entity id. The start value is fixed at the first doomed frame and is removed
        // only when the entity leaves the team or clear() runs.
        float start = AGE.computeIfAbsent(entity.getId(), id -> state.ageInTicks);
        // Clamped so that a frame with an earlier age than start never winds the clock backwards.
        float e = Math.max(0f, state.ageInTicks - start);

        if (e < SLOW) {
            // decelerating clock: e - e^2/40 reaches start + 10 at e = SLOW
            state.ageInTicks = start + e - e * e / 40f;
            // Walk speed falls linearly: at e = 10 it is scaled by 0.5, and at e = 20 it would
            // reach 0.
            state.walkAnimationSpeed *= 1f - e / SLOW;
            return;
        }
        // Only from this point does freezeParts capture and restore poses.
        DOOMED.add(entity.getUUID());

        // This equals what the decelerating clock reaches at e = SLOW (20 - 400/40 = 10), so the
        // animation does not jump when it freezes.
        state.ageInTicks = start + 10;
        state.walkAnimationSpeed = 0f;
    }

    /** Whether the entity's animation has fully stopped. */
    public static boolean isDoomed(UUID id) {
        // Unlike isDoomed(Entity), this is true only after the wind-down has finished.
        return DOOMED.contains(id);
    }

    /**
     * For a frozen entity, captures the part poses on the first call and restores them
     * on later calls; returns false when the entity isn't frozen.
     */
    public static boolean freezeParts(UUID id, Iterable<? extends ModelPart> parts) {
        if (!DOOMED.contains(id)) {
            return false;
        }
        Map<ModelPart, PartPose> seeds = PARTS.get(id);
        if (seeds == null) {
            // Keyed by identity, so each ModelPart instance holds its own pose whatever its equals
            // does.
            seeds = new IdentityHashMap<>();
            for (ModelPart p : parts) {
                seeds.put(p, p.storePose());
            }
            PARTS.put(id, seeds);
            Ronova.LOGGER.info("doom freeze (EMF): {} parts frozen for {}", seeds.size(), id);
            // The capturing call leaves the current pose as it is; restoring starts on the next
            // call.
            return true;
        }
        for (ModelPart p : parts) {
            PartPose pose = seeds.get(p);
            // Parts that were absent at capture time are left to animate.
            if (pose != null) {
                p.loadPose(pose);
            }
        }
        return true;
    }

    /**
     * Drops all tracked doom state.
     */
    public static void clear() {
        SEEN.clear();
        AGE.clear();
        DOOMED.clear();
        PARTS.clear();
    }
}
