// Stand-in for Minecraft's SubmitNodeStorage: one SubmitNodeCollection per order, in order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Collection;
import java.util.TreeMap;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final TreeMap<Integer, SubmitNodeCollection> byOrder = new TreeMap<>();

    @Override public SubmitNodeCollection order(int order) { return byOrder.computeIfAbsent(order, o -> new SubmitNodeCollection(this)); }
    public Collection<SubmitNodeCollection> collections() { return byOrder.values(); }
    public void clear() { byOrder.clear(); }

    @Override public void submitCustomGeometry(PoseStack ps, RenderType type, CustomGeometryRenderer r) { order(0).submitCustomGeometry(ps, type, r); }
    @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack ps, RenderType type, int light, int overlay,
                                          int tint, UvMapping sprite, int outline) {
        order(0).submitModel(model, state, ps, type, light, overlay, tint, sprite, outline);
    }
    @Override public void submitText(PoseStack ps, float x, float y, FormattedCharSequence text, boolean seeThrough,
                                     Font.DisplayMode mode, int light, int color, int bg, int outline) {
        order(0).submitText(ps, x, y, text, seeThrough, mode, light, color, bg, outline);
    }
    @Override public void submitMovingBlock(PoseStack ps, MovingBlockRenderState state, int outline) { order(0).submitMovingBlock(ps, state, outline); }
}
