// Stand-in for Minecraft's MobEffectInstance: an effect with duration (-1 = infinite) and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> e, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = e; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(Holder<MobEffect> e, int duration, int amplifier, boolean ambient, boolean visible) { this(e, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> e, int duration, int amplifier) { this(e, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> e, int duration) { this(e, duration, 0); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getAmplifier() { return amplifier; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> h) { return effect.equals(h); }
    /** Counts down one tick; false once it has run out. */
    public boolean tick() { if (isInfiniteDuration()) return true; return --duration > 0; }
}
