package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Offensive eye-feathers: spears launched from the carrier's eyes that home
 * in on targets and steer around blocks in their way instead of flying a
 * straight ballistic line.
 *
 * <p>Two modes:
 * <ul>
 *   <li><b>Locked target</b> (from {@link AimAssistAbility}) -- every spear in
 *       the volley is committed to that one target and never re-acquires a
 *       different one; if it is lost, the survivors linger briefly and vanish.
 *   <li><b>No lock</b> -- spray mode: spears are spread over the visible
 *       targets and re-acquire a new one if theirs is lost.
 * </ul>
 *
 * <p>Cooldown and volley size come from {@link RonovaConfig}. Each spear
 * first emerges slowly for a few ticks, then ramps up to a fixed top speed.
 */
public final class EyeSpearAbility implements Ability {
    public static final Identifier ID = Ronova.id("eye_spear");
    public static final Identifier FX = Ronova.id("eye_spear");
    public static final Identifier FX_END = Ronova.id("eye_spear_end");
    public static final Identifier FX_SPAWN = Ronova.id("eye_spear_spawn");
    public static final Identifier FX_VOLLEY = Ronova.id("eye_spear_volley");
    public static final double SPEED = 1.1;          // top speed (blocks/tick)
    public static final double EMERGE_SPEED = 0.06;  // nearly invisible coming out of the eye
    public static final int EMERGE_TICKS = 5;        // ~1/4 s emerge, then ramp up
    public static final double ACCEL = 0.18;         // blocks/tick^2 ramp once emerged
    public static final double TURN_DEG = 8.0;       // per-tick turn cap while tracking a target
    public static final double SEEK_DEG = 35.0;      // spray-mode cone half-angle (wide)
    public static final double VIEW_DEG = 60.0;      // initial acquisition cone (caster's view)
    public static final int MIN_VOLLEY = 6;
    public static final int MAX_VOLLEY = 32;
    public static final int STAGGER = 0;             // ticks between spear launches
    public static final int ORPHAN_TICKS = 12;       // locked spears linger this long after losing target
    public static final double LOOK = 5.5;           // forward look distance for obstacle checks
    public static final double AVOID_TURN_DEG = 22.0; // faster slew while dodging (swerve, not hover)
    public static final double DETOUR = 3.0;
    public static final double AVOID_SEE = 24.0;     // goal line-of-sight bonus only within this range
    // escape-cone rings (deg off the forward vector): mild -> hard -> reverse
    private static final double[] AVOID_RINGS = {15, 30, 45, 60, 80, 105, 135};
    public static final int AVOID_AZ = 12;           // azimuth samples per ring
    public static final int AVOID_HOLD = 4;          // ticks to keep a dodge heading
    public static final double HIT_RADIUS = 0.3;
    public static final int LIFE_TICKS = 140;        // 7s fuse - never leak into the sky
    public static final double EYE_SIDE = 1.65;      // sideways offset of each eye
    public static final double EYE_UP = 1.75;
    public static final double EYE_BACK = 0.62;      // offset behind the body's facing

    /**
     * ticks is an int array so the countdown can be decremented in place inside the immutable
     * record.
     */
    private record Pending(UUID caster, ServerLevel level, int side, int slot, int count,
                           UUID target, boolean locked, int[] ticks) {}

    /**
     * Static state is shared across all levels. LAST is keyed by caster UUID and holds the game
     * time of the last accepted cast.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final List<Spear> SPEARS = new ArrayList<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Spear ids only grow. clear() does not reset them, and they key the client FX and the azimuth
     * stagger.
     */
    private static int nextId = 1;

    private static final class Spear {
        final int id;
        final UUID caster;
        final ServerLevel level;
        Vec3 pos, dir;
        UUID target;
        int age;
        int orphan = -1;     // >=0: locked spear counting down with no target
        int avoidTicks;      // remaining ticks of a commanded dodge heading
        Vec3 avoid;          // ...which direction
        boolean locked;      // committed volley - never re-acquires after target loss
        double speed;        // current ramped speed (emerge -> accelerate)

        Spear(int id, UUID caster, ServerLevel level, Vec3 pos, Vec3 dir, UUID target) {
            this.id = id; this.caster = caster; this.level = level;
            this.pos = pos; this.dir = dir; this.target = target;
        }
    }

    @Override public Identifier id() { return ID; }

    @Override public void cast(ServerPlayer caster, ServerLevel level) {
        if (!EyeFeathersAbility.isActive(caster)) return;
        long now = level.getGameTime();
        Long last = LAST.get(caster.getUUID());
        // Only an accepted cast stamps the time, so a rejected one does not extend the cooldown.
        if (last != null && now - last < RonovaConfig.CD_EYE_SPEAR.ticks()) return;
        LAST.put(caster.getUUID(), now);
        // A locked target is targeted as a WHOLE VOLLEY - every spear commits
        // to it, and none re-acquires anything else if it dies first.
        net.minecraft.world.entity.LivingEntity locked =
            AimAssistAbility.lockedTarget(caster);
        java.util.List<net.minecraft.world.entity.LivingEntity> targets =
            locked != null && AbilityUtil.isMortal(locked)
                ? java.util.List.of(locked) : targets(caster, level);
        // A lock always fires MIN_VOLLEY. Otherwise the count is the configured size capped by the
        // target count, but never under MIN_VOLLEY. With a config of 20: 3 targets give 6 spears,
        // 10 targets give 10, and none gives 6 spears with no target.
        int n = locked != null && AbilityUtil.isMortal(locked)
            ? MIN_VOLLEY
            : Math.max(MIN_VOLLEY, Math.min(RonovaConfig.SPEAR_VOLLEY.get().intValue(), targets.size()));
        for (int k = 0; k < n; k++) {
            // cycle the targets across the volley so spears are spread over them
            net.minecraft.world.entity.LivingEntity t =
                targets.isEmpty() ? null : targets.get(k % targets.size());
            // Spears alternate eyes (+1 right, -1 left), and slot is the index within that eye.
            // count is the per-eye slot total: n=7 gives right slots 0-3, left slots 0-2, and
            // count 4 for both. The delay is 1 tick plus the stagger, since tick() decrements
            // before testing.
            PENDING.add(new Pending(caster.getUUID(), level, k % 2 == 0 ? 1 : -1,
                k / 2, (n + 1) / 2,
                t == null ? null : t.getUUID(), locked != null && AbilityUtil.isMortal(locked),
                new int[]{k * STAGGER + 1}));
        }
        // one packet for the whole volley instead of one per spear
        RonovaNetworking.sendFxAround(caster, caster, new AbilityFxPayload(
            FX_VOLLEY, caster.getId(), caster.position(), new Vec3(n, 0, 0)));
        level.playSound(null, caster.getX(), caster.getY() + 1.6, caster.getZ(),
            SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.7F, 1.3F);
        Ronova.LOGGER.info("eye spears: {} volley of {} at {} targets",
            caster.getScoreboardName(), n, targets.size());
    }

    /** Reachable mortal foes inside the caster's vision cone, best-aligned first. */
    private static java.util.List<net.minecraft.world.entity.LivingEntity> targets(
            ServerPlayer caster, ServerLevel level) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        java.util.List<net.minecraft.world.entity.LivingEntity> out = new java.util.ArrayList<>();
        java.util.List<double[]> score = new java.util.ArrayList<>();
        net.minecraft.world.entity.LivingEntity locked =
            AimAssistAbility.lockedTarget(caster);
        for (net.minecraft.world.entity.Entity e : level.getEntities(caster,
                new net.minecraft.world.phys.AABB(eye, eye).inflate(RonovaConfig.SPEAR_RANGE.get().intValue()),
                AbilityUtil::isMortal)) {
            Vec3 to = center(e).subtract(eye);
            double d = to.length();
            // The locked target is skipped here and put first once below, so it never appears
            // twice.
            if (d < 0.5 || d > RonovaConfig.SPEAR_RANGE.get().intValue() || e == locked) continue;
            // The ratio is clamped because rounding can push it just outside [-1, 1], where acos
            // returns NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1,
                Math.min(1, to.dot(look) / d))));
            // the volley launches out in front - only foes within the cone of
            // sight are worth firing at
            if (ang > VIEW_DEG || !reachable(level, caster, eye, center(e))) continue;
            out.add((net.minecraft.world.entity.LivingEntity) e);
            // Lower scores are better. For example, 30° off-axis at half of a 32-block range gives
            // 30/180 + 0.5*0.3 ≈ 0.32.
            score.add(new double[]{ang / 180 + d / RonovaConfig.SPEAR_RANGE.get().intValue() * 0.3});
        }
        java.util.List<Integer> idx = new java.util.ArrayList<>();
        for (int i = 0; i < out.size(); i++) idx.add(i);
        idx.sort((a, b) -> Double.compare(score.get(a)[0], score.get(b)[0]));
        java.util.List<net.minecraft.world.entity.LivingEntity> sorted =
            new java.util.ArrayList<>();
        if (locked != null && AbilityUtil.isMortal(locked)) sorted.add(locked);
        for (int i : idx) sorted.add(out.get(i));
        return sorted;
    }

    /** Launch point of the eye on the given side of the player's body. */
    static Vec3 eyePos(ServerPlayer p, int side) {
        double yaw = Math.toRadians(p.yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Facing +Z (yaw 0) this is -X, which is the body's right, so side +1 is the right eye.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        double h = p.isCrouching() ? 1.45 : EYE_UP;
        return p.position().add(right.scale(side * EYE_SIDE))
            .add(0, h, 0).subtract(fwd.scale(EYE_BACK));
    }

    /**
     * Best mortal inside a wide cone centred on the spear's current heading.
     * Obstacles in the way are the spear's own problem - see {@link #steer}.
     */
    private static net.minecraft.world.entity.LivingEntity seek(ServerPlayer caster,
            ServerLevel level, Vec3 from, Vec3 dir) {
        net.minecraft.world.entity.LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (net.minecraft.world.entity.Entity e : level.getEntities(caster,
                new net.minecraft.world.phys.AABB(from, from).inflate(RonovaConfig.SPEAR_RANGE.get().intValue()),
                AbilityUtil::isMortal)) {
            Vec3 to = center(e).subtract(from);
            double d = to.length();
            if (d < 0.5 || d > RonovaConfig.SPEAR_RANGE.get().intValue()) continue;
            double ang = Math.toDegrees(Math.acos(Math.max(-1,
                Math.min(1, to.dot(dir) / d))));
            if (ang > SEEK_DEG) continue;
            // weight angle over raw distance: a near-straight shot beats a close
            // one hard off to the side
            double score = ang / SEEK_DEG + d / RonovaConfig.SPEAR_RANGE.get().intValue() * 0.3;
            if (score < bestScore) { bestScore = score; best = (net.minecraft.world.entity.LivingEntity) e; }
        }
        return best;
    }

    /**
     * Reachable if there is a clear line to the target, or to a waypoint
     * 3 blocks above or beside it that itself has a clear line to the target.
     */
    private static boolean reachable(ServerLevel level,
            net.minecraft.world.entity.Entity ctx, Vec3 from, Vec3 to) {
        if (clear(level, ctx, from, to)) return true;
        Vec3 d = to.subtract(from);
        // This is the horizontal perpendicular to the line. For a purely vertical line it falls
        // back to +X.
        Vec3 side = new Vec3(-d.z, 0, d.x);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // probe waypoints around the target the spear could swing through
        for (Vec3 off : new Vec3[]{new Vec3(0, 3, 0), side.scale(3), side.scale(-3),
                side.scale(3).add(0, 3, 0), side.scale(-3).add(0, 3, 0)}) {
            Vec3 w = to.add(off);
            // Both legs must be clear: target to waypoint and origin to waypoint.
            if (clear(level, ctx, to, w) && clear(level, ctx, from, w))
                return true;
        }
        return false;
    }

    /** True if no block collider lies between the two points. */
    private static boolean clear(ServerLevel level,
            net.minecraft.world.entity.Entity ctx, Vec3 a, Vec3 b) {
        net.minecraft.world.level.ClipContext cc = ctx != null
            ? new net.minecraft.world.level.ClipContext(a, b,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, ctx)
            : new net.minecraft.world.level.ClipContext(a, b,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty());
        // Fluids are ignored, and a MISS counts as clear.
        return level.clip(cc).getType() != net.minecraft.world.phys.HitResult.Type.BLOCK;
    }

    /**
     * Free-flight steering: fly toward {@code want} when the goal is visible and
     * the path ahead is clear, otherwise carve around whatever blocks the spear.
     * Returns the unit direction to fly this tick.
     *
     * <p>No target: {@code goal} is null and only the path ahead matters.
     * Blocked: sweep a cone of escape headings from the current heading back to
     * behind it (15-135 deg rings, {@link #AVOID_AZ} azimuths each) and take the
     * smallest turn with a clear {@link #LOOK} ahead. Near a target (within 24
     * blocks) a heading whose end point can see the goal gets a bonus.
     */
    private static Vec3 steer(Spear s, ServerPlayer caster, Vec3 want,
            net.minecraft.world.phys.Vec3 goal) {
        // A commanded dodge holds its heading while it stays clear and the
        // hold has not run out, so the scan below does not flicker.
        double look = goal == null ? LOOK : Math.min(LOOK, goal.distanceTo(s.pos) + 0.5);
        // The hold is decremented before it is re-checked, so a held dodge lasts at most
        // AVOID_HOLD ticks. Once its LOOK ray is blocked, a fresh scan runs.
        if (s.avoidTicks > 0 && s.avoid != null) {
            s.avoidTicks--;
            if (clear(s.level, caster, s.pos, s.pos.add(s.avoid.scale(LOOK)))) return s.avoid;
        }
        boolean seeGoal = goal == null
            || clear(s.level, caster, s.pos, goal);
        if (seeGoal && clear(s.level, caster, s.pos, s.pos.add(want.scale(look)))) {
            s.avoid = null;
            return want;                                   // path is clear - fly the goal
        }
        // blocked: score the escape cone by turn cost + goal alignment
        Vec3 a = Math.abs(want.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = want.cross(a).normalize(), v = want.cross(u).normalize();
        Vec3 best = null; double bestScore = Double.MAX_VALUE;
        for (double ring : AVOID_RINGS) {
            double rr = Math.toRadians(ring), cr = Math.cos(rr), sr = Math.sin(rr);
            for (int k = 0; k < AVOID_AZ; k++) {
                // stagger azimuths by spear id so a swarm fans around, not along
                double az = Math.PI * 2 * k / AVOID_AZ + (s.id % 7) * 0.4;
                Vec3 d = want.scale(cr).add(u.scale(sr * Math.cos(az)))
                    .add(v.scale(sr * Math.sin(az))).normalize();
                Vec3 end = s.pos.add(d.scale(LOOK));
                if (!clear(s.level, caster, s.pos, end)) continue;
                double score = ring + (d.y < -0.3 ? 20 : 0);   // prefer arcing over diving
                if (goal != null && goal.distanceToSqr(s.pos) < AVOID_SEE * AVOID_SEE
                        && clear(s.level, caster, end, goal)) score -= 25;
                if (score < bestScore) { bestScore = score; best = d; }
            }
            // A candidate's score only drops below its own ring angle through the goal bonus, so a
            // plain clear heading stops the search one ring later. For example, a clear level
            // heading at 30° scores 30, the 45° ring is still sampled, and then 30 < 45 ends the
            // loop. A diving heading at 15° scores 35 and also stops after the 45° ring.
            if (best != null && bestScore < ring) break;       // inner ring fits - stop widening
        }
        // s.avoid is left untouched here.
        if (best == null) return want;                          // boxed in - brute force into it
        s.avoid = best; s.avoidTicks = AVOID_HOLD;
        return best;
    }

    private static Vec3 center(net.minecraft.world.entity.Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    public static void tick(MinecraftServer server) {
        // launch any spear whose delay elapsed
        for (java.util.Iterator<Pending> it = PENDING.iterator(); it.hasNext(); ) {
            // A pending launch is removed before the caster is checked, so one whose caster is
            // offline, in another level or without active feathers is dropped, not retried.
            Pending pd = it.next(); if (--pd.ticks[0] > 0) continue; it.remove();
            ServerPlayer caster = server.getPlayerList().getPlayer(pd.caster);
            if (caster == null || caster.level() != pd.level
                    || !EyeFeathersAbility.isActive(caster)) continue;
            Vec3 start = eyePos(caster, pd.side);
            double yaw = Math.toRadians(caster.yBodyRot);
            Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            // fan from -15 to +55 deg so they don't converge into one line; forward
            // bias so even the outermost eyes still launch roughly ahead
            double a = Math.toRadians(-15 + 70 * (pd.count <= 1 ? 0.5 : (double) pd.slot / (pd.count - 1)));
            // Each spear leaves sideways out of its own eye. The small forward term keeps even the
            // steepest one heading partly ahead of the body.
            Vec3 dir = right.scale(pd.side * Math.cos(a)).add(0, Math.sin(a), 0)
                .add(fwd.scale(0.35)).normalize();
            Spear s = new Spear(nextId++, pd.caster, pd.level, start, dir, pd.target);
            s.locked = pd.locked;
            SPEARS.add(s);
            RonovaNetworking.sendFxNear(pd.level, start, 160, caster, new AbilityFxPayload(
                FX_SPAWN, s.id, start, new Vec3(caster.getId(), pd.side, 0)));
        }
        for (java.util.Iterator<Spear> it = SPEARS.iterator(); it.hasNext(); ) {
            Spear s = it.next(); ServerPlayer caster = server.getPlayerList().getPlayer(s.caster);
            s.age++;
            // During the emerge the spear keeps its launch heading, does not steer, and skips both
            // block and entity collision.
            if (s.age <= EMERGE_TICKS) {
                s.speed = EMERGE_SPEED;                        // invisible-ish slow lift from the eye
            } else {
                // From 0.06 the ramp goes 0.24, 0.42 ... and reaches 1.1 at age 11.
                s.speed = Math.min(SPEED, s.speed + ACCEL);    // ramp up to top speed
                // re-acquire if the target died or despawned mid-flight - but
                // only for loose spears; a locked spear whose target is gone
                // lingers for ORPHAN_TICKS and then ends
                Entity tgt = s.target == null ? null : s.level.getEntity(s.target);
                if (tgt == null || !AbilityUtil.isMortal(tgt)) {
                    if (s.locked) {
                        tgt = null;
                        // The countdown is started once and is not cancelled even if the target
                        // reappears.
                        if (s.orphan < 0) s.orphan = ORPHAN_TICKS;
                    } else {
                        // With the caster offline a loose spear drops its target and flies on
                        // along its current heading.
                        LivingEntity n = caster == null ? null : seek(caster, s.level, s.pos, s.dir);
                        s.target = n == null ? null : n.getUUID();
                        tgt = n;
                    }
                }
                Vec3 goal = tgt == null ? null : center(tgt);
                // Free flight: head for the goal if there is one, otherwise keep
                // the current heading, and let steer() route around blocks.
                Vec3 want = goal == null ? s.dir : goal.subtract(s.pos).normalize();
                Vec3 go = steer(s, caster, want, goal);
                // a commanded dodge may swerve as fast as it must; free flight
                // keeps the graceful slew, eased further in the first ticks
                // after the emerge
                double turnDeg = go == want
                    ? TURN_DEG * (s.age < 9 ? 0.6 : 1)
                    : AVOID_TURN_DEG;
                s.dir = turn(s.dir, go, Math.toRadians(turnDeg));
            }
            Vec3 next = s.pos.add(s.dir.scale(s.speed));
            net.minecraft.world.level.ClipContext cc = caster != null
                ? new net.minecraft.world.level.ClipContext(s.pos, next,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, caster)
                : new net.minecraft.world.level.ClipContext(s.pos, next,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    net.minecraft.world.phys.shapes.CollisionContext.empty());
            // avoidance normally routes around geometry, so this is mostly a
            // miss; it is the backstop where no escape fit the cone at all.
            // The emerge is exempt from block collision.
            net.minecraft.world.phys.HitResult hb = s.age <= EMERGE_TICKS ? null
                : s.level.clip(cc);
            double blockT = hb != null && hb.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? hb.getLocation().distanceTo(s.pos) : Double.MAX_VALUE;
            // nearest mortal the segment touches, with boxes inflated by
            // HIT_RADIUS. A locked volley ignores anything but its own prey.
            double entT = Double.MAX_VALUE;
            net.minecraft.world.entity.LivingEntity victim = null;
            if (s.age > EMERGE_TICKS) for (net.minecraft.world.entity.Entity e : s.level.getEntities(caster,
                    new net.minecraft.world.phys.AABB(s.pos, next).inflate(2.3),
                    AbilityUtil::isMortal)) {
                // A locked spear passes through every mortal except its own target.
                if (s.locked && !e.getUUID().equals(s.target)) continue;
                net.minecraft.world.phys.AABB bbox = e.getBoundingBox()
                    .inflate(HIT_RADIUS);
                java.util.Optional<net.minecraft.world.phys.Vec3> hit = bbox.clip(s.pos, next);
                double tt = hit.isPresent() ? hit.get().distanceTo(s.pos)
                    : bbox.contains(s.pos) ? 0 : Double.MAX_VALUE;
                if (tt < entT) { entT = tt; victim = (net.minecraft.world.entity.LivingEntity) e; }
            }
            // An entity at the same distance as a block wins the tie.
            if (victim != null && entT <= blockT) {
                // slay at the hit point along this flight
                Vec3 at = s.pos.add(s.dir.scale(entT));
                RonovaDeath.slay(victim, s.level,
                    ((dev.mian.ronova.mixin.DamageSourcesAccessor) s.level.damageSources())
                        .ronova$source(dev.mian.ronova.RonovaDamageTypes.SPEAR, caster),
                    at.subtract(s.dir.scale(3)), RonovaConfig.DMG_EYE_SPEAR);
                end(s, caster, at, true); it.remove();
            } else if (blockT < Double.MAX_VALUE) {
                // grazed a block mid-flight: dissipate at that point, do NOT
                // ricochet/bounce off-axis.
                end(s, caster, hb.getLocation(), false); it.remove();
            } else {
                Vec3 delta = next.subtract(s.pos);
                s.pos = next;
                // a locked spear whose target is gone ends when its countdown runs out
                if (s.orphan >= 0 && --s.orphan <= 0) {
                    end(s, caster, s.pos, false); it.remove();
                } else if (s.age >= LIFE_TICKS) { end(s, caster, s.pos, false); it.remove(); }
                else if (caster != null)
                    RonovaNetworking.sendFxNear(s.level, s.pos, 160, caster, new AbilityFxPayload(
                        FX, s.id, s.pos, delta));
            }
        }
    }

    /** Rotate {@code a} toward {@code b} by at most {@code max} radians. */
    private static Vec3 turn(Vec3 a, Vec3 b, double max) {
        double cos = Math.max(-1, Math.min(1, a.dot(b)));
        double ang = Math.acos(cos);
        // Within the cap the target direction is returned as is, so small turns land exactly on b.
        if (ang <= max || ang < 1e-6) return b;
        Vec3 axis = a.cross(b);
        if (axis.lengthSqr() < 1e-12) { // opposite vectors: pick any perpendicular
            axis = Math.abs(a.y) < 0.9 ? a.cross(new Vec3(0, 1, 0)) : a.cross(new Vec3(1, 0, 0));
        }
        axis = axis.normalize();
        // Rodrigues
        double c = Math.cos(max), sn = Math.sin(max);
        // Rotates a about the unit axis by exactly max radians, then normalizes to shed drift.
        return a.scale(c).add(axis.cross(a).scale(sn)).add(axis.scale(axis.dot(a) * (1 - c))).normalize();
    }

    private static void end(Spear s, ServerPlayer caster, Vec3 at, boolean flesh) {
        if (caster != null) RonovaNetworking.sendFxNear(s.level, at, 160, caster, new AbilityFxPayload(
            FX_END, s.id, at, new Vec3(flesh ? 1 : 0, 0, 0)));
    }

    /**
     * Spears already in flight keep going after this, with no caster.
     */
    public static void forget(UUID player) {
        LAST.remove(player); PENDING.removeIf(p -> p.caster.equals(player));
    }

    public static void clear() {
        LAST.clear(); SPEARS.clear(); PENDING.clear();
    }
}
