// Stand-in for Minecraft's DustParticleOptions: coloured dust with a scale.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    public float getScale() { return scale; }
}
