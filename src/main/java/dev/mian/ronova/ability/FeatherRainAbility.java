package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Feather Rain. While held, feathers stream from the sky at a fixed rate onto the aim point, each
 * bolt landing with a small random spread around it. Releasing stops it, or it lapses on its own
 * 60s after the cast.
 */
public final class FeatherRainAbility implements Ability {

    /**
     * ID and FX share one identifier: the ability key and the client effect key are the same
     * string.
     */
    public static final Identifier ID = Ronova.id("feather_rain");
    public static final Identifier FX = Ronova.id("feather_rain");

    public static final double RADIUS = 4.5;   // lateral spread off the aim point (blocks)
    public static final double HIT_R = 1.4;    // landing radius that kills
    public static final double SPEED = 2.4;    // blocks/tick a bolt falls
    public static final double HEIGHT = 12.0;  // bolt spawn height above the ground

    /**
     * spawnTick is when the client effect is sent; landTick is when the bolt deals damage. Each
     * bolt keeps its own level, so bolts from several dimensions can be pending at once.
     */
    private record Drop(int id, UUID caster, ServerLevel level, Vec3 from, Vec3 to, long spawnTick, long landTick) {}

    /**
     * Shared by all casters. A bolt leaves the list only on the tick it lands.
     */
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final Random RND = new Random();
    private static int nextId = 1;

    /** Casters with the rain active → {@code [accumulator, castTick]}. */
    private static final Map<UUID, double[]> STREAMS = new HashMap<>();
    /** Feathers per second while active (the live rate is read from config). */
    public static final double RATE = 14.0;
    /** Safety ceiling: 1200t (60s) after the cast the rain lapses on its own. */
    private static final int MAX_HOLD_TICKS = 1200;

    @Override public Identifier id() { return ID; }

    /**
     * The accumulator starts at 1.0, so the first tick releases a bolt at once. Casting again
     * replaces the entry and restarts the 60s timeout.
     */
    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        // "While held": keep raining until released (or the timeout below).
        STREAMS.put(caster.getUUID(), new double[]{1.0, level.getGameTime()});
    }

    @Override
    public void release(ServerPlayer caster, ServerLevel level) {
        STREAMS.remove(caster.getUUID()); // stop the rain
    }

    /** Drops one bolt near the aim point (precise, small spread). */
    private static void drop(ServerPlayer caster, ServerLevel level, long spawn) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        // Aim ray of RAIN_RANGE blocks that stops at the first solid block. If it hits nothing,
        // the target is the far end of the ray, which may be in mid-air.
        HitResult hr = level.clip(new ClipContext(eye, eye.add(look.scale(RonovaConfig.RAIN_RANGE.get())),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 target = hr.getType() == HitResult.Type.BLOCK ? hr.getLocation()
                : eye.add(look.scale(RonovaConfig.RAIN_RANGE.get()));
        // horizontal direction of the aim line — bolts slant the way the caster is aiming
        Vec3 fromDir = new Vec3(target.x - eye.x, 0, target.z - eye.z);
        // Aiming straight up or down leaves almost no horizontal component. In that case +x is
        // used so that a zero vector is never normalized.
        fromDir = fromDir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : fromDir.normalize();

        // land at a uniformly random point within the spread radius around the aim point
        double ang = RND.nextDouble() * Math.PI * 2, r = RonovaConfig.RAIN_SPREAD.get() * Math.sqrt(RND.nextDouble());
        // The square root on the previous line spreads landings evenly over the disc's area. A
        // radius of at most half the spread comes up 25% of the time, not 50%.
        double x = target.x + Math.cos(ang) * r, z = target.z + Math.sin(ang) * r;
        // Vertical probe from 10 above to 40 below the target height, to find the ground under the
        // landing point.
        HitResult g = level.clip(new ClipContext(new Vec3(x, target.y + 10, z), new Vec3(x, target.y - 40, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // If there is no ground within that 50-block span, this bolt is skipped. Its accumulator
        // unit is still spent.
        if (g.getType() != HitResult.Type.BLOCK) return;
        Vec3 to = g.getLocation();
        // positional jitter on the spawn point
        Vec3 from = to.add(fromDir.scale(-1.08 + (RND.nextDouble() - 0.5) * 0.8))
                .add((RND.nextDouble() - 0.5) * 0.8, HEIGHT, (RND.nextDouble() - 0.5) * 0.8);
        // Flight time in ticks is the distance divided by SPEED, with a minimum of 1 so landTick
        // always comes after spawnTick. With no jitter, the spawn point is 12 up and 1.08 back:
        // about 12.05 blocks / 2.4 ≈ 5 ticks.
        long land = spawn + Math.max(1, Math.round(from.distanceTo(to) / SPEED));
        DROPS.add(new Drop(nextId++, caster.getUUID(), level, from, to, spawn, land));
    }

    /** Per-tick: dispatch stream bolts, staggered landings, and the kill pulse. */
    public static void tick(MinecraftServer server) {
        // Streams are processed before drops, so a bolt spawned for the current tick still meets
        // now == spawnTick below and gets its effect sent.
        Iterator<Map.Entry<UUID, double[]>> it = STREAMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, double[]> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // The rain lapses if the caster is offline, dead, has lost the status, or has held it
            // longer than MAX_HOLD_TICKS.
            boolean lapsed = p == null || !p.isAlive() || !RonovaStatus.is(p)
                    || !(p.level() instanceof ServerLevel sl) // hold-timeout: the rain lapses on its own
                    || sl.getGameTime() - (long) e.getValue()[1] > MAX_HOLD_TICKS;
            if (lapsed) { it.remove(); continue; }
            ServerLevel streamLevel = p.level();
            double[] acc = e.getValue();
            // Fractional carry. At 14 per second the accumulator gains 0.7 per tick, so ticks
            // release 0 or 1 bolt and the average still comes out at 14. Rates above 20 release
            // several bolts per tick.
            acc[0] += RonovaConfig.RAIN_RATE.get() / 20.0;      // per-tick share of the per-second rate
            while (acc[0] >= 1.0) {
                drop(p, streamLevel, streamLevel.getGameTime() + (RND.nextDouble() < 0.5 ? 0 : 1)); // light stagger
                acc[0] -= 1.0;
            }
        }

        Iterator<Drop> dropIt = DROPS.iterator();
        while (dropIt.hasNext()) {
            Drop d = dropIt.next();
            long now = d.level.getGameTime();
            ServerPlayer caster = server.getPlayerList().getPlayer(d.caster);
            // The effect is sent once, only on exactly spawnTick, and only while the caster is
            // online.
            if (now == d.spawnTick && caster != null) RonovaNetworking.sendFxNear(d.level, d.to, 160, caster, new AbilityFxPayload(FX, d.id, d.from, d.to));
            if (now < d.landTick) continue;
            dropIt.remove();
            double hit = RonovaConfig.RAIN_HIT.get();
            // Broad phase: a box of hit + 1 around the landing point, excluding the caster.
            for (Entity e : d.level.getEntities(caster, new AABB(d.to, d.to).inflate(hit + 1), AbilityUtil::isMortal)) {
                // Narrow phase: the entity's box is grown by 0.3 before the distance test. With a
                // hit radius of 1.4, a box edge up to 1.7 blocks away counts as a hit.
                if (e.getBoundingBox().inflate(0.3).distanceToSqr(d.to) <= hit * hit) {
                    RonovaDeath.slay((LivingEntity) e, d.level,
                            ((DamageSourcesAccessor) d.level.damageSources())
                                    .ronova$source(RonovaDamageTypes.SPEAR, caster),
                            d.from, RonovaConfig.DMG_FEATHER_RAIN);
                }
            }
        }
    }

    /**
     * Drops every pending bolt and every active stream; nothing lands afterwards.
     */
    public static void clear() { DROPS.clear(); STREAMS.clear(); }
}
