// Stand-in for Minecraft's Screen: title, size, widgets and input handlers; extractText() gives the text it draws.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc; this.font = mc.font; this.width = width; this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}
    public void tick() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public void onClose() { minecraft.gui.setScreen(null); }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {}

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        extractBackground(g, mouseX, mouseY, partial);
        for (AbstractWidget w : widgets) if (w.visible) w.extractRenderState(g, mouseX, mouseY, partial);
    }

    /** The title and every text the screen draws in one frame. */
    public List<String> extractText() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(width, height);
        extractRenderState(g, -1, -1, 1f);
        List<String> out = new ArrayList<>();
        out.add(title.getString());
        out.addAll(g.texts);
        return out;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) { widgets.add(w); return w; }
    public AbstractWidget getFocused() { return focused; }
    /**
     * Only stores the widget; Minecraft's screen also unfocuses the previous widget and focuses
     * the new one, so an earlier clicked widget stays marked focused here.
     */
    public void setFocused(AbstractWidget w) { focused = w; }

    public boolean keyPressed(KeyEvent e) {
        // Escape always closes here, where Minecraft first asks shouldCloseOnEsc, which screens
        // may override.
        if (e.isEscape()) { onClose(); return true; }
        return focused != null && focused.keyPressed(e);
    }
    public boolean keyReleased(KeyEvent e) { return false; }
    public boolean charTyped(CharacterEvent e) { return focused != null && focused.charTyped(e); }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (AbstractWidget w : widgets)
            if (w.visible && w.isMouseOver(e.x(), e.y())) { setFocused(w); w.setFocused(true); return true; }
        return false;
    }
    public boolean mouseReleased(MouseButtonEvent e) { return false; }
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }
    public boolean mouseScrolled(double x, double y, double sx, double sy) { return false; }
}
