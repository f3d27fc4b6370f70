package dev.mian.ronova.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mian.ronova.client.fx.BeamFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Casting arm pose: while {@link BeamFx#armPose} reports a pose for the local player,
 * the first-person right arm is shifted forward and turned slightly, scaled by the
 * pose weight and thrust it hands back.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsMixin {
    /**
     * This array is reused on every call. armPose fills it and returns whether a pose applies.
     */
    private static final float[] RONOVA_WT = new float[2]; // {weight, thrust}

    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void ronova$castArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                int lightCoords, float inverseArmHeight, float attack,
                                HumanoidArm arm, PlayerRenderState playerRenderState,
                                CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Only the right arm of the local player is moved. Without an armPose result the arm is
        // left untouched.
        if (arm != HumanoidArm.RIGHT || mc.player == null
                || !BeamFx.armPose(mc.player.getId(), RONOVA_WT)) return;
        float w = RONOVA_WT[0], th = RONOVA_WT[1];
        // Weight 1 with thrust 0 gives z -0.05; with thrust 1 it gives -0.19.
        poseStack.translate(-0.05F * w, 0.02F * w, (-0.05F - 0.14F * th) * w); // slide left, up and forward
        poseStack.rotateDegrees(Axis.YP, 6.0F * w);
        // The downward tilt appears only with thrust, so a held pose with no thrust is turned
        // about Y only.
        poseStack.rotateDegrees(Axis.XP, 3.0F * th * w);
    }
}
