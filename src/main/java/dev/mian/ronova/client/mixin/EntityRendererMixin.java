/*
 * Hooks the end of render-state extraction for every entity renderer. It hands the entity's
 * numeric id and its freshly filled state to ShieldFx.smoulderExtract, so the smoulder effect is
 * applied while both the live entity and its state are reachable.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.ShieldFx;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-state extraction of every entity: a projectile ashed against a shield smoulders
 * ({@link ShieldFx#smoulderExtract}).
 */
@Mixin(EntityRenderer.class)
abstract class EntityRendererMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;F)V", at = @At("TAIL"))
    private void ronova$smoulder(Entity entity, EntityRenderState state, float partialTicks, CallbackInfo ci) {
        // Placed at TAIL, so ShieldFx sees the state after the renderer has written all of its own
        // fields. Only the id crosses over, not the entity itself.
        ShieldFx.smoulderExtract(entity.getId(), state);
    }
}
