/*
 * Captures the HUD field of view at the start of each screen-effect submit, then, inside the totem
 * activation animation, adds an optional shake and projects the totem quad into normalized screen
 * space. The static field carries the field of view from the submit hook to the projection.
 */
package dev.mian.ronova.client.mixin;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mian.ronova.client.fx.AfterlifeGuideFx;
import dev.mian.ronova.client.fx.TotemDoomFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks vanilla's totem activation overlay: adds the Totem of Doom shake, and
 * projects the totem quad's origin and edge vectors to screen space so the
 * doom and afterlife-guide effects can follow it.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectRendererMixin {

    @Unique
    private static float ronova$hudFov = 70.0f;

    @Inject(method = "submit", at = @At("HEAD"))
    private void ronova$fov(float partialTicks, SubmitNodeCollector submitNodeCollector,
                            PlayerRenderState cameraEntityState, CameraRenderState cameraRenderState, boolean hideGui, CallbackInfo ci) {
        ronova$hudFov = cameraRenderState.hudFov;
    }

    /**
     * Applied before the first scale call, so the shake offsets act on the pose as it stands at
     * that point; the array holds x, y and a Z rotation in degrees, and null means no shake.
     */
    @Inject(method = "renderItemActivationAnimation", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V", ordinal = 0))
    private void ronova$shakeTotem(PlayerRenderState entityState, PoseStack poseStack, float partialTicks, SubmitNodeCollector submitNodeCollector, CallbackInfo ci) {
        float[] s = TotemDoomFx.shake();
        if (s != null) {
            poseStack.translate(s[0], s[1], 0.0F);
            poseStack.rotateDegrees(Axis.ZP, s[2]);
        }
    }

    /**
     * Runs right before the item is submitted, when the pose already holds the totem's full
     * transform.
     */
    @Inject(method = "renderItemActivationAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit"))
    private void ronova$totemOnScreen(PlayerRenderState entityState, PoseStack poseStack, float partialTicks, SubmitNodeCollector submitNodeCollector, CallbackInfo ci) {
        boolean doom = TotemDoomFx.holding();
        boolean guide = AfterlifeGuideFx.popping();
        if (!doom && !guide) return;

        Matrix4f m = poseStack.last().pose();
        Window win = Minecraft.getInstance().getWindow();
        // Height is clamped to at least 1 so a zero-height window cannot divide by zero.
        float aspect = (float) win.getWidth() / Math.max(1, win.getHeight());
        // The focal factor is the cotangent of half the field of view; at 70 degrees, tan(35°) ≈
        // 0.700, so f ≈ 1.43.
        float f = 1.0f / (float) Math.tan(Math.toRadians(ronova$hudFov) / 2.0);
        float[] o = ronova$project(m, 0, 0, f, aspect);
        // Points a sixteenth of a unit along local x and y; their offsets from the origin become
        // the screen-space edge vectors.
        float[] pu = ronova$project(m, -0.0625F, 0, f, aspect);
        float[] pv = ronova$project(m, 0, -0.0625F, f, aspect);

        if (o == null || pu == null || pv == null) return;
        // When both effects are active, only the doom effect receives the totem position.
        if (doom)
            TotemDoomFx.totemOnScreen(o[0], o[1], pu[0] - o[0], pu[1] - o[1], pv[0] - o[0], pv[1] - o[1]);
        else
            AfterlifeGuideFx.totemOnScreen(o[0], o[1], pu[0] - o[0], pu[1] - o[1], pv[0] - o[0], pv[1] - o[1]);
    }

    /** Perspective-projects a local point to normalized screen coordinates, or null if it is not in front of the camera. */
    @Unique
    private static float[] ronova$project(Matrix4f m, float x, float y, float f, float aspect) {
        Vector3f p = m.transformPosition(new Vector3f(x, y, 0));
        // View space looks down negative z, so points with z above -0.01 are behind or almost at
        // the camera and would divide by zero or flip sign.
        if (p.z > -0.01f) return null;
        float nx = (f / aspect) * p.x / -p.z;
        float ny = f * p.y / -p.z;
        // Maps the -1..1 range to 0..1 with y flipped, so nx = 0, ny = 1 gives (0.5, 0), the top
        // centre.
        return new float[]{ (nx + 1.0f) / 2.0f, (1.0f - ny) / 2.0f };
    }
}
