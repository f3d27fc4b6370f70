package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Багровый луч. Отпущенный до конца заряда — быстрый тонкий выстрел; полный заряд
 * (1,5 с) — толстый луч, в конце которого взрыв: всё живое в радиусе
 * {@link RonovaConfig#BEAM_BLAST} погибает, блоки целы. Голова луча летит со скоростью
 * {@link #BEAM_SPEED} и поражает сущности и снаряды на своём пути.
 */
public final class CrimsonBeamAbility implements Ability {
    public static final Identifier ID = Ronova.id("beam");
    public static final Identifier FX_CHARGE = Ronova.id("beam_charge");
    public static final Identifier FX_FIRE = Ronova.id("beam_fire");
    public static final Identifier FX_FIRE_QUICK = Ronova.id("beam_fire_quick");

    public static final int CHARGE_TICKS = 22;   // заряд
    public static final int FLARE_TICKS = 8;     // вспышка перед выстрелом
    public static final double QUICK_RADIUS = 0.8;
    public static final double BEAM_SPEED = 220.0;      // блоков в секунду

    private static final Map<UUID, Integer> CHARGING = new HashMap<>();
    private static final List<Strike> STRIKES = new ArrayList<>();    // отложенные удары
    private static final List<Head> HEADS = new ArrayList<>();        // головы в полёте от всех залпов
    private static final double LOCK_MAGNET = 0.5;

    /** Голова выпущенного пучка, летит от руки со скоростью {@link #BEAM_SPEED}. */
    private record Head(UUID caster, ServerLevel level, Vec3 start, Vec3 dir, double len,
                        double radius, int[] age, double[] prev, Set<Entity> hit) {
    }

    /** Отложенный удар: по цели или взрыв в точке {@code pos}. */
    private record Strike(UUID caster, ServerLevel level, Vec3 pos, @Nullable LivingEntity target, int[] ticksLeft) {

    }

    /** Время полёта пучка на расстояние {@code dist}, в тиках. */
    private static int flightTicks(double dist) {
        // Rounded up so the blast never lands before the head arrives: at the default range, 500 blocks / 220 * 20 =
        // 45.45, so 46 ticks. That is the same tick on which the head, moving 11 blocks per tick,
        // first reaches the end.
        return (int) Math.ceil(dist / BEAM_SPEED * 20.0);
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        // A repeated cast while charging is ignored and does not restart the count.
        if (CHARGING.containsKey(caster.getUUID())) return;   // уже заряжает
        CHARGING.put(caster.getUUID(), 0);

        Vec3 hand = AbilityUtil.handPos(caster);
        RonovaNetworking.sendFxNear(level, hand, 1024, caster,
                new AbilityFxPayload(FX_CHARGE, caster.getId(), hand, caster.getLookAngle()));
    }

    @Override
    public void release(ServerPlayer caster, ServerLevel level) {
        // отпустил до конца заряда — быстрый выстрел
        if (CHARGING.remove(caster.getUUID()) != null) {
            fire(caster, level, false);
        }
    }

    /** Копит заряд; по истечении заряда и вспышки — полный выстрел. */
    public static void tick(MinecraftServer server) {
        // Heads and strikes must advance even when nobody is charging, so this runs before the
        // early return.
        tickStrikes(server);
        if (CHARGING.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = CHARGING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A charge held by a player who left or died is dropped without firing.
            if (p == null || !p.isAlive()) {
                it.remove();
                continue;
            }
            int t = e.getValue() + 1;
            e.setValue(t);
            // 22 + 8 = 30 ticks, which is 1.5 s at 20 ticks per second.
            if (t >= CHARGE_TICKS + FLARE_TICKS) {
                it.remove();
                fire(p, p.level(), true);
            }
        }
    }

    private static void tickHeads(MinecraftServer server) {
        Iterator<Head> hit = HEADS.iterator();
        while (hit.hasNext()) {
            Head h = hit.next();
            // The age is raised before use, so the first tick sweeps 0..11 blocks, not 0..0.
            int age = ++h.age()[0];
            double from = h.prev()[0];
            double to = Math.min(h.len(), BEAM_SPEED * age / 20.0);
            // The next tick's segment starts exactly where this one ended, so the path has no
            // gaps.
            h.prev()[0] = to;
            ServerPlayer c = server.getPlayerList().getPlayer(h.caster());
            Vec3 a = h.start().add(h.dir().scale(from));
            Vec3 b = h.start().add(h.dir().scale(to));
            AABB box = new AABB(a, b).inflate(h.radius() + 6);
            DamageSource source = ((DamageSourcesAccessor) h.level().damageSources())
                    .ronova$source(RonovaDamageTypes.BEAM, c);
            int n = 0;
            Entity locked = c == null ? null : AimAssistAbility.target(c);
            // The caster is excluded from the hits, or nobody is excluded when the caster is
            // offline. Entities this head already hit are skipped.
            for (Entity e : h.level().getEntities(c, box, en -> en.isAlive() && !h.hit().contains(en))) {
                boolean mortal = AbilityUtil.isMortal(e);
                // Living targets take precedence. Otherwise only projectiles not owned by the
                // caster, and end crystals, are struck, and only when ProjectileAsh is not already
                // busy with them.
                boolean proj = !mortal && !ProjectileAsh.busy(e)
                        && (e instanceof Projectile p && p.getOwner() != c
                        || e instanceof EndCrystal);
                if (!mortal && !proj) continue;
                double half = e.getBbWidth() * 0.5;
                double lift = mortal ? e.getBbHeight() * 0.5 : 0;
                Vec3 now = e.position().add(0, lift, 0);
                Vec3 prev = new Vec3(e.xo, e.yo + lift, e.zo);
                // A jump of more than 10 blocks (100 squared) is sampled at the current position
                // only.
                if (prev.distanceToSqr(now) > 100) prev = now;   // телепорт, а не полёт
                boolean onPath = false;
                // Five samples at 0, 0.25, 0.5, 0.75 and 1 between the last and current position
                // catch fast movers that cross the beam between ticks.
                for (int k = 0; k <= 4 && !onPath; k++) {      // подотрезки, чтобы не прошмыгнуть
                    Vec3 rel = prev.lerp(now, k / 4.0).subtract(h.start());
                    double along = rel.dot(h.dir());
                    // Tolerance from the axis: beam radius plus half the width for living targets,
                    // or 0.6 for projectiles, plus 0.5 for the locked target. For example, a full
                    // beam of the default width 1.4 on a mob 0.6 wide allows 1.4 + 0.3 = 1.7, or 2.2 when locked.
                    onPath = along >= from - half && along <= to + half
                            && rel.subtract(h.dir().scale(along)).length()
                            <= h.radius() + (mortal ? half : 0.6) + (e == locked ? LOCK_MAGNET : 0);
                }
                // This is diagnostic logging only, within 25 blocks of the head window. It does
                // not change onPath.
                if (e == locked) {
                    Vec3 relN = now.subtract(h.start());
                    double alN = relN.dot(h.dir());
                    if (alN > from - 25 && alN < to + 25) {
                        double best = Double.MAX_VALUE;
                        for (int k = 0; k <= 4; k++) {
                            Vec3 rel = prev.lerp(now, k / 4.0).subtract(h.start());
                            double al = rel.dot(h.dir());
                            if (al >= from - half && al <= to + half)
                                best = Math.min(best, rel.subtract(h.dir().scale(al)).length());
                        }
                        String route = best == Double.MAX_VALUE ? "нет"
                                : String.format(Locale.ROOT, "%.2f", best);
                        Ronova.LOGGER.info(String.format(Locale.ROOT,
                                "aimhead age=%d head %.1f..%.1f | цель вдоль %.2f"
                                        + " (прошлая %.2f), от оси сейчас %.2f"
                                        + " | лучшая точка пути в окне головы: %s"
                                        + " | допуск %.2f | %s",
                                age, from, to, alN, prev.subtract(h.start()).dot(h.dir()),
                                relN.subtract(h.dir().scale(alN)).length(), route,
                                h.radius() + half + LOCK_MAGNET, onPath ? "ПОПАЛ" : "мимо"));
                    }
                }
                if (!onPath) continue;
                h.hit().add(e);   // одна голова бьёт каждого не больше раза
                AimProbe.noteHit(e);
                if (mortal) {
                    slay((LivingEntity) e, h.level(), source);
                    n++;
                } else {
                    if (e instanceof Projectile pr) ProjectileAsh.consume(c, pr);
                    else ProjectileAsh.hitCrystal(c, e);
                }
            }
            if (n > 0) Ronova.LOGGER.info("beam head hit {} at {}..{} bl", n, (int) from, (int) to);
            // The head is dropped only after the tick that reaches len has been checked.
            if (to >= h.len()) hit.remove();
        }
    }

    /** Двигает головы и отсчитывает отложенные удары из {@link #STRIKES}. */
    private static void tickStrikes(MinecraftServer server) {
        tickHeads(server);
        AimProbe.tick(server);
        Iterator<Strike> it = STRIKES.iterator();
        while (it.hasNext()) {
            Strike b = it.next();
            // The strike fires on the tick its counter reaches zero or below, so an initial value
            // of 0 or 1 fires on the next tick.
            if (--b.ticksLeft()[0] > 0) continue;
            it.remove();
            Entity caster = server.getPlayerList().getPlayer(b.caster());
            DamageSource source = ((DamageSourcesAccessor) b.level().damageSources())
                    .ronova$source(RonovaDamageTypes.BEAM, caster);
            // A targeted strike kills only its target, and only if it is still mortal. It never
            // explodes.
            if (b.target() != null) {
                if (AbilityUtil.isMortal(b.target())) slay(b.target(), b.level(), source);
                continue;
            }
            DamageSource blast = ((DamageSourcesAccessor) b.level().damageSources())
                    .ronova$source(RonovaDamageTypes.BLAST, caster);
            // The box is a coarse prefilter. The exact test below uses the body centre and reaches
            // radius plus half width, for example 10 + 0.3 = 10.3 for a body 0.6 wide at the default radius.
            double r = RonovaConfig.BEAM_BLAST.get();
            AABB box = new AABB(b.pos(), b.pos()).inflate(r + 1);
            int n = 0;
            for (Entity e : b.level().getEntities(caster, box,
                    AbilityUtil::isMortal)) {
                Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);    // центр, а не ноги
                if (c.distanceTo(b.pos()) > r + e.getBbWidth() * 0.5)
                    continue;   // телесная граница
                slay((LivingEntity) e, b.level(), blast);
                n++;
            }
            Ronova.LOGGER.info("beam blast at {} ({} victims)", b.pos(), n);
        }
    }

    private static void fire(ServerPlayer caster, ServerLevel level, boolean full) {
        double radius = full ? RonovaConfig.BEAM_WIDTH.get() : QUICK_RADIUS;
        Vec3 start = AbilityUtil.handPos(caster);    // луч из руки
        Vec3 dir = caster.getLookAngle();
        // 11.0 equals BEAM_SPEED / 20, the head's blocks per tick. Being a literal, it does not
        // follow changes to BEAM_SPEED.
        Vec3 aimed = AimAssistAbility.leadDir(caster, start, dir, 11.0);
        if (aimed != null) dir = aimed;    // упреждение по цели помощи прицеливания
        Vec3 far = start.add(dir.scale(RonovaConfig.BEAM_RANGE.get()));
        // Fluids are ignored, so the beam passes through water and stops only at block colliders.
        HitResult block = level.clip(new ClipContext(start, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // блоки целы, но луч останавливается на первом из них
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? ((BlockHitResult) block).getLocation() : far;

        // Голова летит со скоростью BEAM_SPEED; у полного выстрела взрыв в конце по её прилёте.
        double len = end.subtract(start).length();
        HEADS.add(new Head(caster.getUUID(), level, start, dir.normalize(), len, radius,
                new int[]{0}, new double[]{0},
                Collections.newSetFromMap(new IdentityHashMap<>())));
        Ronova.LOGGER.info("beam ({}) fired by {}: {} -> {}",
                full ? "full" : "quick", caster.getScoreboardName(), start, end);
        AimProbe.onFire(caster, start, dir, len, full);

        RonovaNetworking.sendFxAlong(level, start, end, 1024, caster,
                new AbilityFxPayload(full ? FX_FIRE : FX_FIRE_QUICK, caster.getId(), start, end));
        SpawnerSeal.line(level, start, end, radius, caster);
        if (full) NatureDeath.line(level, start, end, caster);
        // Only a full shot schedules the blast, timed to the head's arrival at the end.
        if (full) {
            STRIKES.add(new Strike(caster.getUUID(), level, end, null,
                    new int[]{flightTicks(len)}));
        }
    }

    /** Игрок ушёл — сбросить его заряд. */
    public static void forget(UUID player) {
        // Only the charge is dropped. Heads and strikes already in flight still finish.
        CHARGING.remove(player);
    }

    /** Сброс всего состояния. */
    public static void clear() {
        CHARGING.clear();
        STRIKES.clear();
        HEADS.clear();
    }

    private static void slay(LivingEntity v, ServerLevel level, DamageSource source) {
        RonovaDeath.slay(v, level, source, RonovaConfig.DMG_BEAM);
    }
}
