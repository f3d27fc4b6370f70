// Stand-in for Minecraft's ColorParticleOption: a particle tinted with an ARGB colour.
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int rgb) { return new ColorParticleOption(type, 0xFF000000 | rgb); }
    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
