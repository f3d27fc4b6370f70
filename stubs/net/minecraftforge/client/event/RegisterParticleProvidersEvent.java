// Stand-in for Forge's RegisterParticleProvidersEvent: the particle providers are being collected.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterParticleProvidersEvent {
    public static final EventBus<RegisterParticleProvidersEvent> BUS = EventBus.create(RegisterParticleProvidersEvent.class);
    private final Map<SimpleParticleType, SpriteParticleRegistration> providers = new LinkedHashMap<>();

    /** A provider built from the particle type's sprite set (from its particle json). */
    public void registerSpriteSet(SimpleParticleType type, SpriteParticleRegistration registration) { providers.put(type, registration); }

    /** Host side: the registered provider factories by particle type. */
    public Map<SimpleParticleType, SpriteParticleRegistration> providers() { return new LinkedHashMap<>(providers); }

    @FunctionalInterface
    public interface SpriteParticleRegistration {
        ParticleProvider<SimpleParticleType> create(SpriteSet sprites);
    }
}
