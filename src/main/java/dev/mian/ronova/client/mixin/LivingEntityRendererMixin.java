/*
 * Hooks four stages of living-entity rendering in the order vanilla runs them: state extraction
 * stores per-entity effect data, the first pose push takes the effect transforms, the main model
 * submission has its tint rewritten, and overlay submissions follow it. The render state is the
 * only channel between stages, so every later hook reads what the extraction hook put there. The
 * overlays reuse the same pose stack, model and texture as the main pass.
 */
package dev.mian.ronova.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.client.fx.AshDeath;
import dev.mian.ronova.client.fx.DoomFreeze;
import dev.mian.ronova.client.fx.EscapeFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.fx.RiftJumpFx;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The single living-entity funnel feeding the visual effects:
 *
 * - State capture: ash death, doom freeze, rift jump, escape and realm peeker
 *   read their per-entity data into the render state.
 * - Pose: the effects transform (or hide) the model right after the first push.
 * - Tint: the main model pass is tinted by ash death and rift jump.
 * - Overlays: the charred shell, the cracks, the escape light and the rift
 *   glow are drawn as extra submitModel calls after the main pass.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> {

    /**
     * The renderer's own model, reused by every overlay so each one draws the same geometry as the
     * main pass.
     */
    @Shadow protected M model;

    @Shadow public abstract Identifier getTextureLocation(S state);

    /**
     * Runs at the tail, after vanilla has filled the state, so the effects can both read and
     * overwrite its values.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void ronova$ashExtract(T entity, S state, float partialTicks, CallbackInfo ci) {
        AshDeath.extract(entity, state);
        DoomFreeze.extract(entity, state);
        // These three effects look up their data by entity id alone, while the two above receive
        // the entity itself.
        RiftJumpFx.extract(entity.getId(), state);
        EscapeFx.extract(entity.getId(), state);
        RealmFx.extractPeeker(entity.getId(), state);
    }

    /**
     * Injected just after the first pushPose, so the effect transforms land on the pushed matrix;
     * they compose in call order: collapse first, then warp, then the two hides.
     */
    @Inject(method = "submit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", ordinal = 0, shift = At.Shift.AFTER))
    private void ronova$ashCollapse(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        AshDeath.collapse(state, poseStack);
        RiftJumpFx.warp(state, poseStack);
        EscapeFx.hide(state, poseStack);
        RealmFx.hidePeeker(state, poseStack);
    }

    /**
     * Index 6 is the tint argument of the first submitModel call, which is the main model pass.
     */
    @ModifyArg(
            method = "submit",
            at = @At(value = "INVOKE", target = "submitModel", ordinal = 0),
            index = 6
    )
    private int ronova$ashTint(Model<?> m, Object state,
                               PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
                               int tintColor, UvMapping sprite, int outlineColor) {
        // Ash tint is applied first and its result is fed to the rift warp tint; any other state
        // type keeps the vanilla tint.
        return state instanceof LivingEntityRenderState ls
                ? RiftJumpFx.warpTint(ls, AshDeath.tint(ls, tintColor)) : tintColor;
    }

    @Inject(method = "submit", at = @At(value = "INVOKE", target = "submitModel", ordinal = 0, shift = At.Shift.AFTER))
    private void ronova$ashCracks(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        // Each overlay is only drawn when its alpha is above 2.
        int ch = AshDeath.charColor(state);
        // The unsigned shift reads the alpha byte as 0 to 255, so 0xFF000000 gives 255, not the
        // negative value a signed shift would give; an alpha of 2 is skipped and 3 is drawn.
        if ((ch >>> 24) > 2) {
            // The char shell is lit with the entity's own light coordinates, unlike the three
            // overlays below, which pass a fixed light value.
            collector.order(1).submitModel(model, state, poseStack,
                    AshDeath.charType(getTextureLocation(state)), state.lightCoords,
                    OverlayTexture.NO_OVERLAY, ch, null, 0);
        }
        int c = AshDeath.crackColor(state);
        if ((c >>> 24) > 2) {
            collector.order(2).submitModel(model, state, poseStack,
                    AshDeath.crackType(state, getTextureLocation(state)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, c, null, 0);
        }
        int el = EscapeFx.lightColor(state);
        if ((el >>> 24) > 2) {
            collector.order(4).submitModel(model, state, poseStack,
                    EscapeFx.lightType(), 0xF000F0, OverlayTexture.NO_OVERLAY, el, null, 0);
        }
        int lg = RiftJumpFx.glowColor(state);
        if ((lg >>> 24) > 2) {
            collector.order(3).submitModel(model, state, poseStack,
                    RiftJumpFx.glowType(), 0xF000F0, OverlayTexture.NO_OVERLAY, lg, null, 0);
        }
    }

}
