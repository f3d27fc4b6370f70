// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, records the text drawn and counts fills and blits.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Every text drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    public int fills, blits, entities, strata, scissorDepth;

    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { strata++; }
    public void enableScissor(int x0, int y0, int x1, int y1) { scissorDepth++; }
    /**
     * Only counts the depth and clips nothing; popping with no scissor open stays at zero here,
     * where Minecraft's scissor stack throws on underflow.
     */
    public void disableScissor() { scissorDepth = Math.max(0, scissorDepth - 1); }

    public void fill(int x0, int y0, int x1, int y1, int color) { fills++; }
    public void fill(RenderPipeline p, TextureSetup t, int x0, int y0, int x1, int y1) { fills++; }
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { fills++; }
    public void outline(int x, int y, int w, int h, int color) { fills += 4; }
    public void horizontalLine(int x0, int x1, int y, int color) { fills++; }
    public void verticalLine(int x, int y0, int y1, int color) { fills++; }

    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int tw, int th) { blits++; }
    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int tw, int th, int color) { blits++; }
    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int uw, int vh, int tw, int th) { blits++; }
    public void blit(RenderPipeline p, Identifier tex, int x, int y, float u, float v, int w, int h, int uw, int vh, int tw, int th, int color) { blits++; }
    public void blitSprite(RenderPipeline p, Identifier sprite, int x, int y, int w, int h) { blits++; }
    public void blitSprite(RenderPipeline p, Identifier sprite, int x, int y, int w, int h, int color) { blits++; }
    public void blitSprite(RenderPipeline p, TextureAtlasSprite sprite, int x, int y, int w, int h) { blits++; }
    public void blitSprite(RenderPipeline p, TextureAtlasSprite sprite, int x, int y, int w, int h, int color) { blits++; }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf pose, Quaternionf camera,
                       int x0, int y0, int x1, int y1) { entities++; }

    private void record(String s) { if (s != null && !s.isEmpty()) texts.add(s); }
    public void text(Font f, String s, int x, int y, int color, boolean shadow) { record(s); }
    public void text(Font f, String s, int x, int y, int color) { record(s); }
    public void text(Font f, Component c, int x, int y, int color, boolean shadow) { record(c.getString()); }
    public void text(Font f, Component c, int x, int y, int color) { record(c.getString()); }
    public void text(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { record(s.text()); }
    public void text(Font f, FormattedCharSequence s, int x, int y, int color) { record(s.text()); }
    public void centeredText(Font f, String s, int x, int y, int color) { record(s); }
    public void centeredText(Font f, Component c, int x, int y, int color) { record(c.getString()); }
    public void centeredText(Font f, FormattedCharSequence s, int x, int y, int color) { record(s.text()); }
}
