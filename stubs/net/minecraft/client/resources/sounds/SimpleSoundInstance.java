// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound at a place (or the listener).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent e, SoundSource s, float volume, float pitch, RandomSource r, double x, double y, double z) {
        this(e.location(), s, volume, pitch, r, false, 0, Attenuation.LINEAR, x, y, z, false);
    }

    public SimpleSoundInstance(Identifier id, SoundSource s, float volume, float pitch, RandomSource r, boolean looping, int delay,
                               Attenuation att, double x, double y, double z, boolean relative) {
        super(id, s, r);
        this.volume = volume; this.pitch = pitch; this.looping = looping; this.delay = delay; this.attenuation = att;
        this.x = x; this.y = y; this.z = z; this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent e, float pitch) { return forUI(e, pitch, 0.25f); }
    public static SimpleSoundInstance forUI(SoundEvent e, float pitch, float volume) {
        return new SimpleSoundInstance(e.location(), SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                Attenuation.NONE, 0, 0, 0, true);
    }
}
