package dev.mian.ronova.client.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TrackingEmitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the particle engine's groups and tracking emitters.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    /**
     * Keyed by particle render type; each group's particles can then be read through
     * ParticleGroupAccessor.
     */
    @Accessor("particles")
    Map<ParticleRenderType, ParticleGroup<?>> ronova$groups();

    /** The engine's tracking emitters. */
    @Accessor("trackingEmitters")
    Queue<TrackingEmitter> ronova$trackingEmitters();
}
