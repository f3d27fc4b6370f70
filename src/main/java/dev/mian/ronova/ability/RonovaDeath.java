package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.config.Setting;
import dev.mian.ronova.net.RonovaNetworking;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Ronova's kills: overwhelming or configured damage that ends in an ash
 * effect, with totem pops optionally handed to {@link TotemDoom}.
 */
public final class RonovaDeath {
    public static final Identifier FX_ASH = Ronova.id("ash_death");
    public static final int ASH_TICKS = 60;

    /**
     * Entities currently being killed by a Ronova slay; weak keys, so dead
     * entities do not leak. Read through {@link #isAshen}.
     */
    private static final java.util.Map<Entity, Boolean> ASHEN =
            new java.util.WeakHashMap<>();

    private RonovaDeath() {}

    /**
     * Slays with {@link AfterlifeDebt#hitFrom} set to where the blow came
     * from for the duration of the kill.
     */
    public static void slay(LivingEntity victim, ServerLevel level,
                            DamageSource source, Vec3 hitFrom) {
        // Valid only for the duration of the call. The finally resets it to null even if the slay
        // throws.
        AfterlifeDebt.hitFrom = hitFrom;
        try {
            slay(victim, level, source);
        } finally {
            AfterlifeDebt.hitFrom = null;
        }
    }

    /** As above, with configured damage. */
    public static void slay(LivingEntity victim, ServerLevel level,
                            DamageSource source, Vec3 hitFrom, Setting.Int damage) {
        AfterlifeDebt.hitFrom = hitFrom;
        try {
            slay(victim, level, source, damage);
        } finally {
            AfterlifeDebt.hitFrom = null;
        }
    }

    /**
     * Hits for the configured damage; a negative setting means a full slay.
     * Does nothing to targets the config says cannot be hit.
     */
    public static void slay(LivingEntity victim, ServerLevel level,
                            DamageSource source, Setting.Int damage) {
        // Checked before the negative-value branch, so a full slay reached through this overload
        // is filtered too.
        if (!RonovaConfig.canHit(victim)) return;
        int hp = damage.get();
        if (hp < 0) {
            slay(victim, level, source);
            return;
        }
        // Armor stands and victims already under totem doom are left untouched.
        if (victim instanceof ArmorStand || TotemDoom.isDoomed(victim)) return;
        // Count totems so a pop during the hit can be detected.
        int totems = TotemDoom.totems(victim);
        // The mark is set before the hit, so anything reacting to the death during hurtServer sees
        // isAshen true.
        ASHEN.put(victim, Boolean.TRUE);
        victim.hurtServer(level, source, hp);
        // The victim survived, so the mark is removed and no ash FX is sent.
        if (victim.isAlive()) {
            ASHEN.remove(victim);
            // A lower totem count on a living victim means a totem popped during the hit.
            if (TotemDoom.totems(victim) < totems
                && RonovaConfig.TOTEM_BYPASS.get()) TotemDoom.start(victim, level, source);
            return;
        }
        ashFx(victim);
    }

    public static void slay(LivingEntity victim, ServerLevel level,
                            DamageSource source) {
        if (victim instanceof ArmorStand) return;
        // Already being handled by the totem doom.
        if (TotemDoom.isDoomed(victim)) return;
        // A totem pop means the victim survived the hit; optionally hand it
        // to the totem doom instead of forcing the kill.
        int totems = TotemDoom.totems(victim);
        ASHEN.put(victim, Boolean.TRUE);
        // Float.MAX_VALUE is used so armor and effect reductions cannot leave a survivable amount.
        victim.hurtServer(level, source, Float.MAX_VALUE);
        if (victim.isAlive() && TotemDoom.totems(victim) < totems) {
            ASHEN.remove(victim);
            if (RonovaConfig.TOTEM_BYPASS.get()) TotemDoom.start(victim, level, source);
            return;
        }
        // Reached when the hit did not kill and no totem popped.
        if (victim.isAlive()) victim.kill(level); // last resort
        if (victim.isAlive()) {
            ASHEN.remove(victim); // the mark must not outlive an aborted kill
            return;
        }
        ashFx(victim);
    }

    /**
     * Kills outright without going through damage: records the blow, zeroes
     * health and runs the death.
     */
    static void finish(LivingEntity victim, ServerLevel level,
                       DamageSource source) {
        ASHEN.put(victim, Boolean.TRUE);
        // Records at least 1 so the tracker holds a nonzero blow even when health is already 0.
        victim.getCombatTracker().recordDamage(source, Math.max(1.0f, victim.getHealth()));
        // Health is zeroed before die() runs. The mark is left for the weak map to drop.
        victim.setHealth(0.0f);
        victim.die(source);
        ashFx(victim);
    }

    private static void ashFx(LivingEntity victim) {
        // The second vector carries the victim's size.
        RonovaNetworking.sendFxTracking(victim, new dev.mian.ronova.net.AbilityFxPayload(
                FX_ASH, victim.getId(), victim.position(),
                new Vec3(victim.getBbWidth(), victim.getBbHeight(), 0)));
    }

    /**
     * Is this entity currently marked as a Ronova slay victim? The mark
     * clears when the victim survives the slay.
     */
    public static boolean isAshen(Entity entity) { return ASHEN.containsKey(entity); }
}
