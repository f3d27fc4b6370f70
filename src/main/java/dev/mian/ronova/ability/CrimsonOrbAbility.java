package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The crimson orb. A quick throw: the orb leaves the hand along the look at {@link #SPEED} and
 * bursts on the first block or living target it meets, or in the air at the end of
 * {@link RonovaConfig#ORB_RANGE}. The burst strikes every mortal within
 * {@link RonovaConfig#ORB_BLAST}; blocks stay whole.
 */
public final class CrimsonOrbAbility implements Ability {
    public static final Identifier ID = Ronova.id("orb");
    public static final Identifier FX_FIRE = Ronova.id("orb_fire");
    public static final Identifier FX_BLAST = Ronova.id("orb_blast");

    /** Blocks per second. The client flies its orb at the same 60 (BeamFx) and leads at 3 per tick (AimAssist). */
    public static final double SPEED = 60.0;
    private static final double PER_TICK = SPEED / 20.0;
    /** The orb's own radius, added to a body's half width for a hit. */
    private static final double ORB_RADIUS = 0.4;
    /** Ground covered per second by the burst's nature death. */
    private static final double NATURE_SPEED = 20.0;
    /** Who sees the throw and the burst: players within this of the flight path. */
    private static final double VIEW = 128.0;

    private static final List<Orb> ORBS = new ArrayList<>();

    /** An orb in flight; after {@code age} ticks it has come PER_TICK * age along {@code dir}, up to its range. */
    private record Orb(UUID caster, ServerLevel level, Vec3 start, Vec3 dir, double range, int[] age) {
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        Vec3 hand = AbilityUtil.handPos(caster);
        Vec3 dir = caster.getLookAngle();
        // Led at the orb's speed in blocks per tick, as the client's aim assist assumes.
        Vec3 aimed = AimAssistAbility.leadDir(caster, hand, dir, PER_TICK);
        if (aimed != null) dir = aimed;
        dir = dir.normalize();
        double range = RonovaConfig.ORB_RANGE.get();
        ORBS.add(new Orb(caster.getUUID(), level, hand, dir, range, new int[]{0}));
        Ronova.LOGGER.info("orb thrown by {}: {} dir {}", caster.getScoreboardName(), hand, dir);
        RonovaNetworking.sendFxAlong(level, hand, hand.add(dir.scale(range)), VIEW, caster,
                new AbilityFxPayload(FX_FIRE, caster.getId(), hand, dir));
    }

    /** Moves every orb one tick along its path and bursts those that hit or ran out. */
    public static void tick(MinecraftServer server) {
        if (ORBS.isEmpty()) return;
        Iterator<Orb> it = ORBS.iterator();
        while (it.hasNext()) {
            Orb o = it.next();
            ServerPlayer c = server.getPlayerList().getPlayer(o.caster());
            // An orb whose thrower is gone fades without a burst; forget() normally drops it first.
            if (c == null) {
                it.remove();
                continue;
            }
            int age = ++o.age()[0];
            double from = Math.min(o.range(), PER_TICK * (age - 1));
            double to = Math.min(o.range(), PER_TICK * age);
            Vec3 a = o.start().add(o.dir().scale(from));
            Vec3 b = o.start().add(o.dir().scale(to));

            // The first block on this tick's segment; fluids are passed through.
            HitResult block = o.level().clip(new ClipContext(a, b,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c));
            double stop = to;
            Vec3 normal = Vec3.ZERO;
            if (block.getType() == HitResult.Type.BLOCK) {
                BlockHitResult bh = (BlockHitResult) block;
                stop = bh.getLocation().subtract(o.start()).dot(o.dir());
                Direction d = bh.getDirection();
                normal = new Vec3(d.getStepX(), d.getStepY(), d.getStepZ());
            }

            // The nearest living body the orb reaches before that block.
            LivingEntity victim = null;
            AABB box = new AABB(a, b).inflate(ORB_RADIUS + 2.0);
            for (Entity e : o.level().getEntities(c, box, AbilityUtil::isMortal)) {
                double half = e.getBbWidth() * 0.5;
                double lift = e.getBbHeight() * 0.5;
                Vec3 now = e.position().add(0, lift, 0);
                Vec3 prev = new Vec3(e.xo, e.yo + lift, e.zo);
                if (prev.distanceToSqr(now) > 100) prev = now;   // a teleport, not a flight
                // Three samples between the last and current position catch bodies crossing the
                // path between ticks. The reach up and down is the body's half height.
                for (int k = 0; k <= 2; k++) {
                    Vec3 rel = prev.lerp(now, k / 2.0).subtract(o.start());
                    double along = rel.dot(o.dir());
                    if (along < from - half || along > stop + half) continue;
                    Vec3 off = rel.subtract(o.dir().scale(along));
                    double side = Math.hypot(off.x, off.z);
                    if (side > ORB_RADIUS + half || Math.abs(off.y) > ORB_RADIUS + lift) continue;
                    double at = Math.max(from, Math.min(stop, along - half));
                    if (victim == null || at < stop) {
                        victim = (LivingEntity) e;
                        stop = at;
                    }
                    break;
                }
            }

            // A body hit pops in the air (zero normal); a block hit carries the struck face.
            boolean hitBlock = victim == null && block.getType() == HitResult.Type.BLOCK;
            if (victim == null && !hitBlock && to < o.range()) continue;
            it.remove();
            burst(c, o, o.start().add(o.dir().scale(stop)), hitBlock ? normal : Vec3.ZERO, victim);
        }
    }

    /** The burst at {@code at}: everything mortal within ORB_BLAST dies, the direct hit always. */
    private static void burst(ServerPlayer caster, Orb o, Vec3 at, Vec3 normal, @Nullable LivingEntity victim) {
        ServerLevel level = o.level();
        double r = RonovaConfig.ORB_BLAST.get();
        DamageSource source = ((DamageSourcesAccessor) level.damageSources())
                .ronova$source(RonovaDamageTypes.ORB, caster);
        int n = 0;
        if (victim != null) {
            RonovaDeath.slay(victim, level, source, at, RonovaConfig.DMG_ORB);
            n++;
        }
        if (r > 0) {
            for (Entity e : level.getEntities(caster, new AABB(at, at).inflate(r + 1), AbilityUtil::isMortal)) {
                if (e == victim) continue;
                Vec3 centre = e.position().add(0, e.getBbHeight() * 0.5, 0);
                if (centre.distanceTo(at) > r + e.getBbWidth() * 0.5) continue;   // the body's edge
                RonovaDeath.slay((LivingEntity) e, level, source, at, RonovaConfig.DMG_ORB);
                n++;
            }
            NatureDeath.point(level, at, r, NATURE_SPEED, caster, RonovaConfig.NATURE_ORB);
        }
        Ronova.LOGGER.info("orb burst at {} ({} victims)", at, n);
        // Sent along the same path as the throw, so everyone who saw the orb sees it end.
        RonovaNetworking.sendFxAlong(level, o.start(), at, VIEW, caster,
                new AbilityFxPayload(FX_BLAST, caster.getId(), at, normal));
    }

    /** A player left: their orbs vanish. */
    public static void forget(UUID player) {
        ORBS.removeIf(o -> o.caster().equals(player));
    }

    /** Drops every orb in flight. */
    public static void clear() {
        ORBS.clear();
    }
}
