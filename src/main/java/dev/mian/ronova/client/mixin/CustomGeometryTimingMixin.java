/*
 * Intercepts the renderer argument of SubmitNodeCollection.submitCustomGeometry at method entry
 * and replaces it with whatever GeometryTiming.wrap returns, so the rest of that method works with
 * the replacement.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.GeometryTiming;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps every custom-geometry renderer as it enters submitCustomGeometry, so GeometryTiming
 * can time it.
 */
@Mixin(SubmitNodeCollection.class)
abstract class CustomGeometryTimingMixin {

    /**
     * HEAD with argsOnly swaps the parameter before any of the method body reads it; the returned
     * value becomes the new argument.
     */
    @ModifyVariable(method = "submitCustomGeometry", at = @At("HEAD"), argsOnly = true)
    private SubmitNodeCollector.CustomGeometryRenderer ronova$time(SubmitNodeCollector.CustomGeometryRenderer r) {
        return GeometryTiming.wrap(r);
    }
}
