package dev.mian.ronova.client.skills;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Zeichnet Skill-Icons; Icons mit eigenem Rahmen werden um {@link #FRAME}
 * vergrößert, alle anderen füllen ihr Quad randlos.
 */
public final class IconArt {
    /** Vergrößerung für gerahmte Icons. */
    public static final float FRAME = 1.25f;

    private IconArt() {
    }

    /** Hat die Textur einen eigenen Rahmen? */
    public static boolean framed(Identifier tex) {
        String p = tex.getPath();
        // Only icons under the skills folder count as framed. mouse_, world, escape and wheel
        // icons are drawn borderless.
        return p.startsWith("textures/gui/skills/") && !p.contains("mouse_")
                && !p.endsWith("world.png") && !p.endsWith("escape.png") && !p.endsWith("wheel.png");
    }

    /** Zeichnet das Icon zentriert; gerahmte Icons um {@link #FRAME} größer. */
    public static void draw(GuiGraphicsExtractor g, Identifier tex, float cx, float cy, float size, int color) {
        // Example: size 32 gives a 40 px framed icon. The icon stays centred because translate
        // uses the enlarged s.
        float s = framed(tex) ? size * FRAME : size;
        g.pose().pushMatrix();
        g.pose().translate(cx - s / 2, cy - s / 2);
        // The texture is drawn as a full 256x256 sheet scaled to s.
        g.pose().scale(s / 256, s / 256);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0, 0, 256, 256, 256, 256, color);
        g.pose().popMatrix();
    }
}
