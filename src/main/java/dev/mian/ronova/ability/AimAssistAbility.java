package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AimInfoPayload;
import dev.mian.ronova.platform.Services;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Aim: lock the living target nearest the crosshair within the aim range,
 * stream its center and fitted velocity to the caster every tick, and
 * compute lead directions so a swing lands where the target will be.
 */
public final class AimAssistAbility implements Ability {
    public static final Identifier ID = Ronova.id("aim");

    /** Per-player lock state: the locked target and a short trajectory
     *  ring buffer. The fit lives in {@link MotionFit}. */
    private static final class Lock {
        /**
         * UUID of the target; it is looked up again in the caster's level each time.
         */
        final UUID target;
        final ArrayDeque<Vec3> hist = new ArrayDeque<>();
        Lock(UUID target, Vec3 last) { this.target = target; this.hist.add(last); }
        Vec3 last() { return hist.peekLast(); }
        void push(Vec3 c) {
            // A jump over 10 blocks, such as a teleport, restarts the history so the fit does not
            // span it. At most 12 samples are kept.
            if (c.distanceToSqr(last()) > 10 * 10) hist.clear();
            hist.add(c);
            while (hist.size() > 12) hist.pollFirst();
        }
    }
    /** Target stream: entity id, center, fitted velocity; id -1 clears it. */
    public static final Identifier FX_TARGET = Ronova.id("aim_target");
    /** Same stream as FX_TARGET, sent instead while the fit says the target
     *  is falling. */
    public static final Identifier FX_TARGET_FALL = Ronova.id("aim_target_fall");
    /** Visible point on the target as seen from the caster's hand, as an
     *  offset from its center; aux.x is 1 when no point is visible, else 0. */
    public static final Identifier FX_AIM_POINT = Ronova.id("aim_point");
    /**
     * Keyed by the caster's UUID.
     */
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();

    /** A lead is only used while the look stays within this many degrees of
     *  the lead point or the target's center. */
    private static final double AIM_DEG = 10.0;

    /* Selection cone: at least MIN_DEG wide, widened at close range so it
     * covers NEAR_BLOCKS of radius around the line of sight. */
    private static final double NEAR_BLOCKS = 3.0;
    /**
     * tan(5°) is about 0.0875, so beyond about 34 blocks (3 / 0.0875) the cone is MIN_DEG. At 10
     * blocks it is atan(0.3), about 16.7°.
     */
    private static final double MIN_DEG = 5.0;

    @Override public Identifier id() { return ID; }

    /* ---- CSV trace: one row per server tick with the locked target's
     * position, previous position, movement and fit, appended to
     * ronova_aim_trace.csv in the server directory. */
    private static PrintWriter traceOut;
    /**
     * The writer opens lazily and flushes each line. The header is written only when the file did
     * not exist. If opening fails, a warning is logged and it is tried again next tick.
     */
    private static void trace(MinecraftServer server, Entity t, Vec3 c,
                              MotionFit.Fit f) {
        try {
            if (traceOut == null) {
                Path file = server.getServerDirectory().resolve("ronova_aim_trace.csv");
                boolean fresh = !java.nio.file.Files.exists(file);
                traceOut = new PrintWriter(java.nio.file.Files.newBufferedWriter(
                        file, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);
                if (fresh) traceOut.println(
                        "tick,ms,type,id,x,y,z,xo,yo,zo,dmx,dmy,dmz,onGround,flying,fitvx,fitvy,fitvz,falling");
            }
            boolean flying = t instanceof Player pl
                    && (pl.getAbilities().flying || pl.isFallFlying());
            Vec3 dm = t.getDeltaMovement();
            traceOut.println(String.format(java.util.Locale.ROOT,
                    "%d,%d,%s,%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%b,%b,%.4f,%.4f,%.4f,%b",
                    server.getTickCount(), System.currentTimeMillis(),
                    t.getType().toShortString(), t.getId(),
                    c.x, c.y, c.z,
                    t.xo, t.yo + t.getBbHeight() * 0.5, t.zo,
                    dm.x, dm.y, dm.z, t.onGround(), flying,
                    f.vel().x, f.vel().y, f.vel().z, f.falling()));
        } catch (Exception e) { Ronova.LOGGER.warn("aim trace: {}", e.toString()); }
    }

    @Override
    public void cast(ServerPlayer p, ServerLevel level) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle().normalize();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // The inflated box is a cube. The check below drops its corners beyond the range and
        // anything closer than 1 block.
        for (Entity e : level.getEntities(p, new AABB(eye, eye).inflate(RonovaConfig.AIM_RANGE.get()),
                e -> e instanceof LivingEntity le && !(e instanceof ArmorStand)
                        && le.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand))) {
            Vec3 to = center(e).subtract(eye);
            double d = to.length();
            if (d < 1 || d > RonovaConfig.AIM_RANGE.get()) continue;
            // The cosine is clamped to [-1, 1] so rounding cannot make acos return NaN.
            double ang = Math.toDegrees(Math.acos(
                    Math.max(-1, Math.min(1, to.dot(look) / d))));
            double allow = Math.max(MIN_DEG, Math.toDegrees(Math.atan(NEAR_BLOCKS / d)));
            if (ang > allow) continue;       // outside the selection cone
            // Offset from the crosshair dominates; distance is a small tiebreaker.
            double score = ang / allow + d / RonovaConfig.AIM_RANGE.get() * 0.15;
            if (score < bestScore) { bestScore = score; best = (LivingEntity) e; }
        }
        // With no candidate, any old lock is dropped and id -1 clears the client.
        if (best == null) { LOCKS.remove(p.getUUID()); send(p, -1, Vec3.ZERO, Vec3.ZERO); return; }
        // A new lock replaces the old one; its history starts with the current center only.
        LOCKS.put(p.getUUID(), new Lock(best.getUUID(), center(best)));
        sendInfo(p, best, level);
        Ronova.LOGGER.info("aim: {} locked {} at {} bl", p.getScoreboardName(),
                best.getType().toShortString(), (int) center(best).distanceTo(eye));
        send(p, best.getId(), center(best), Vec3.ZERO);
    }

    /** The locked target while it is alive, else null. */
    public static LivingEntity lockedTarget(ServerPlayer p) {
        Lock l = LOCKS.get(p.getUUID());
        if (l == null || !(p.level() instanceof ServerLevel sl)) return null;
        return sl.getEntity(l.target) instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    @Override
    public void release(ServerPlayer p, ServerLevel level) {
        // A clear packet is sent only if a lock existed.
        if (LOCKS.remove(p.getUUID()) != null) send(p, -1, Vec3.ZERO, Vec3.ZERO);
    }

    /** Re-sends the locked target's center and fitted velocity every tick,
     *  plus its visible aim point; drops the lock when the target dies,
     *  is gone from the player's level, or moves out of range. */
    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Lock>> it = LOCKS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) { it.remove(); continue; }
            // The target is searched in the caster's level; a target in another dimension ends the
            // lock.
            Entity t = p.level() instanceof ServerLevel sl ? sl.getEntity(en.getValue().target) : null;
            if (!(t instanceof LivingEntity le) || !le.isAlive()
                    || t.position().distanceTo(p.position()) > RonovaConfig.AIM_RANGE.get() + 40) {
                it.remove();
                send(p, -1, Vec3.ZERO, Vec3.ZERO);
                continue;
            }
            Vec3 c = center(t);
            en.getValue().push(c);
            var f = MotionFit.fit(new java.util.ArrayList<>(en.getValue().hist),
                    MotionFit.canFall(t));
            trace(server, t, c, f);
            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                    f.falling() ? FX_TARGET_FALL : FX_TARGET, t.getId(), c, f.vel()));
            // Stats refresh only on server ticks divisible by 4.
            if (server.getTickCount() % 4 == 0 && t.level() instanceof ServerLevel tl)
                sendInfo(p, le, tl); // every 4 ticks: refresh the target's stats
            Vec3 off = visiblePoint(t, AbilityUtil.handPos(p), Vec3.ZERO, p);
            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                    FX_AIM_POINT, t.getId(), off == null ? Vec3.ZERO : off,
                    new Vec3(off == null ? 1.0 : 0.0, 0, 0)));
        }
    }

    private static void sendInfo(ServerPlayer p, LivingEntity t, ServerLevel level) {
        // Unnamed mobs send their description id with !named set so the client can translate it.
        // Flag bit 1 marks a held totem, bit 2 an invulnerable target.
        boolean named = t instanceof Player || t.hasCustomName();
        String name = named ? t.getDisplayName().getString()
                : t.getType().getDescriptionId(); // lang key for unnamed mobs
        int flags = 0;
        if (t.isHolding(Items.TOTEM_OF_UNDYING)) flags |= 1;
        if (t.isInvulnerable()
                || t.isInvulnerableTo(level, level.damageSources().generic())
                || t instanceof Player pl && (pl.isCreative() || pl.getAbilities().invulnerable))
            flags |= 2; // invulnerable target
        Services.NETWORK.sendToPlayer(p, new AimInfoPayload(
                t.getId(), name, !named, t.getHealth(), t.getMaxHealth(),
                t.getAbsorptionAmount(), flags));
    }

    /** Sample offsets on the target's box, in units of its half-extents. */
    private static final double[][] HIT_POINTS = hitPoints();
    public static void forget(UUID player) { LOCKS.remove(player); }
    /** Drops every lock. */
    public static void clear() { LOCKS.clear(); }
    /**
     * 7 × 3 × 3 = 63 points. Weighting y by 1.5 puts (0, 0.25, 0) at 0.094 before (0.6, 0, 0) at
     * 0.36, but (0, 0.5, 0) at 0.375 after it.
     */
    private static double[][] hitPoints() {
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        for (double y : new double[]{0, -0.25, 0.25, -0.5, 0.5, -0.75, 0.75})
            for (double x : new double[]{0, -0.6, 0.6})
                for (double z : new double[]{0, -0.6, 0.6})
                    pts.add(new double[]{x, y, z});
        // Nearest to the center first, vertical offsets weighted 1.5×.
        pts.sort((a, b) -> Double.compare(a[0] * a[0] + 1.5 * a[1] * a[1] + a[2] * a[2],
                b[0] * b[0] + 1.5 * b[1] * b[1] + b[2] * b[2]));
        return pts.toArray(new double[0][]);
    }
    /** First sample point on the target's shrunken box that {@code src} can
     *  reach without a block in the way, as an offset from the shifted
     *  center; null when every point is blocked.
     *  @param shift offset applied to the target's center (e.g. a lead). */
    static Vec3 visiblePoint(Entity t, Vec3 src, Vec3 shift, net.minecraft.world.entity.Entity ctx) {
        Vec3 c = center(t).add(shift);
        // Scaled by 0.85 so points sit inside the box. Both x and z use the width; a width of 0.6
        // gives hx 0.255.
        double hx = 0.5 * t.getBbWidth() * 0.85, hy = 0.5 * t.getBbHeight() * 0.85;
        for (double[] q : HIT_POINTS) {
            Vec3 off = new Vec3(q[0] * hx, q[1] * hy, q[2] * hx);
            Vec3 at = c.add(off);
            // Only block colliders stop the ray; fluids are ignored.
            net.minecraft.world.phys.HitResult hr = t.level().clip(new net.minecraft.world.level.ClipContext(
                    src, at, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, ctx));
            if (hr.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return off;
        }
        return null;
    }

    private static Vec3 center(Entity e) {
        // Body center: position() is the feet.
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private static void send(ServerPlayer p, int id, Vec3 pos, Vec3 vel) {
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_TARGET, id, pos, vel));
    }

    /**
     * Predict the locked target's center along its motion fit until a
     * projectile of the given speed from {@code start} can meet it, and
     * return the unit direction to a visible point at that spot; null with
     * no live target, no meeting within 300 ticks, a look too far off both
     * the lead and the target, or no visible point.
     */
    static Vec3 leadDir(ServerPlayer p, Vec3 start, Vec3 look, double speed) {
        Lock l = LOCKS.get(p.getUUID());
        Entity t = l == null || !(p.level() instanceof ServerLevel sl) ? null : sl.getEntity(l.target);
        if (t == null || !t.isAlive()) return null;
        Vec3 c = center(t);
        // Add the current center to the history unless it hasn't moved.
        var hist = new java.util.ArrayList<>(l.hist);
        // The current center is added only if it moved, copied so the lock's own history is
        // untouched. The cap of 12 matches Lock.
        if (c.distanceToSqr(l.last()) > 1e-9) {
            hist.add(c);
            if (hist.size() > 12) hist.remove(0);
        }
        var f = MotionFit.fit(hist, MotionFit.canFall(t));
        // Step the fit forward; a falling target gets gravity and drag and
        // stops on the ground below it.
        Vec3 pos = c, prev = c, v = f.vel();
        boolean falling = f.falling();
        double prevGap = c.distanceTo(start);
        Vec3 lead = null;
        for (int n = 1; n <= 300 && lead == null; n++) {
            prev = pos;
            // Gravity 0.08 then drag 0.98 per tick: v.y goes 0, -0.0784, -0.1552.
            if (falling) v = new Vec3(v.x, (v.y - 0.08) * 0.98, v.z);
            pos = pos.add(v);
            if (falling) {
                // Ground is the first block collider or fluid the feet cross on this step; the feet
                // sit half the box height below pos, because pos is the center.
                double half = t.getBbHeight() * 0.5;
                net.minecraft.world.phys.HitResult hr = t.level().clip(new net.minecraft.world.level.ClipContext(
                        prev.subtract(0, half, 0), pos.subtract(0, half, 0),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.ANY, t));
                if (hr.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    pos = hr.getLocation().add(0, half, 0); v = Vec3.ZERO; falling = false;
                }
            }
            // Speed is in blocks per tick: gap is the target's distance minus how far the
            // projectile flies in n ticks.
            double gap = pos.distanceTo(start) - speed * n;
            // Interpolates where gap crosses zero. With prevGap 2 and gap -1, the lead lies 2/3 of
            // the way from prev to pos.
            if (gap <= 0) lead = prev.lerp(pos, prevGap / (prevGap - gap));
            prevGap = gap;
        }
        if (lead == null) return null;
        Vec3 toLead = lead.subtract(start).normalize();
        Vec3 toCenter = c.subtract(start).normalize();
        // cos 10° is about 0.985.
        double straight = Math.cos(Math.toRadians(AIM_DEG));
        if (look.normalize().dot(toLead) < straight
                && look.normalize().dot(toCenter) < straight) return null;
        // The shift moves the sampled box to the lead spot.
        Vec3 off = visiblePoint(t, start, lead.subtract(c), p);
        if (off == null) return null;
        return lead.add(off).subtract(start).normalize();
    }

    /**
     * Unlike lockedTarget, this may return a dead entity.
     */
    static Entity target(ServerPlayer p) {
        Lock l = LOCKS.get(p.getUUID());
        return l == null || !(p.level() instanceof ServerLevel sl) ? null : sl.getEntity(l.target);
    }
}
