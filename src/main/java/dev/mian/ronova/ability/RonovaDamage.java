package dev.mian.ronova.ability;

import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.platform.Services;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Incoming-damage calculator — shared so Ronova's survivability systems have
 * one view of "will this hit kill me?".
 *
 * {@link #effective} runs the vanilla reductions in order: a worn helmet
 * against helmet-damaging hits, armor and toughness, Resistance, enchantment
 * protection, then absorption (gold hearts).
 */
public final class RonovaDamage {
    private RonovaDamage() {}

    /** The final damage value the hit would deal, or {@code 0} for full blocks. */
    public static float effective(ServerPlayer p, DamageSource source, float amount) {
        // Fire resistance fully blocks fire damage.
        if (source.is(DamageTypeTags.IS_FIRE)
                && p.hasEffect(MobEffects.FIRE_RESISTANCE)) return 0.0f;
        // Negative amounts count as no damage.
        float d = Math.max(0.0f, amount);
        // A worn helmet cuts helmet-damaging hits by a quarter.
        if (source.is(DamageTypeTags.DAMAGES_HELMET)
                && !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) d *= 0.75f;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            d = CombatRules.getDamageAfterAbsorb(p, d, source,
                    p.getArmorValue(),
                    (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        // Resistance, then enchantment protection.
        if (!source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            net.minecraft.world.effect.MobEffectInstance res = p.getEffect(MobEffects.RESISTANCE);
            if (res != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
                // Each Resistance level removes 5 of 25 parts. Amplifier 0 gives ×0.8, amplifier 4
                // gives 0, and the max keeps higher amplifiers from going negative.
                d = Math.max(d * (25 - (res.getAmplifier() + 1) * 5) / 25.0f, 0.0f);
            }
            // The protection lookup is skipped once nothing is left. It also needs a ServerLevel
            // and is skipped otherwise.
            if (d > 0.0f && !source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS)
                    && p.level() instanceof ServerLevel level) {
                float prot = EnchantmentHelper.getDamageProtection(level, p, source);
                if (prot > 0.0f) d = CombatRules.getDamageAfterMagicAbsorb(d, prot);
            }
        }
        // NaN is checked before the absorption step and counts as no damage.
        if (Float.isNaN(d)) return 0.0f;
        // Absorption (gold hearts) soaks post-mitigation damage.
        return Math.max(0.0f, d - p.getAbsorptionAmount());
    }

    /** Would the hit bring the player to (or past) 1 HP? */
    public static boolean lethal(ServerPlayer p, DamageSource source, float amount) {
        // Anything that leaves 1 HP or less counts. For example, at 5 health a hit of 4 effective
        // damage is lethal.
        return effective(p, source, amount) >= p.getHealth() - 1.0f;
    }

    /**
     * Owns the {@code allowDamage} chain for Ronova players, so each
     * modifier's veto counts. While disguised, Crimson Shield and the
     * doppelganger decide; otherwise Crimson Shield, Auto Shield, then Escape.
     */
    public static void register() {
        Services.SERVER.onAllowDamage((entity, source, amount) -> {
            // Non-players and players without Ronova status are always allowed.
            if (!(entity instanceof ServerPlayer p) || !RonovaStatus.is(p)) return true;
            // NaN damage would poison the health math below; reject it.
            if (Float.isNaN(amount)) return false;

            // While the disguise is live, only the Crimson Shield and the
            // disguise itself decide the hit.
            if (DoppelgangerAbility.disguised(p)) {
                // && short-circuits, so once a modifier vetoes, the ones after it are never
                // called.
                return CrimsonShieldAbility.allowDamage(p, source, amount)
                        && DoppelgangerAbility.allowDamage(p, source, amount);
            }

            // Escape comes last, so it only sees hits that both shields let through.
            return CrimsonShieldAbility.allowDamage(p, source, amount)
                    && AutoShield.allowDamage(p, source, amount)
                    && dev.mian.ronova.ability.RonovaEscape.allowDamage(p, source, amount);
        });
    }
}
