// Stand-in for Minecraft's EntityBoundSoundInstance: a sound that follows an entity until it is removed.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Lacks Minecraft's check that a silent entity plays no sound.
 */
public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;
    public EntityBoundSoundInstance(SoundEvent e, SoundSource s, float volume, float pitch, Entity entity, long seed) {
        super(e, s, RandomSource.create(seed));
        this.volume = volume; this.pitch = pitch; this.entity = entity;
        x = entity.getX(); y = entity.getY(); z = entity.getZ();
    }
    @Override public void tick() {
        if (entity.isRemoved()) { stop(); return; }
        x = entity.getX(); y = entity.getY(); z = entity.getZ();
    }
}
