/*
 * Post-processes both attribute lookup paths of the environment attribute system: each hook hands
 * the already computed return value to one shared method. That method replaces the value for six
 * sky attributes while the night flag is set and leaves every other attribute unchanged.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.SealingFx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link SealingFx#night} is set, the client level's sky attributes read
 * through {@code getDimensionValue}/{@code getValue} are overridden with night
 * values: sun, moon and star angles, star brightness, and a dimmed, blue
 * skylight.
 */
@Mixin(EnvironmentAttributeSystem.class)
abstract class SealingNightMixin {

    private static final Vector3f NIGHT_LIGHT = new Vector3f(0.47843137f, 0.47843137f, 1.0f);

    @Inject(method = "getDimensionValue", at = @At("RETURN"), cancellable = true)
    private <V> void ronova$nightDim(EnvironmentAttribute<V> a, CallbackInfoReturnable<V> ci) {
        ronova$night(a, ci);
    }

    @Inject(method = "getValue(Lnet/minecraft/world/attribute/EnvironmentAttribute;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/attribute/SpatialAttributeInterpolator;)Ljava/lang/Object;", at = @At("RETURN"), cancellable = true)
    private <V> void ronova$nightPos(EnvironmentAttribute<V> a, Vec3 p, SpatialAttributeInterpolator i, CallbackInfoReturnable<V> ci) {
        ronova$night(a, ci);
    }

    private <V> void ronova$night(EnvironmentAttribute<V> a, CallbackInfoReturnable<V> ci) {
        if (!SealingFx.night) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the instance owned by the current client level is overridden; any other attribute
        // system keeps its values, and nothing happens when no level is loaded.
        if (mc.level == null || mc.level.environmentAttributes() != (Object) this) return;
        // v stays null for attributes not listed below, which leaves vanilla's return value in
        // place.
        Object v = null;
        if (a == EnvironmentAttributes.SUN_ANGLE) v = 180.0f;
        else if (a == EnvironmentAttributes.MOON_ANGLE) v = 0.0f;
        else if (a == EnvironmentAttributes.STAR_ANGLE) v = 180.0f;
        else if (a == EnvironmentAttributes.STAR_BRIGHTNESS) v = 0.5f;
        else if (a == EnvironmentAttributes.SKY_LIGHT_FACTOR) v = 0.24f;
        else if (a == EnvironmentAttributes.SKY_LIGHT_COLOR) v = NIGHT_LIGHT;
        // The raw cast is needed because v is typed Object while the callback expects V; the Float
        // or Vector3f set here is what callers receive.
        if (v != null) ((CallbackInfoReturnable) ci).setReturnValue(v);
    }
}
