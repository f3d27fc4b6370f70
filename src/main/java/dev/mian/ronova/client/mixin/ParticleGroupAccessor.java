/*
 * Exposes one particle group's private particle queue so client code can walk the particles it
 * currently holds.
 */
package dev.mian.ronova.client.mixin;

import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to one particle group's backing queue.
 */
@Mixin(ParticleGroup.class)
public interface ParticleGroupAccessor {

    @Accessor("particles")
    Queue<? extends Particle> ronova$particles();
}
