// Stand-in for Minecraft's ParticleProvider: makes a particle for an options value.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider<T> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random);
}
