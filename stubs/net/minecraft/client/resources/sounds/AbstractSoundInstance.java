// Stand-in for Minecraft's AbstractSoundInstance: the plain fields of a sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1f, pitch = 1f;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(Identifier id, SoundSource source, RandomSource random) { identifier = id; this.source = source; this.random = random; }
    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { this(event.location(), source, random); }

    @Override public Identifier getIdentifier() { return identifier; }
    /**
     * Builds a new Sound from the id on each call; Minecraft returns the Sound chosen when the
     * instance is resolved.
     */
    @Override public Sound getSound() { return new Sound(identifier); }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public int getDelay() { return delay; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public Attenuation getAttenuation() { return attenuation; }
    @Override public String toString() { return "SoundInstance[" + identifier + "]"; }
}
