package dev.mian.ronova.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.mian.ronova.client.fx.FxTypes;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Without a shader pack, runs {@link FeatureRenderDispatcher.PreparedFrame#executeTranslucentAfterTerrain}
 * AFTER {@code executeOutline} instead of inside {@code executeClassicTransparency},
 * in a pass of its own on the main render target's colour and depth.
 *
 * With shaders on ({@link FxTypes#shadersOn()}) the call runs in its normal place.
 */
@Mixin(LevelRenderer.class)
abstract class LateEffectsMixin {
    /**
     * This holds a frame only between the wrapped call in executeClassicTransparency and the
     * following executeOutline.
     */
    @Unique
    private FeatureRenderDispatcher.PreparedFrame ronova$deferred;

    /**
     * Holds the frame back for {@link #ronova$runDeferred}, or runs it as usual under shaders.
     */
    @WrapOperation(
            method = "executeClassicTransparency",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;executeTranslucentAfterTerrain(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"
            )
    )
    private void ronova$defer(FeatureRenderDispatcher.PreparedFrame instance, RenderPass renderPass, Operation<Void> original) {
        // Clearing here means runDeferred cannot run a frame that already ran in place under
        // shaders.
        if (FxTypes.shadersOn()) {
            ronova$deferred = null;
            original.call(instance, renderPass);
            return;
        }
        // original is not called here. The translucent pass runs only once, later, in runDeferred.
        ronova$deferred = instance;
    }

    /**
     * After {@code executeOutline}: runs the held-back frame, if any.
     */
    @Inject(method = "executeOutline", at = @At("RETURN"), require = 0)
    private void ronova$runDeferred(FeatureRenderDispatcher.PreparedFrame featureFrame, CallbackInfo ci) {
        FeatureRenderDispatcher.PreparedFrame frame = ronova$deferred;
        // The frame is cleared before running, so it can never run twice, even if drawing throws.
        ronova$deferred = null;
        // The frame is also null when the wrapped call was not reached this frame.
        if (frame == null) return; // shader pack: already ran in its normal position

        // open a pass of our own on the main colour and depth targets
        RenderTarget mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // There is no clear colour and no clear depth, so whatever is already drawn stays, and
        // these effects are depth-tested against it.
        RenderPass latePass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Ronova late effects",
                mainTarget.getColorTextureView(), Optional.empty(),
                mainTarget.getDepthTextureView(), OptionalDouble.empty()
        );
        try {
            // The new pass starts with no uniforms bound, so the defaults go in before the frame
            // draws.
            RenderSystem.bindDefaultUniforms(latePass);
            frame.executeTranslucentAfterTerrain(latePass);
        } finally {
            // The pass is closed in finally, so it ends even when drawing throws.
            latePass.close();
        }
    }
}
