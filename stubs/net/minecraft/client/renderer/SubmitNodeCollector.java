// Stand-in for Minecraft's SubmitNodeCollector: where renderers hand in models, custom geometry, text and blocks.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    SubmitNodeCollector order(int order);

    void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType type, int lightCoords,
                         int overlayCoords, int tintColor, UvMapping sprite, int outlineColor);

    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType type, int lightCoords,
                                 int overlayCoords, int outlineColor) {
        submitModel(model, state, poseStack, type, lightCoords, overlayCoords, -1, null, outlineColor);
    }

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean seeThrough,
                    Font.DisplayMode mode, int lightCoords, int color, int backgroundColor, int outlineColor);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor);
}
