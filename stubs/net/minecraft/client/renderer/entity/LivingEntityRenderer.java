// Stand-in for Minecraft's LivingEntityRenderer: fills living state, poses and submits the model, then its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    /** Told of each model just posed, with its state (where mods that animate models take over). */
    public static final List<BiConsumer<EntityModel<?>, LivingEntityRenderState>> POSED = new ArrayList<>();
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) { super(context); this.model = model; }

    @Override public M getModel() { return model; }
    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }
    public abstract Identifier getTextureLocation(S state);

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(state.hasRedOverlay));
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The yaws come unblended from the entity's current rotation, and the body yaw is its
        // plain yaw, whereas the game interpolates with partialTicks and uses the separate body
        // yaw.
        state.bodyRot = entity.getYRot();
        state.yRot = entity.getYHeadRot() - entity.getYRot();
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTicks : 0;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isInvisible = entity.isInvisible();
        state.isCrouching = entity.isCrouching();
        state.scale = entity.getScale();
    }

    @Override
    public void submitState(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        submit(state, poseStack, collector, camera);
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        poseStack.rotateDegrees(Axis.YP, 180f - state.bodyRot);
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0f, -1.501f, 0f);
        model.setupAnim(state);
        POSED.forEach(h -> h.accept(model, state));
        // An invisible entity submits neither model nor layers here, whereas the game still draws
        // it translucent to a viewer who can see invisible entities, such as a spectator.
        RenderType type = state.isInvisible ? null : model.renderType(getTextureLocation(state));
        if (type != null)
            collector.submitModel(model, state, poseStack, type, state.lightCoords, getOverlayCoords(state, 0f), -1, null, state.outlineColor);
        if (!state.isInvisible)
            for (RenderLayer<S, M> l : layers) l.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        poseStack.popPose();
    }
}
