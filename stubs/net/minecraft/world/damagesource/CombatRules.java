// Stand-in for Minecraft's CombatRules: armour and protection reduction of damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}
    /** Armour takes away up to 80% (20 of 25 parts); toughness keeps more of it against big hits. */
    public static float getDamageAfterAbsorb(LivingEntity e, float damage, DamageSource src, float armor, float toughness) {
        float eff = Math.max(armor * 0.2f, Math.min(20f, armor - damage / (2f + toughness / 4f)));
        return damage * (1f - Math.min(eff, 20f) / 25f);
    }
    /** Protection points (capped at 20) take away 4% each. */
    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        return damage * (1f - Math.max(0f, Math.min(protection, 20f)) / 25f);
    }
}
