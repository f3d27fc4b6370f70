// Stand-in for Minecraft's SubmitNodeCollection: keeps (and counts) what one order receives, sorted into feature lists.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeCollection implements SubmitNodeCollector {
    private final SubmitNodeStorage storage;
    public final CustomFeatureRenderer.Storage solid = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage opaqueTranslucent = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage oitTranslucent = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage afterTerrain = new CustomFeatureRenderer.Storage();
    /** Where translucent custom geometry goes: the OIT list when improved transparency is on. */
    public CustomFeatureRenderer.Storage translucentCustomGeometry = opaqueTranslucent;
    public final List<Object> models = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    public int movingBlocks, solidModels;

    public SubmitNodeCollection(SubmitNodeStorage storage) { this.storage = storage; }

    @Override public SubmitNodeCollection order(int order) { return storage.order(order); }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer customGeometryRenderer) {
        CustomFeatureRenderer.Submit s = new CustomFeatureRenderer.Submit(poseStack.last().copy(), renderType, customGeometryRenderer);
        (renderType.hasBlending() ? translucentCustomGeometry : solid).submit(s);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, int tintColor, UvMapping sprite, int outlineColor) {
        // Only the model is kept, plus a count of types that force the solid phase; pose, light,
        // overlay and colours are dropped, whereas the game stores each submit to draw it later.
        if (renderType != null && renderType.forceSolidModelPhase()) solidModels++;
        models.add(model);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean seeThrough,
                           Font.DisplayMode mode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        texts.add(text.text());
    }

    @Override public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor) { movingBlocks++; }
}
