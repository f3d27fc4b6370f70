/*
 * Holds two particle types, spark and ember, that exist from class load, and registers both in the
 * vanilla particle registry under mod ids once init runs.
 */
package dev.mian.ronova.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Custom particle types. Both override the particle limiter.
 *
 * <p>Registered through {@link dev.mian.ronova.platform.Services#PLATFORM}.
 */
public final class RonovaParticles {

    public static final SimpleParticleType SPARK = new RonovaParticleType(true);

    public static final SimpleParticleType EMBER = new RonovaParticleType(true);

    private RonovaParticles() {}

    /**
     * Registers SPARK then EMBER, passing the field objects themselves, so code elsewhere uses the
     * fields directly once this has run.
     */
    public static void init() {
        var pt = BuiltInRegistries.PARTICLE_TYPE;
        Services.PLATFORM.register(pt, Ronova.id("spark"), SPARK);
        Services.PLATFORM.register(pt, Ronova.id("ember"), EMBER);
    }
}
