// Stand-in for Minecraft's ScreenEffectRenderer: the totem pop animation over the view (mixin targets).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class ScreenEffectRenderer {
    private final ItemStackRenderState item = new ItemStackRenderState();
    /** Ticks left of the item activation (totem) animation; the start may set it. */
    public int itemActivationTicks;

    public void submit(float partialTicks, SubmitNodeCollector submitNodeCollector, PlayerRenderState cameraEntityState,
                       CameraRenderState cameraRenderState, boolean hideGui) {
        if (itemActivationTicks > 0) {
            renderItemActivationAnimation(cameraEntityState, new PoseStack(), partialTicks, submitNodeCollector);
            // This counts down once per submit call, that is, once per frame, whereas the game
            // counts the animation down once per game tick.
            itemActivationTicks--;
        }
    }

    private void renderItemActivationAnimation(PlayerRenderState entityState, PoseStack poseStack, float partialTicks,
                                               SubmitNodeCollector submitNodeCollector) {
        float t = 1f - itemActivationTicks / 40f;
        poseStack.pushPose();
        poseStack.translate(0f, 0f, -10f + 9f * t);
        float s = 50f + 175f * (float) Math.sin(t * Math.PI);
        poseStack.scale(s, s, s);
        item.submit(poseStack, submitNodeCollector, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }
}
