// Stand-in for Minecraft's MobEffects: the vanilla effects the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = of(MobEffectCategory.BENEFICIAL), SLOWNESS = of(MobEffectCategory.HARMFUL),
            JUMP_BOOST = of(MobEffectCategory.BENEFICIAL), RESISTANCE = of(MobEffectCategory.BENEFICIAL), FIRE_RESISTANCE = of(MobEffectCategory.BENEFICIAL),
            SLOW_FALLING = of(MobEffectCategory.BENEFICIAL), DARKNESS = of(MobEffectCategory.HARMFUL), GLOWING = of(MobEffectCategory.NEUTRAL),
            BLINDNESS = of(MobEffectCategory.HARMFUL), INVISIBILITY = of(MobEffectCategory.BENEFICIAL), NIGHT_VISION = of(MobEffectCategory.BENEFICIAL),
            REGENERATION = of(MobEffectCategory.BENEFICIAL), WEAKNESS = of(MobEffectCategory.HARMFUL), POISON = of(MobEffectCategory.HARMFUL), WITHER = of(MobEffectCategory.HARMFUL);

    private MobEffects() {}
    /**
     * Every effect gets colour 0xFFFFFF here, unlike Minecraft, where each effect has its own
     * colour.
     */
    private static Holder<MobEffect> of(MobEffectCategory c) { return Holder.direct(new MobEffect(c, 0xFFFFFF)); }
}
