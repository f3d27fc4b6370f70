package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.entity.RiftEyeEntity;
import dev.mian.ronova.entity.RonovaEntities;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Death authority: opens a rift eye behind and above the caster. Shortly after the
 * cast, foreign projectiles and end crystals around the cast position are consumed.
 * Recasting an open rift closes it.
 */
public final class DeathAuthorityAbility implements Ability {

    public static final Identifier ID = Ronova.id("death_authority");

    /** Client effect: the rift opens. */
    public static final Identifier FX = Ronova.id("death_authority");
    /** Client effect: the rift closes. */
    public static final Identifier FX_CLOSE = Ronova.id("death_authority_close");
    /** Rift sync: sent to viewers after joining, respawning or changing level, and periodically. */
    public static final Identifier FX_SYNC = Ronova.id("death_authority_sync");
    /** Where a peeking caster is looking, sent to the other viewers. */
    public static final Identifier FX_GAZE = Ronova.id("death_authority_gaze");

    /** Rift radius (blocks). */
    public static final double RADIUS = 20.0;

    /** Delay between the cast and the consumption pass (ticks). */
    public static final int FLASH_TICKS = 9;

    /** Time after the cast before the eye can be hit or the rift closed by recasting (ticks). */
    public static final int OPEN_TICKS = 38;

    /** Cooldown after a close before a new rift can be cast (ticks). */
    public static final int CLOSE_TICKS = 20;

    /** Cast time per caster. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /** When each caster's rift last closed. */
    private static final Map<UUID, Long> CLOSED_AT = new HashMap<>();
    /**
     * How long the rift stays open regardless of where the caster is (ticks). After that
     * it stays open only while the caster is near the anchor, peeking or in the realm.
     */
    public static final int LIFE_TICKS = 132;
    /** Where the caster stood when casting. */
    private static final Map<UUID, Vec3> ANCHOR = new HashMap<>();
    /** Where the rift eye hangs. */
    private static final Map<UUID, Vec3> EYE = new HashMap<>();
    /** Look direction at cast time. */
    private static final Map<UUID, Vec3> LOOK = new HashMap<>();
    /** Which level hosts this rift. */
    private static final Map<UUID, ResourceKey<Level>> LEVEL = new HashMap<>();
    /** Viewers waiting for a rift sync: {viewer, int[]{remaining ticks}}. */
    private static final List<Object[]> RESYNC = new ArrayList<>();

    /** Distance from the anchor within which the rift outlives {@link #LIFE_TICKS} (blocks). */
    public static final double HOLD_R = 5.0;

    /** How far the rift fx reach (blocks). */
    public static final double FX_RANGE = 512.0;

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        long now = level.getGameTime();
        UUID id = caster.getUUID();
        // This overload can close a rift whose caster has wandered off after LIFE_TICKS. The close
        // stamps CLOSED_AT with now, so the cooldown check below returns, and the same cast never
        // opens a new rift.
        if (isActive(caster, now)) {
            // Recasting closes an open rift, but not while it is still opening.
            if (now - LAST.get(id) < OPEN_TICKS)
                return;
            closeFor(caster);
            return;
        }
        // Short cooldown after a close.
        Long closed = CLOSED_AT.get(id);
        // Cooldown example: closed at tick 100, a cast at tick 119 is ignored and a cast at tick
        // 120 goes through.
        if (closed != null && now - closed < CLOSE_TICKS)
            return;
        Vec3 look = caster.getLookAngle();
        // A near-zero look falls back to +Z so the eye still lands 6 blocks away instead of on top
        // of the caster.
        look = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
        summon(caster, level, now, look);
    }

    /**
     * Opens a rift for the caster without the checks of {@link #cast}: places the eye,
     * sends the fx and schedules the consumption pass.
     *
     * @return the rift eye position
     */
    public static Vec3 summon(ServerPlayer caster, ServerLevel level, long now, Vec3 look) {
        UUID id = caster.getUUID();
        LAST.put(id, now);
        ANCHOR.put(id, caster.position());
        // Six blocks behind the caster's eyes, 2.4 blocks up.
        Vec3 eyeC = caster.getEyePosition().subtract(look.scale(6.0)).add(0.0, 2.4, 0.0);
        EYE.put(id, eyeC);
        LOOK.put(id, look);
        LEVEL.put(id, level.dimension());
        RonovaNetworking.sendFxNear(level, eyeC, FX_RANGE, caster,
                new AbilityFxPayload(FX, caster.getId(), eyeC, look));
        // The pass is centred on the cast position, not the eye. The counter starts at 9 and is
        // decremented before it is tested, so the pass runs on the 9th tick call after the cast.
        PENDING.add(new Pending(id, level, caster.position(), new int[]{FLASH_TICKS}));
        alarmVillagers(level, eyeC, now);
        // A new eye replaces the old one.
        RiftEyeEntity old = EYE_ENT.remove(id);
        if (old != null)
            old.discard();
        RiftEyeEntity ent = new RiftEyeEntity(RonovaEntities.RIFT_EYE.get(), level);
        ent.setOwner(caster);
        ent.setPos(eyeC.x, eyeC.y - ent.getBbHeight() / 2.0F, eyeC.z); // eyeC is the center, the entity position its bottom
        level.addFreshEntity(ent);
        EYE_ENT.put(id, ent);
        return eyeC;
    }

    /** Client effect: villagers panic. Position = rift eye, direction = (alarm radius, 300, 0). */
    public static final Identifier FX_PANIC = Ronova.id("villager_panic");

    /**
     * Sends the panic fx and makes villagers within the configured radius
     * remember hearing a bell.
     */
    private static void alarmVillagers(ServerLevel level, Vec3 at, long now) {
        // The config value is truncated to whole blocks before use as a radius.
        double alarm = RonovaConfig.AUTHORITY_PANIC.get().intValue();
        if (alarm <= 0.0)
            return; // panic disabled
        AbilityFxPayload panic = new AbilityFxPayload(FX_PANIC, -1, at, new Vec3(alarm, 300.0, 0.0));
        // Players get the panic fx 64 blocks beyond the alarm radius, so the panic can be seen
        // from outside it.
        for (ServerPlayer v : Viewers.around(level, at, alarm + 64.0))
            Services.NETWORK.sendToPlayer(v, panic);
        // The box only narrows the search. The distance filter makes the alarm area a sphere of
        // radius alarm.
        for (Villager v : level.getEntitiesOfClass(Villager.class,
                new AABB(at, at).inflate(alarm),
                villager -> villager.isAlive()
                        && villager.position().distanceTo(at) <= alarm)) {
            v.getBrain().setMemory(MemoryModuleType.HEARD_BELL_TIME, now);
        }
    }

    /** Rift eye entity per caster. */
    private static final Map<UUID, RiftEyeEntity> EYE_ENT = new HashMap<>();

    /** Client effect: the rift eye is destroyed ({@link #onEyeKilled}). */
    public static final Identifier FX_SHATTER = Ronova.id("death_authority_shatter");

    /** Interval of the villager alarms and rift syncs (ticks). */
    private static final int HEARTBEAT_TICKS = 40;

    public static boolean ownsEye(ServerPlayer p, RiftEyeEntity e) {
        // Identity comparison: a replaced or stale eye entity never counts as owned, and neither
        // does any eye once the rift is closed.
        return LAST.containsKey(p.getUUID()) && EYE_ENT.get(p.getUUID()) == e;
    }

    /** Whether the eye can be hit: only once the opening is over. */
    public static boolean eyeVulnerable(ServerPlayer p) {
        Long last = LAST.get(p.getUUID());
        return last != null && p.level().getGameTime() - last >= OPEN_TICKS;
    }

    /** The rift eye got hit: a spark on the side the damage came from, at most 3 blocks from its center. */
    public static void onEyeHit(ServerPlayer p, RiftEyeEntity e, DamageSource src) {
        // With no source position, the spark direction is the zero vector, and Vec3.normalize
        // yields zero for it, so the spark sits at the centre.
        Vec3 at = src.getSourcePosition() != null ? src.getSourcePosition()
                : e.position().add(0, e.getBbHeight() / 2, 0);
        Vec3 c = e.position().add(0, e.getBbHeight() / 2, 0);
        // A source 10 blocks away puts the spark 3 blocks from the centre towards it. A source 1.5
        // blocks away puts it at the source.
        Vec3 hit = c.add(at.subtract(c).normalize().scale(Math.min(3, at.distanceTo(c))));
        RonovaNetworking.sendFxTracking(e, new AbilityFxPayload(CrimsonShieldAbility.FX_HIT, p.getId(), hit, Vec3.ZERO));
    }

    /** The rift eye was destroyed: shatter fx, then the rift closes. */
    public static void onEyeKilled(ServerPlayer p) {
        UUID id = p.getUUID();
        // Removed before closeFor so closeFor finds no entity to discard. The dying eye is left to
        // its own removal.
        EYE_ENT.remove(id);
        Vec3 eye = EYE.get(id);
        // Read before closeFor, which drops LEVEL and EYE.
        ServerLevel lv = LEVEL.get(id) == null ? null : p.level().getServer().getLevel(LEVEL.get(id));
        if (eye != null && lv != null)
            RonovaNetworking.sendFxNear(lv, eye, FX_RANGE, p,
                    new AbilityFxPayload(FX_SHATTER, p.getId(), eye, Vec3.ZERO));
        Ronova.LOGGER.info("rift eye of {} destroyed", p.getScoreboardName());
        closeFor(p);
    }

    /** Closes the caster's rift, removes the eye and sends the close fx. */
    public static void closeFor(ServerPlayer caster) {
        UUID id = caster.getUUID();
        // Without a rift, nothing happens, so CLOSED_AT is not stamped and no cooldown starts.
        if (!LAST.containsKey(id))
            return;
        Vec3 eye = EYE.get(id);
        // Eye and level are captured before the maps are cleared below, because the close fx needs
        // them.
        ServerLevel riftLevel = LEVEL.get(id) == null ? null : caster.level().getServer().getLevel(LEVEL.get(id));
        LAST.remove(id);
        ANCHOR.remove(id);
        EYE.remove(id);
        RiftEyeEntity ent = EYE_ENT.remove(id);
        if (ent != null)
            ent.discard();
        LOOK.remove(id);
        LEVEL.remove(id);
        // Stamped with the caster's current level time, which cast compares against CLOSE_TICKS.
        CLOSED_AT.put(id, caster.level().getGameTime());
        // Without the rift's level or eye, the close fx plays at the caster.
        if (riftLevel != null && eye != null)
            RonovaNetworking.sendFxNear(riftLevel, eye, FX_RANGE, caster,
                    new AbilityFxPayload(FX_CLOSE, caster.getId(), eye, Vec3.ZERO));
        else
            RonovaNetworking.sendFxAround(caster, caster,
                    new AbilityFxPayload(FX_CLOSE, caster.getId(), caster.position(), Vec3.ZERO));
    }

    /** The rift eye position once the rift is fully open, otherwise null. */
    public static Vec3 openEye(ServerPlayer caster, long now) {
        // isActive may close the rift here as a side effect.
        if (isActive(caster, now) && now - LAST.get(caster.getUUID()) >= OPEN_TICKS)
            return EYE.get(caster.getUUID());
        return null;
    }

    /** Schedules rift syncs for players that respawn, change level or join. */
    public static void register() {
        Services.SERVER.onPlayerRespawn(newPlayer -> scheduleResync(newPlayer));
        Services.SERVER.onPlayerChangeLevel(player -> scheduleResync(player));
        Services.SERVER.onPlayerJoin(player -> scheduleResync(player));
    }

    public static void forget(ServerPlayer p) {
        // CLOSED_AT is removed after closeFor stamps it, so no cooldown outlives the player.
        // Pending resyncs are matched by object identity.
        closeFor(p);
        CLOSED_AT.remove(p.getUUID());
        RESYNC.removeIf(r -> r[0] == p);
    }

    public static void clear() {
        EYE_ENT.clear();
        LAST.clear();
        CLOSED_AT.clear();
        ANCHOR.clear();
        EYE.clear();
        LOOK.clear();
        LEVEL.clear();
        RESYNC.clear();
        PENDING.clear();
    }

    /** Inverse of the eye placement in {@link #summon}. */
    public static Vec3 anchorFromEye(Vec3 eyeC, Vec3 look) {
        return eyeC.add(look.normalize().scale(6.0)).subtract(0.0, 2.4, 0.0);
    }

    /** The sync goes out 10 ticks later. */
    private static void scheduleResync(ServerPlayer viewer) {
        // The counter is decremented before it is tested, so the sync goes out on the 10th tick
        // call.
        RESYNC.add(new Object[]{viewer, new int[]{10}});
    }

    /** Sends every open rift in the viewer's level and range to the viewer. */
    private static void resync(ServerPlayer viewer) {
        MinecraftServer server = viewer.level().getServer();
        for (UUID id : new ArrayList<>(LAST.keySet())) {
            ServerPlayer caster = server.getPlayerList().getPlayer(id);
            Vec3 eye = EYE.get(id);
            Vec3 look = LOOK.get(id);
            // Rifts of offline casters are skipped. The viewer must be in the rift's level and
            // within FX_RANGE of the eye, boundary included.
            if (caster != null && eye != null && look != null
                    && viewer.level().dimension().equals(LEVEL.get(id))
                    && !(eye.distanceTo(viewer.position()) > FX_RANGE)) {
                Services.NETWORK.sendToPlayer(viewer, new AbilityFxPayload(FX_SYNC, caster.getId(), eye, look));
            }
        }
    }

    public static void tick(MinecraftServer server) {
        Iterator<Object[]> resyncIt = RESYNC.iterator();
        while (resyncIt.hasNext()) {
            Object[] r = resyncIt.next();
            if (--((int[]) r[1])[0] > 0)
                continue;
            resyncIt.remove();
            ServerPlayer viewer = (ServerPlayer) r[0];
            // The viewer may have left or been replaced since scheduling. Such viewers get
            // nothing.
            if (!viewer.isRemoved() && viewer.connection != null)
                resync(viewer);
        }
        // Iterate a copy: isActive can call closeFor, which removes from LAST during the loop.
        for (UUID id : new ArrayList<>(LAST.keySet())) {
            ServerPlayer c = server.getPlayerList().getPlayer(id);
            // Offline casters are skipped, so their rift is neither closed nor expired here.
            if (c == null)
                continue;
            long now = c.level().getGameTime();
            if (!isActive(c, now))
                continue;
            ServerLevel lv = server.getLevel(LEVEL.get(id));
            Vec3 eye = EYE.get(id);
            Vec3 look = LOOK.get(id);
            if (lv != null && eye != null && look != null) {
                // Every other tick, show the other viewers where the peeking caster looks.
                if (now % 2L == 0L && RealmPeekAbility.isPeeking(c) && c.level() == lv) {
                    // Without a block hit within 48 blocks, the gaze target is the point 48 blocks
                    // along the look.
                    HitResult hit = c.pick(48.0, 1.0F, false);
                    Vec3 target = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation()
                            : c.getEyePosition().add(c.getLookAngle().scale(48.0));
                    AbilityFxPayload gaze = new AbilityFxPayload(FX_GAZE, c.getId(), target, Vec3.ZERO);
                    for (ServerPlayer v : Viewers.around(lv, eye, FX_RANGE)) {
                        if (v != c)
                            Services.NETWORK.sendToPlayer(v, gaze);
                    }
                }
                // Villagers are alarmed every 40 ticks from the cast on. Syncs below start only
                // once the rift is fully open.
                if (now % HEARTBEAT_TICKS == 0L)
                    alarmVillagers(lv, eye, now);
                if (now - LAST.get(id) >= OPEN_TICKS && now % HEARTBEAT_TICKS == 0L) {
                    AbilityFxPayload sync = new AbilityFxPayload(FX_SYNC, c.getId(), eye, look);
                    for (ServerPlayer v : Viewers.around(lv, eye, FX_RANGE))
                        Services.NETWORK.sendToPlayer(v, sync);
                }
            }
        }
        Iterator<Pending> pendingIt = PENDING.iterator();
        while (pendingIt.hasNext()) {
            Pending p = pendingIt.next();
            if (--p.ticks()[0] > 0)
                continue;
            pendingIt.remove();
            ServerPlayer caster = server.getPlayerList().getPlayer(p.caster());
            ((DamageSourcesAccessor) p.level().damageSources()).ronova$source(RonovaDamageTypes.DOOM, caster);
            double radius = RonovaConfig.AUTHORITY_RADIUS.get().doubleValue();
            // The box is one block wider than the radius. The exact distance filter below decides
            // membership. This uses the configured radius, not RADIUS.
            AABB box = new AABB(p.center(), p.center()).inflate(radius + 1.0);
            int n = 0;
            for (Entity e : p.level().getEntities(caster, box,
                    other -> other.isAlive() && other.position().distanceTo(p.center()) <= radius)) {
                // Projectiles owned by the caster are spared. The continue keeps a consumed
                // projectile from being tested as a crystal.
                if (e instanceof Projectile pr && pr.getOwner() != caster) {
                    ProjectileAsh.consume(caster, pr);
                    n++;
                    continue;
                }
                if (e instanceof EndCrystal) {
                    ProjectileAsh.hitCrystal(caster, e);
                    n++;
                }
            }
            Ronova.LOGGER.info("death authority at {} ({} victims)", p.center(), n);
        }
    }

    /**
     * Whether the caster's rift is open. The {@link ServerPlayer} variant keeps it open
     * past {@link #LIFE_TICKS} while the caster stays within {@link #HOLD_R} of the anchor,
     * peeks or is in the realm, and closes it otherwise.
     */
    public static boolean isActive(UUID caster, long now) {
        // Pure time check with no side effects. A cast at tick 1000 is active through tick 1131.
        Long last = LAST.get(caster);
        return last != null && now - last < LIFE_TICKS;
    }

    public static boolean isActive(ServerPlayer caster, long now) {
        if (isActive(caster.getUUID(), now))
            return true;
        Vec3 a = ANCHOR.get(caster.getUUID());
        // An anchor alone is not enough. LAST must still hold the cast, otherwise the rift is
        // already closed.
        if (a == null || !LAST.containsKey(caster.getUUID()))
            return false;
        // The rift is held while any one of the three holds: within 5 blocks of the anchor,
        // peeking or in the realm.
        if (caster.position().distanceTo(a) > HOLD_R && !RealmPeekAbility.isPeeking(caster)
                && !RonovaRealm.isIn(caster)) {
            // closeFor clears LAST, so this only runs once.
            closeFor(caster);
            return false;
        }
        return true;
    }

    // ── Damage pass ───────────────────────────────────────────────────────

    /** A scheduled consumption pass around the cast position. */
    private record Pending(UUID caster, ServerLevel level, Vec3 center, int[] ticks) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    public static final double ALARM_R = 300.0;

}
