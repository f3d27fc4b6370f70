// Stand-in for Minecraft's AbstractWidget: a box on a screen with focus and visibility.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public static void playButtonClickSound(SoundManager sm) { sm.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int w) { width = w; }
    public void setVisible(boolean v) { visible = v; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean f) { focused = f; }
    /**
     * Checks only visibility; Minecraft's widget also requires it to be active.
     */
    public boolean isMouseOver(double mx, double my) { return visible && mx >= x && my >= y && mx < x + width && my < y + height; }
    public boolean keyPressed(KeyEvent e) { return false; }
    public boolean charTyped(CharacterEvent e) { return false; }
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {}
}
