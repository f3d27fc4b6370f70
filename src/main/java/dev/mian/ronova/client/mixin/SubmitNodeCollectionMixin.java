package dev.mian.ronova.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.fx.WaterSplit;
import dev.mian.ronova.client.look.LateGlow;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-files submitted passes into other buckets:
 *
 * - Render types flagged solid by {@link LateGlow} go to {@code solid}, timed.
 * - In OIT mode, blended types without an OIT pipeline set (and not outlines)
 *   are moved to {@code solid} instead of the OIT bucket.
 * - Outside OIT mode, late glow types go to {@code afterTerrain}; when
 *   {@link WaterSplit} is enabled, an early copy is also filed into
 *   {@code translucentCustomGeometry}.
 */
@Mixin(SubmitNodeCollection.class)
public abstract class SubmitNodeCollectionMixin {

    /** OIT mode: the translucent custom geometry bucket is the OIT bucket. */
    @Unique
    private static boolean ronova$oitMode(SubmitNodeCollection self) {
        // Compares references: in OIT mode both fields hold the same bucket object.
        return self.translucentCustomGeometry == self.oitTranslucent;
    }

    /** In OIT mode, a non-outline type whose setup has no OIT pipeline set. */
    @Unique
    private static boolean ronova$noOit(SubmitNodeCollection self, RenderType type) {
        // Outline types are excluded, so they keep vanilla's bucket.
        return ronova$oitMode(self) && !type.isOutline()
                && ((RenderSetupAccessor) ((RenderTypeAccessor) type).ronova$state()).ronova$oit() == null;
    }

    /**
     * With require = 0, a missing target call means the wrap is skipped instead of failing to
     * apply.
     */
    @WrapOperation(
            method = "submitModel",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/rendertype/RenderType;forceSolidModelPhase()Z")
    )
    private boolean ronova$modelNoOit(RenderType type, Operation<Boolean> op) {
        // Blended models without OIT support are forced into the solid model phase.
        return op.call(type) || (type.hasBlending()
                && ronova$noOit((SubmitNodeCollection) (Object) this, type));
    }

    @Inject(method = "submitCustomGeometry", at = @At("HEAD"), cancellable = true)
    private void ronova$lateGlow(PoseStack poseStack, RenderType renderType,
                                 SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer,
                                 CallbackInfo ci) {
        SubmitNodeCollection self0 = (SubmitNodeCollection) (Object) this;

        // Checked first, so solid late glow types skip the OIT and late glow routing below.
        if (LateGlow.isSolid(renderType)) {
            // The pose is copied because the caller's pose stack keeps changing after submission.
            self0.solid.submit(new CustomFeatureRenderer.Submit(
                    poseStack.last().copy(), renderType,
                    DevHooks.get().timed(customGeometryRenderer)));
            // Cancelled so vanilla does not also file the same geometry.
            ci.cancel();
            return;
        }

        // No OIT support: file into solid, timed when it is a late glow type.
        if (ronova$noOit(self0, renderType)) {
            self0.solid.submit(new CustomFeatureRenderer.Submit(
                    poseStack.last().copy(), renderType,
                    LateGlow.isLate(renderType)
                            ? DevHooks.get().timed(customGeometryRenderer) : customGeometryRenderer));
            ci.cancel();
            return;
        }

        // In OIT mode the remaining types keep vanilla's placement.
        if (ronova$oitMode(self0)) return;

        // Types that are not late fall through to vanilla's own placement.
        if (!LateGlow.isLate(renderType)) return;

        SubmitNodeCollection self = (SubmitNodeCollection) (Object) this;
        PoseStack.Pose pose = poseStack.last().copy();
        // Wrapped once and shared, so both split copies go through the same timed renderer.
        SubmitNodeCollector.CustomGeometryRenderer timed = DevHooks.get().timed(customGeometryRenderer);

        if (WaterSplit.enabled()) {
            // One renderer split into an early translucent copy and a late afterTerrain copy.
            WaterSplit.Pair pair = new WaterSplit.Pair(timed);
            // The early copy uses the render type from WaterSplit.early, while the late copy keeps
            // the original type.
            self.translucentCustomGeometry.submit(new CustomFeatureRenderer.Submit(
                    pose, WaterSplit.early(renderType), pair.early()));
            self.afterTerrain.submit(new CustomFeatureRenderer.Submit(
                    pose, renderType, pair.late()));
        } else {
            self.afterTerrain.submit(new CustomFeatureRenderer.Submit(pose, renderType, timed));
        }

        // Reached only for late glow types outside OIT mode, and vanilla's filing is skipped for
        // them.
        ci.cancel();
    }
}
