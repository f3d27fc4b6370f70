// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: fired by the host for each living-entity renderer it builds.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT =
            new Event<>(ls -> (t, r, h, c) -> ls.forEach(l -> l.registerRenderLayers(t, r, h, c)));

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    /** Adds a layer to the renderer being built; the host supplies it. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> renderLayer);
    }
}
