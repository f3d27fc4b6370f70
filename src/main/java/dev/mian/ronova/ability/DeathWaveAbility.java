package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

/**
 * The Death Wave. Press and hold to charge; the radius grows with the hold (capped at
 * {@link RonovaConfig#WAVE_RADIUS}). On release a ring sweeps outward to the charged radius and
 * marks everything it touches as a captive. Casting again while captives are held slays them;
 * the release ability lets them all go.
 */
public final class DeathWaveAbility implements Ability {

    public static final Identifier ID = Ronova.id("death_wave");
    public static final Identifier FX = Ronova.id("death_wave");
    public static final Identifier FX_CHARGE = Ronova.id("death_wave_charge");
    public static final Identifier FX_CHARGE_END = Ronova.id("death_wave_charge_end");
    public static final Identifier FX_HOLD = Ronova.id("death_hold");
    public static final Identifier FX_DOOM = Ronova.id("death_doom");

    /** Seconds the wave spends accelerating before it reaches full speed. */
    public static final float ACCEL_S = 1.2f;

    /** Seconds of holding needed to reach the full radius. */
    public static final double CHARGE_S = 6.0;
    public static final double R_MIN = 6.0;

    /** Charge ticks counted server-side; longer holds give no more radius. */
    public static final int CHARGE_TICKS = 120;

    /**
     * One doom team on the scoreboard, shared by all casters.
     */
    private static final String TEAM = "ronova_doom";

    /** Front speed (blocks/s) for a wave of the given radius. */
    public static float speedFor(double radius) {
        // 10 blocks/s plus 0.22 per block of radius: radius 100 gives 32, radius 6 gives about
        // 11.3.
        return (float) (10.0 + 22.0 * radius / 100.0);
    }

    /** How far the wave has travelled at time {@code age}: ease-in, then constant speed. */
    public static double frontAt(double age, double vmax) {
        if (age <= 0) return 0;
        // Constant acceleration to vmax over ACCEL_S, then constant speed; both branches give
        // vmax*ACCEL_S/2 at age == ACCEL_S, so the front never jumps. With vmax 32: 0.6 s gives
        // 4.8 blocks, 2.0 s gives 32*(2-0.6) = 44.8.
        return age < ACCEL_S ? vmax * age * age / (ACCEL_S * 2.0)
                : vmax * (age - ACCEL_S / 2.0);
    }

    /** Seconds the wave needs to reach {@code radius} from launch. */
    public static double reachTime(double radius, double vmax) {
        // Distance covered by the end of acceleration; below it the quadratic branch of frontAt is
        // inverted, above it the linear one. With radius 100 and vmax 32, dMax is 19.2 and the
        // answer is 100/32 + 0.6 = 3.725 s.
        double dMax = vmax * ACCEL_S / 2.0;
        return radius <= dMax ? Math.sqrt(2.0 * ACCEL_S * radius / vmax)
                : radius / vmax + ACCEL_S / 2.0;
    }

    /** Radius after holding {@code heldSeconds}: exponential ramp from R_MIN, reaching the cap at
     *  {@link #CHARGE_S} seconds. */
    public static double radiusFor(double heldSeconds) {
        // k is chosen so that R_MIN*exp(k*CHARGE_S) equals the configured radius. With a cap of
        // 96, k = ln(16)/6, so 3 s of holding gives 6*4 = 24 and 6 s gives 96.
        double k = Math.log(RonovaConfig.WAVE_RADIUS.get().intValue() / R_MIN) / CHARGE_S;
        return Math.min(RonovaConfig.WAVE_RADIUS.get().intValue(), R_MIN * Math.exp(k * Math.max(0, heldSeconds)));
    }

    /**
     * Caster to the tick her press began; an entry exists only while charging.
     */
    private static final Map<UUID, Long> PRESSED = new HashMap<>();
    private static final Map<UUID, Long> LAST_WAVE = new HashMap<>();

    // ---- doom-net fields: zones that keep marking newcomers after the wave has passed ------------
    private record Field(UUID caster, ServerLevel level, Vec3 center, double radius,
                         long from) {}

    private static final List<Field> FIELDS = new ArrayList<>();

    public static final int SLOW_TICKS = 20;

    /** A launched wave in flight; {@code start} is the launch tick. */
    private record Wave(UUID caster, ServerLevel level, Vec3 center, double radius, float speed,
                        long start) {
        /** Server tick the wave reaches full radius, rounded up. */
        long endTick() {
            // Example: radius 100 at speed 32 needs 3.725 s, which is 74.5 ticks, rounded up to
            // 75.
            return start + (long) Math.ceil(DeathWaveAbility.reachTime(radius, speed) * 20.0);
        }
    }

    /** A captive held by a caster's doom-net. */
    private record Doomed(Entity victim, ServerLevel level, UUID caster, boolean hadAi,
                          String prevTeam, Vec3 center, double radius, long at, Vec3 v0) {}

    /** Hold-bar bookkeeping: last sent count per caster + where their captives were taken. */
    private static final Map<UUID, Integer> HOLD_SENT = new HashMap<>();
    private static final Map<UUID, List<Object[]>> HOLD_PLACES = new HashMap<>(); // {level, center, caster entity id}

    /** Tag on captives; stripped on load from entities that are no longer held. */
    public static final String DOOMED_TAG = "ronova_doomed";

    /** Holds longer than this are treated as a stale press and fizzle. */
    private static final int STALE_TICKS = 24000;

    private static final List<Wave> WAVES = new ArrayList<>();

    /** Waves whose caster has confirmed: they slay what they reach instead of marking it. */
    private static final Set<Wave> SLAYING =
            java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<Doomed> DOOMED = new ArrayList<>();

    @Override public Identifier id() { return ID; }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        // With captives held (or a Nature's Death pending) the press confirms; otherwise it charges.
        if (captives(caster.getUUID()) > 0 || NatureDeath.pending(caster.getUUID())) {
            killAll(caster);
            return;
        }
        Long last = LAST_WAVE.get(caster.getUUID());
        // The cooldown counts from the last release, as LAST_WAVE is written in release.
        if (last != null && level.getGameTime() - last < RonovaConfig.CD_DEATH_WAVE.ticks()) return;
        if (!DeathAuthorityAbility.isActive(caster, level.getGameTime())) return;
        // putIfAbsent keeps the first press tick; repeated casts while held neither restart the
        // charge nor resend the charge FX.
        if (PRESSED.putIfAbsent(caster.getUUID(), level.getGameTime()) == null) {
            dev.mian.ronova.net.RonovaNetworking.sendFxNear(level, caster.position(), 128, caster,
                    new AbilityFxPayload(FX_CHARGE, caster.getId(), caster.position()));
        }
    }

    @Override
    public void release(ServerPlayer caster, ServerLevel level) {
        Long pressed = PRESSED.remove(caster.getUUID());
        if (pressed == null) return;
        long heldRaw = level.getGameTime() - pressed;
        // Impossible hold = stale press: fizzle with the charge-cancel FX.
        if (heldRaw < 0 || heldRaw > STALE_TICKS) {
            Ronova.LOGGER.info("death wave: stale press ({} ticks) ignored", heldRaw);
            dev.mian.ronova.net.RonovaNetworking.sendFxNear(level, caster.position(), 128, caster,
                    new AbilityFxPayload(FX_CHARGE_END, caster.getId(), caster.position()));
            return;
        }
        // 120 ticks is CHARGE_S seconds, where radiusFor already reaches the cap.
        long held = Math.min(CHARGE_TICKS, heldRaw);
        double radius = radiusFor(held / 20.0);
        Vec3 center = caster.position();
        float speed = speedFor(radius);
        Wave wave = new Wave(caster.getUUID(), level, center, radius, speed, level.getGameTime());
        WAVES.add(wave);
        FIELDS.add(new Field(caster.getUUID(), level, center, radius,
                wave.endTick()));
        LAST_WAVE.put(caster.getUUID(), level.getGameTime());
        DoomZones.add(level, center, radius);

        // The y component carries the front speed so viewers can rebuild the same front with
        // frontAt and reachTime.
        dev.mian.ronova.net.RonovaNetworking.sendFxNear(level, center, 512, caster,
                new AbilityFxPayload(FX, caster.getId(), center, new Vec3(radius, speed, 0)));

        NatureDeath.waveDoom(level, center, radius, speed, caster);
        SpawnerSeal.wave(level, center, radius, speed, caster);
        Ronova.LOGGER.info("death wave r={} at {}", (int) radius, center);
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        long now = 0;
        for (Iterator<Wave> it = WAVES.iterator(); it.hasNext(); ) {
            Wave w = it.next();
            now = w.level().getGameTime();
            double front = Math.min(w.radius(), frontAt((now - w.start()) / 20.0, w.speed()));
            net.minecraft.server.level.ServerPlayer caster =
                    server.getPlayerList().getPlayer(w.caster());
            // The box is only a coarse query; the exact spherical test follows per entity.
            AABB box = new AABB(w.center(), w.center()).inflate(front + 1.0);
            // Includes incoming projectiles not fired by the caster.
            for (Entity e : w.level().getEntities(caster, box,
                    en -> AbilityUtil.isMortal(en) || isHostileProjectile(en, caster))) {
                if (e.position().distanceTo(w.center()) > front) continue;
                if (isDoomed(e)) continue;
                // A slaying hit needs the online caster for its damage source; with her gone the
                // wave marks instead.
                if (SLAYING.contains(w) && caster != null) slayOne(caster, w.level(), e);
                else doom(e, w.level(), w.caster(), w.center(), w.radius());
            }
            // SLAYING is keyed by identity, so this removal never touches another wave whose
            // fields are equal.
            if (front >= w.radius()) { it.remove(); SLAYING.remove(w); }
        }
        fields(server);
        slayQueued(server);

        // Captives: momentum drains over the first second, then they are held still.
        for (Iterator<Doomed> it = DOOMED.iterator(); it.hasNext(); ) {
            Doomed d = it.next();
            ServerPlayer c = server.getPlayerList().getPlayer(d.caster());
            // Freed when the victim dies or the caster is gone, dead, elsewhere or outside the net.
            if (!d.victim().isAlive()
                    || c == null || !c.isAlive() || c.level() != d.level()
                    || c.position().distanceTo(d.center()) > d.radius() + 0.5) {
                unteam(d);
                it.remove();
                continue;
            }
            long age = d.level().getGameTime() - d.at();
            Entity v = d.victim();
            if (v.isOnFire()) v.clearFire();
            if (v instanceof LivingEntity uu && uu.isUsingItem()) uu.stopUsingItem();
            if (age < 20) {
                // lin falls from 1 at age 0 to 0.05 at age 19.
                float lin = 1f - age / 20f;
                if (v instanceof LivingEntity lv) {
                    // The current velocity is scaled each tick, so the drain compounds;
                    // projectiles instead use their launch velocity times lin, which is linear.
                    v.setDeltaMovement(v.getDeltaMovement().scale(lin));
                    // Slowness climbs with the grip's age.
                    int amp = Math.min(5, (int) (age * 6L / 20L));
                    // Duration 22 ticks at age 0 down to 3 at age 19, so the slowness lasts past
                    // the grip phase.
                    lv.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20 - (int) age + 2,
                            amp, false, false, false));
                } else {
                    // Projectiles: their launch velocity is scaled down over the grip.
                    v.setDeltaMovement(d.v0().scale(lin));
                }
            } else {
                v.setDeltaMovement(Vec3.ZERO);
                // hadAi was recorded at marking time, so unteam gives AI back only to mobs that
                // had it.
                if (v instanceof net.minecraft.world.entity.Mob mp && !mp.isNoAi()) {
                    mp.setNoAi(true);
                }
            }
            // Forces the changed velocity out to clients.
            v.needsSync = true;
        }

        syncHold(server);
    }

    /** Fields keep marking newcomers every 4 ticks once the wave has finished; they end with the
     *  caster leaving the net. */
    private static void fields(net.minecraft.server.MinecraftServer server) {
        for (Iterator<Field> it = FIELDS.iterator(); it.hasNext(); ) {
            Field f = it.next();
            ServerPlayer caster = server.getPlayerList().getPlayer(f.caster());
            if (caster == null || !caster.isAlive() || caster.level() != f.level()
                    || caster.position().distanceTo(f.center()) > f.radius() + 0.5) {
                it.remove();
                // A lapsed field also spares the Nature's Death at its centre.
                NatureDeath.spare(f.caster(), f.center());
                continue;
            }
            if (f.level().getGameTime() < f.from()) continue; // the wave still owns this space
            // Fields scan only every 4th game tick.
            if (f.level().getGameTime() % 4 != 0) continue;
            AABB box = new AABB(f.center(), f.center()).inflate(f.radius() + 1.0);
            for (Entity e : f.level().getEntities(caster, box,
                    en -> AbilityUtil.isMortal(en) || isHostileProjectile(en, caster))) {
                if (e.position().distanceTo(f.center()) > f.radius() || isDoomed(e)) continue;
                doom(e, f.level(), f.caster(), f.center(), f.radius());
            }
        }
    }

    private static int captives(UUID caster) {
        int n = 0;
        for (Doomed d : DOOMED) {
            if (d.caster().equals(caster)) n++;
        }
        return n;
    }

    /** One death hit: a DOOM source bound to the caster for living victims, the ash path for
     *  projectiles, discard for anything else. */
    private static void slayOne(ServerPlayer caster, ServerLevel level, Entity victim) {
        if (victim instanceof LivingEntity lv) {
            RonovaDeath.slay(lv, level,
                    ((dev.mian.ronova.mixin.DamageSourcesAccessor) level.damageSources())
                            .ronova$source(dev.mian.ronova.RonovaDamageTypes.DOOM, caster),
                    RonovaConfig.DMG_DEATH_WAVE);
        } else if (victim instanceof net.minecraft.world.entity.projectile.Projectile pr) {
            ProjectileAsh.consume(caster, pr);
        } else {
            victim.discard();
        }
    }

    // ---- the queued culling: captives slain a few per tick ------------------------------------------
    private static final List<Object[]> SLAY_QUEUE = new ArrayList<>();

    /** Captives slain per server tick; the rest wait in the queue. */
    private static final int SLAY_PER_TICK = 6;

    /** Added to a caster's hold count while a Nature's Death is pending. */
    private static final int NATURE_FLAG = 1048576;

    private static void slayQueued(net.minecraft.server.MinecraftServer server) {
        for (int n = 0; n < SLAY_PER_TICK && !SLAY_QUEUE.isEmpty(); n++) {
            // FIFO removal keeps the nearest-first order set by killAll; 20 captives take 4 ticks.
            Object[] q = SLAY_QUEUE.remove(0);
            Doomed d = (Doomed) q[0];
            ServerPlayer caster = (ServerPlayer) q[1];
            // The team, tag and glow are undone even for a captive that has already died.
            unteam(d);
            if (d.victim().isAlive()) {
                if (d.victim() instanceof LivingEntity lv) {
                    net.minecraft.world.damagesource.DamageSource src =
                            ((dev.mian.ronova.mixin.DamageSourcesAccessor) d.level().damageSources())
                                    .ronova$source(dev.mian.ronova.RonovaDamageTypes.DOOM, caster);
                    RonovaDeath.slay(lv, d.level(), src, RonovaConfig.DMG_DEATH_WAVE);
                } else if (d.victim() instanceof net.minecraft.world.entity.projectile.Projectile pr) {
                    ProjectileAsh.consume(caster, pr);
                } else {
                    d.victim().discard();
                }
            }
        }
    }

    /** Confirm: drops the caster's fields, turns her sweeping waves into slaying ones and queues
     *  all her captives for death, nearest to their centre first. */
    private static void killAll(ServerPlayer caster) {
        FIELDS.removeIf(f -> f.caster().equals(caster.getUUID()));
        NatureDeath.confirm(caster);
        for (Wave w : WAVES) {
            if (w.caster().equals(caster.getUUID())) SLAYING.add(w);
        }
        List<Doomed> doomed = new ArrayList<>();
        Vec3 at = null;
        for (Iterator<Doomed> it = DOOMED.iterator(); it.hasNext(); ) {
            Doomed d = it.next();
            if (!d.caster().equals(caster.getUUID())) continue;
            // Captives leave DOOMED at once, so captives() reads 0 and syncHold retracts the bar
            // while the slaying is still queued.
            it.remove();
            doomed.add(d);
            // The FX plays at the first captive's centre.
            if (at == null) at = d.center();
        }
        // Squared distance keeps the same order as distance without a square root.
        doomed.sort(java.util.Comparator.comparingDouble(
                d -> d.victim().position().distanceToSqr(d.center())));
        for (Doomed d : doomed) SLAY_QUEUE.add(new Object[]{d, caster});
        if (at != null && caster.level() instanceof ServerLevel level) {
            dev.mian.ronova.net.RonovaNetworking.sendFxNear(level, at, 512, caster,
                    new AbilityFxPayload(FX_DOOM, caster.getId(), at));
            Ronova.LOGGER.info("death: captives slain by {}", caster.getScoreboardName());
        }
        syncHold(caster.level().getServer());
    }

    /** Frees every captive of the caster. */
    static void releaseAll(ServerPlayer caster) {
        releaseFor(caster.getUUID(), caster.level().getServer());
    }

    /** Release by id, so it also works for a caster who is no longer online. */
    public static void releaseFor(UUID caster, net.minecraft.server.MinecraftServer server) {
        FIELDS.removeIf(f -> f.caster().equals(caster));
        NatureDeath.spare(caster, null);
        DOOMED.removeIf(d -> {
            if (!d.caster().equals(caster)) return false;
            unteam(d);
            return true;
        });
        syncHold(server);
    }

    /** Sends each caster's hold count to viewers near her and her capture centres whenever it
     *  changes. */
    private static void syncHold(net.minecraft.server.MinecraftServer server) {
        Map<UUID, Integer> now = new HashMap<>();
        for (Doomed d : DOOMED) now.merge(d.caster(), 1, Integer::sum);
        // Casters that had a count before but no captives now are forced to 0, so viewers get one
        // retracting message.
        for (UUID id : new ArrayList<>(HOLD_SENT.keySet())) now.putIfAbsent(id, 0); // -> 0 retracts
        // A pending Nature's Death rides the same count as a flag above the captive number.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (NatureDeath.pending(p.getUUID())) now.merge(p.getUUID(), NATURE_FLAG, Integer::sum);
        }
        now.forEach((c, count) -> {
            // The flag is 2^20, so the captive count survives the modulo as long as it stays below
            // that: 3 captives with a pending Nature's Death send 1048579, decoded as n 3, nature
            // true.
            int n = count % NATURE_FLAG;
            boolean nature = count >= NATURE_FLAG;
            // The whole value is compared, so a change of the Nature's Death flag alone also
            // resends.
            if (!count.equals(HOLD_SENT.getOrDefault(c, 0))) {
                ServerPlayer cp = server.getPlayerList().getPlayer(c);
                var places = HOLD_PLACES.getOrDefault(c, List.of());
                // With the caster offline, the entity id stored with her first capture place still
                // identifies her bar.
                Integer eid = cp != null ? Integer.valueOf(cp.getId())
                        : places.isEmpty() ? null : (Integer) places.get(0)[2];
                if (eid != null) {
                    AbilityFxPayload msg = new AbilityFxPayload(FX_HOLD, eid,
                            cp != null ? cp.position() : (Vec3) places.get(0)[1],
                            new Vec3(n, nature ? 1 : 0, 0)); // y: 1 = Nature's Death pending
                    // A linked set, so a viewer near both the caster and a capture place receives
                    // the message once.
                    Set<ServerPlayer> to = new LinkedHashSet<>();
                    if (cp != null) {
                        to.add(cp);
                        if (cp.level() instanceof ServerLevel sl)
                            to.addAll(Viewers.around(sl, cp.position(), 512));
                    }
                    for (Object[] o : places)
                        to.addAll(Viewers.around((ServerLevel) o[0], (Vec3) o[1], 512));
                    for (ServerPlayer p : to) Services.NETWORK.sendToPlayer(p, msg);
                }
            }
            // A zero drops all bookkeeping, so a caster with nothing held never resends 0.
            if (count == 0) {
                HOLD_SENT.remove(c);
                HOLD_PLACES.remove(c);
            } else {
                HOLD_SENT.put(c, count);
            }
        });
    }

    /** Slays the caster's captives if she holds any. */
    public static final class Confirm implements Ability {
        public static final Identifier ID = Ronova.id("death_confirm");

        @Override public Identifier id() { return ID; }

        @Override
        public void cast(ServerPlayer caster, ServerLevel level) {
            if (captives(caster.getUUID()) > 0 || NatureDeath.pending(caster.getUUID()))
                DeathWaveAbility.killAll(caster);
        }
    }

    /** Frees all of the caster's captives. */
    public static final class Release implements Ability {
        public static final Identifier ID = Ronova.id("death_release");

        @Override public Identifier id() { return ID; }

        @Override
        public void cast(ServerPlayer caster, ServerLevel level) {
            // Also clears her fields and spares any Nature's Death, even with no captives held.
            DeathWaveAbility.releaseAll(caster);
        }
    }

    private static void doom(Entity v, ServerLevel level, UUID caster, Vec3 center, double radius) {
        Scoreboard sb = level.getScoreboard();
        PlayerTeam team = sb.getPlayerTeam(TEAM);
        if (team == null) {
            team = sb.addPlayerTeam(TEAM);
            team.setColor(Optional.of(TeamColor.RED));
            team.setSeeFriendlyInvisibles(false);
        }
        PlayerTeam prev = sb.getPlayersTeam(v.getScoreboardName());
        // Only a team other than the doom team is remembered, so unteam never puts the victim back
        // into it.
        String prevTeam = prev != null && prev != team ? prev.getName() : null;
        sb.addPlayerToTeam(v.getScoreboardName(), team);
        v.addTag(DOOMED_TAG);
        v.clearFire();

        // Red outline via the doom team's glow.
        boolean hadAi = false;
        if (v instanceof LivingEntity lv) {
            lv.addEffect(new MobEffectInstance(
                    MobEffects.GLOWING, -1, 0, false, false, false));
        } else {
            v.setGlowingTag(true);
        }
        if (v instanceof net.minecraft.world.entity.Mob mob) {
            hadAi = !mob.isNoAi();
        }
        if (v instanceof net.minecraft.world.entity.projectile.Projectile) {
            // Projectiles hang in place instead of falling while held.
            v.setNoGravity(true);
        }

        Vec3 v0 = v.getDeltaMovement();
        DOOMED.add(new Doomed(v, level, caster, hadAi, prevTeam, center, radius,
                level.getGameTime(), v0));

        // One witness place per capture centre, for viewers of the hold bar.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(caster);
        List<Object[]> places = HOLD_PLACES.computeIfAbsent(caster, k -> new ArrayList<>());
        // One place per level and centre; centres under 1 block apart count as the same. A place
        // is only stored while the owner is online, since it carries her entity id.
        if (owner != null && places.stream().noneMatch(pl -> pl[0] == level
                && ((Vec3) pl[1]).distanceToSqr(center) < 1)) {
            places.add(new Object[]{level, center, owner.getId()});
        }
    }

    private static void unteam(Doomed d) {
        Scoreboard sb = d.level().getScoreboard();
        PlayerTeam team = sb.getPlayerTeam(TEAM);
        String name = d.victim().getScoreboardName();
        // The name is only taken off while it is still on the doom team.
        if (team != null && team.getPlayers().contains(name)) {
            sb.removePlayerFromTeam(name, team);
        }
        if (d.prevTeam() != null) {
            PlayerTeam back = sb.getPlayerTeam(d.prevTeam());
            // The previous team is restored only if it still exists.
            if (back != null) sb.addPlayerToTeam(name, back);
        }
        d.victim().removeTag(DOOMED_TAG);
        if (d.victim() instanceof LivingEntity lv) {
            lv.removeEffect(MobEffects.GLOWING);
        } else {
            d.victim().setGlowingTag(false);
        }
        if (d.victim() instanceof net.minecraft.world.entity.Mob mob && d.hadAi()) {
            mob.setNoAi(false);
        }
        // Gravity is given back only to projectiles still in the world.
        if (d.victim() instanceof net.minecraft.world.entity.projectile.Projectile && d.victim().isAlive()) {
            d.victim().setNoGravity(false);
        }
    }

    // ---- host lifecycle --------------------------------------------------------------------------

    public static void register() {
        // Drop a doom team left over from a previous session.
        Services.SERVER.onServerStarted(server -> {
            Scoreboard sb = server.getScoreboard();
            PlayerTeam team = sb.getPlayerTeam(TEAM);
            // The doom team lives in the saved scoreboard; removing it at start drops memberships
            // left from an earlier run.
            if (team != null) sb.removePlayerTeam(team);
        });

        // Entities saved while doomed but no longer held are restored when they load.
        Services.SERVER.onEntityLoad((v, level) -> {
            // Entities still in DOOMED keep their marking.
            if (!v.entityTags().contains(DOOMED_TAG) || isDoomed(v)) return;
            v.removeTag(DOOMED_TAG);
            // hadAi is held only in memory, so every tagged mob gets its AI back on load.
            if (v instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(false);
            if (v instanceof net.minecraft.world.entity.LivingEntity lv) {
                lv.removeEffect(MobEffects.GLOWING);
            } else v.setGlowingTag(false);
            Scoreboard sb = level.getScoreboard();
            PlayerTeam team = sb.getPlayerTeam(TEAM);
            if (team != null && team.getPlayers().contains(v.getScoreboardName()))
                sb.removePlayerFromTeam(v.getScoreboardName(), team);
        });
    }

    /** Cancels a disconnecting player's pending charge. */
    public static void forget(ServerPlayer p) {
        // The end FX is only sent if a charge was actually pending.
        if (PRESSED.remove(p.getUUID()) != null && p.level() instanceof ServerLevel level) {
            dev.mian.ronova.net.RonovaNetworking.sendFxNear(level, p.position(), 128, p,
                    new AbilityFxPayload(FX_CHARGE_END, p.getId(), p.position()));
        }
    }

    public static void clear() {
        PRESSED.clear();
        LAST_WAVE.clear();
        DoomZones.clear();
        WAVES.clear();
        FIELDS.clear();

        SLAY_QUEUE.clear();
        SLAYING.clear();
        HOLD_SENT.clear();
        HOLD_PLACES.clear();
        // Each captive is undone before the list is dropped, so teams, tags and glow are restored.
        for (Doomed d : DOOMED) {
            unteam(d);
        }
        DOOMED.clear();
    }

    /** Live projectiles not fired by the caster. */
    private static boolean isHostileProjectile(Entity e, ServerPlayer caster) {
        return e instanceof net.minecraft.world.entity.projectile.Projectile pr
                && e.isAlive() && (caster == null || pr.getOwner() != caster);
    }

    private static boolean isDoomed(Entity e) {
        for (Doomed d : DOOMED) {
            if (d.victim() == e) return true;
        }
        return false;
    }
}
