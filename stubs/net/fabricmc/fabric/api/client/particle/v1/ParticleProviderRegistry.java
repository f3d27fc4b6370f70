// Stand-in for Fabric API's ParticleProviderRegistry: the mod's particle providers, built by the host once sprites exist.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
    private final Map<SimpleParticleType, PendingParticleProvider<SimpleParticleType>> providers = new LinkedHashMap<>();

    private ParticleProviderRegistry() { }

    public static ParticleProviderRegistry getInstance() { return INSTANCE; }

    public synchronized void register(SimpleParticleType type, PendingParticleProvider<SimpleParticleType> provider) {
        providers.put(type, provider);
    }

    /** Host side: every registered provider factory by particle type. */
    public synchronized Map<SimpleParticleType, PendingParticleProvider<SimpleParticleType>> getAll() { return new LinkedHashMap<>(providers); }

    @FunctionalInterface
    public interface PendingParticleProvider<T> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
