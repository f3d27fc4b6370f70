// Stand-in for Minecraft's first-person hands renderer (mixin target renderPlayerArm).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class FirstPersonHandsAndItemsRenderer {
    public int arms;

    public void submitHands(PoseStack poseStack, SubmitNodeCollector collector, PlayerRenderState state, int light) {
        renderPlayerArm(poseStack, collector, light, 0f, 0f, HumanoidArm.RIGHT, state);
    }

    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                                 float inverseArmHeight, float attack, HumanoidArm arm, PlayerRenderState playerRenderState) {
        poseStack.pushPose();
        poseStack.translate(arm == HumanoidArm.RIGHT ? 0.64f : -0.64f, -0.6f - inverseArmHeight, -0.72f);
        // Counts the arm instead of drawing it; Minecraft renders the player's arm model here.
        arms++;
        poseStack.popPose();
    }
}
