/*
 * Hooks two points of the level render. Each entity's submission is wrapped so ShieldFx can change
 * the pose stack for that entity alone. Later, just before the feature dispatcher prepares the
 * collected submits, LevelRenderHooks fires with the level render state and the submit node
 * storage, so extra world geometry joins the same frame.
 */
package dev.mian.ronova.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.client.fx.LevelRenderHooks;
import dev.mian.ronova.client.fx.ShieldFx;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The level render's submit phase: each entity is submitted under its smoulder pose
 * ({@link ShieldFx#smoulderPose}), and once everything is collected, just before the frame is
 * prepared for drawing, the {@link LevelRenderHooks} listeners submit their world effects.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submitState(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"))
    private void ronova$smoulder(EntityRenderer<?, ?> renderer, EntityRenderState state, PoseStack poseStack,
                                 SubmitNodeCollector collector, CameraRenderState camera, Operation<Void> original) {
        // The push/pop pair limits whatever smoulderPose applies to this one entity. Without it
        // the transform would carry into every later submission in the loop.
        poseStack.pushPose();
        ShieldFx.smoulderPose(state, poseStack);
        original.call(renderer, state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /**
     * Runs before the prepare call reads the submit storage, so anything the listeners submit here
     * is prepared and drawn along with the rest of the frame.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;prepare(Lnet/minecraft/client/renderer/SubmitNodeStorage;)Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;"))
    private void ronova$collectSubmits(CallbackInfo ci) {
        LevelRenderer self = (LevelRenderer) (Object) this;
        LevelRenderHooks.fire(self.levelRenderState(), self.submitNodeStorage());
    }
}
