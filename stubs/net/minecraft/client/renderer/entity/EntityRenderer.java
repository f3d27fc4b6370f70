// Stand-in for Minecraft's EntityRenderer: makes and fills a render state; submits nothing by default.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;

    protected EntityRenderer(EntityRendererProvider.Context context) { this.context = context; }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S s = createRenderState();
        extractRenderState(entity, s, partialTicks);
        return s;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.entityType = entity.getType();
        state.x = entity.getX(); state.y = entity.getY(); state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth(); state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.displayFireAnimation = entity.isOnFire();
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : 0;
    }

    /** Submits the entity's geometry (nothing by default); named apart from the subclasses' submit so no bridge methods arise. */
    public void submitState(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}
}
