package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.mixin.DamageSourcesAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Turns projectiles to ash: large fireballs burst at once, anything else is frozen in place to
 *  smoulder for {@link #SMOULDER_TICKS} ticks and is then discarded. */
public final class ProjectileAsh {

    /** Grey smoulder effect over a held projectile. */
    public static final Identifier FX_SMOULDER = Ronova.id("proj_ash");

    private static final int SMOULDER_TICKS = 16;

    /**
     * Weak keys, so an entry does not keep a removed projectile reachable. The int[] is a mutable
     * tick counter.
     */
    private static final Map<Projectile, int[]> SMOULDERING = new WeakHashMap<>();

    private ProjectileAsh() {}

    public static boolean busy(Entity e) {
        return e instanceof Projectile p && SMOULDERING.containsKey(p);
    }

    /** Large fireballs burst (the crimson orb's blast effect); everything else smoulders.
     *  Dead or already smouldering projectiles are ignored. */
    public static void consume(@Nullable ServerPlayer caster, Projectile pr) {
        // Skipping projectiles that are already smouldering avoids resetting their counter and
        // resending the effect.
        if (!pr.isAlive() || busy(pr)) return;
        if (pr instanceof LargeFireball) burst(caster, pr);
        else smoulder(caster, pr);
    }

    /** Deals 1 point of beam damage to a live crystal entity. */
    public static void hitCrystal(@Nullable ServerPlayer caster, Entity crystal) {
        if (!crystal.isAlive() || !(crystal.level() instanceof ServerLevel level)) return;
        crystal.hurtServer(level, ((DamageSourcesAccessor) level.damageSources())
                .ronova$source(RonovaDamageTypes.BEAM, caster), 1.0f);
    }

    public static void burst(@Nullable ServerPlayer caster, Projectile pr) {
        Vec3 at = pr.position();
        pr.discard();
        // Without a caster the projectile is still discarded; no effect is sent.
        if (caster != null) RonovaNetworking
                .sendFxAround(caster, caster, new AbilityFxPayload(CrimsonOrbAbility.FX_BLAST, -1, at, Vec3.ZERO));
    }

    public static void smoulder(@Nullable ServerPlayer caster, Projectile pr) {
        SMOULDERING.put(pr, new int[]{0});
        pr.setDeltaMovement(Vec3.ZERO);
        // Gravity off, together with motion zeroed every tick, keeps the projectile hanging in
        // place.
        pr.setNoGravity(true);
        if (caster != null) RonovaNetworking
                .sendFxAround(caster, caster, new AbilityFxPayload(FX_SMOULDER, pr.getId(), pr.position(), Vec3.ZERO));
    }

    public static void clear() { SMOULDERING.clear(); }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<Projectile, int[]>> it = SMOULDERING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Projectile, int[]> e = it.next();
            Projectile pr = e.getKey();
            // The counter advances only for live projectiles. A projectile smouldered with 0 is
            // discarded on the 16th tick call.
            if (!pr.isAlive() || ++e.getValue()[0] >= SMOULDER_TICKS) {
                pr.discard();
                it.remove();
            } else {
                // Reset every tick because other forces may set motion again.
                pr.setDeltaMovement(Vec3.ZERO); // hold it in place
            }
        }
    }
}
