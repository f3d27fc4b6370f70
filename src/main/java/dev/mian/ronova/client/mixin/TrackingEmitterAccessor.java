package dev.mian.ronova.client.mixin;

import net.minecraft.client.particle.TrackingEmitter;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a {@link TrackingEmitter}'s followed entity.
 */
@Mixin(TrackingEmitter.class)
public interface TrackingEmitterAccessor {

    /**
     * The entity the emitter follows; the field name must match exactly.
     */
    @Accessor("entity")
    Entity ronova$entity();
}
