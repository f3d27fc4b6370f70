package dev.mian.ronova.fx;

import net.minecraft.core.particles.SimpleParticleType;

/** Named particle type class for the mod's simple particles. */
public final class RonovaParticleType extends SimpleParticleType {

    /** {@code overrideLimiter} forces the particle through the engine's per-setting cap. */
    public RonovaParticleType(boolean overrideLimiter) {
        // Passes the limiter flag straight through; this subclass adds no behaviour of its own.
        super(overrideLimiter);
    }
}
