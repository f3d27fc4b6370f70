/*
 * Decides for a player whether incoming damage lands or is absorbed by an automatic shield, and
 * sends the matching block or break effect. allowDamage returns true to let damage through.
 * Ordinary hits are absorbed, while a hit at or above the configured threshold both lands and
 * breaks the shield for the configured recovery time. BROKEN_UNTIL holds, per player UUID, the
 * server tick at which the shield returns; brokenFor reads it, and forget and clear drop it.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class AutoShield {
    public static final Identifier FX_BLOCK = Ronova.id("auto_shield_block");
    public static final Identifier FX_BREAK = Ronova.id("auto_shield_break");
    public static final float THRESHOLD = 8f;
    public static final int RECOVER_TICKS = 8 * 20;
    public static final double RADIUS = 2.1;
    /**
     * Entries past their tick are not removed here; brokenFor simply reads them as 0.
     */
    private static final Map<UUID, Integer> BROKEN_UNTIL = new HashMap<>();

    private AutoShield() {}

    public static int brokenFor(ServerPlayer player) {
        Integer until = BROKEN_UNTIL.get(player.getUUID());
        int now = player.level().getServer().getTickCount();
        // Remaining ticks until recovery, or 0 when there is no entry or the tick has been
        // reached.
        return until != null && now < until ? until - now : 0;
    }

    /**
     * Returns true when the damage should land. Each early return lets the damage through with no
     * effect and no breakage. Past them, the hit is either absorbed (false) or breaks the shield
     * (true).
     */
    static boolean allowDamage(ServerPlayer player, DamageSource source, float amount) {
        if (player.isCreative() || player.isSpectator() || !RonovaConfig.autoShield()) return true;
        if (amount <= 0f) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source.is(DamageTypes.STARVE) || source.is(DamageTypes.GENERIC_KILL)) return true;
        if (RonovaEscape.isEscaping(player)) return true;
        if (CrimsonShieldAbility.isUp(player)) return true;

        if (brokenFor(player) > 0) return true;

        Vec3 src = attackerPoint(source);
        Vec3 eye = player.getEyePosition();
        Vec3 dir;
        boolean aimed = true;
        // The 1e-4 squared-distance guard avoids normalizing a near-zero vector. A fall with no
        // source point comes from below; otherwise the look direction stands in and the hit is
        // marked unaimed.
        if (src != null && src.distanceToSqr(eye) > 1.0e-4) {
            dir = src.subtract(eye).normalize();
        } else if (source.is(DamageTypeTags.IS_FALL)) {
            dir = new Vec3(0, -1, 0);
        } else {
            dir = player.getLookAngle();
            aimed = false;
        }

        // a hit at or above the threshold breaks the shield and still lands
        boolean breaks = amount >= RonovaConfig.AUTO_SHIELD_THRESHOLD.get();
        if (breaks)
            BROKEN_UNTIL.put(player.getUUID(), player.level().getServer().getTickCount() + recoverTicks());

        // Projectiles owned by someone other than this player are passed to ProjectileAsh even
        // when the shield breaks.
        if (source.getDirectEntity() instanceof Projectile projectile
            && projectile.getOwner() != player)
            ProjectileAsh.consume(player, projectile);

        // An unaimed block sends a zero direction with the effect.
        Vec3 aux = aimed || breaks ? dir : Vec3.ZERO;
        // The effect point sits between player and attacker: an attacker 2 blocks away gives reach
        // 1.1, while one 5 blocks away is capped at RADIUS 2.1.
        double reach = src != null && aimed ? Math.min(RADIUS, src.distanceTo(eye) * 0.55) : RADIUS;
        RonovaNetworking.sendFxAround(player, player, new AbilityFxPayload(breaks ? FX_BREAK : FX_BLOCK,
            player.getId(), eye.add(dir.scale(reach)), aux));
        Ronova.LOGGER.debug("auto shield {}: {} dmg from {}", breaks ? "BREAK" : "block", amount, source.type().msgId());
        return breaks;
    }

    public static void forget(UUID player) {
        BROKEN_UNTIL.remove(player);
    }

    /**
     * Prefers a living direct entity's eye, then the source position, then the causing entity's
     * eye or position; the result may be null.
     */
    static Vec3 attackerPoint(DamageSource source) {
        if (source.getDirectEntity() instanceof LivingEntity livingSource) return livingSource.getEyePosition();
        Vec3 src = source.getSourcePosition();
        if (src == null && source.getEntity() != null)
            src = source.getEntity() instanceof LivingEntity livingEntity ? livingEntity.getEyePosition() : source.getEntity().position();
        return src;
    }

    public static void clear() {
        BROKEN_UNTIL.clear();
    }

    public static int recoverTicks() {
        // The config value in seconds becomes ticks, e.g. 8 gives 160.
        return (int) Math.round(RonovaConfig.AUTO_SHIELD_CD.get() * 20);
    }
}
