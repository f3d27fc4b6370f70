// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters and backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, textColor = 0xFFE0E0E0, cursor, highlight;
    private boolean bordered = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int w, int h, Component message) { super(x, y, w, h, message); this.font = font; }

    public String getValue() { return value; }
    public void setValue(String v) { value = v.length() > maxLength ? v.substring(0, maxLength) : v; cursor = highlight = value.length(); }
    public void setMaxLength(int n) { maxLength = n; if (value.length() > n) setValue(value); }
    public void setTextColor(int c) { textColor = c; }
    public void setBordered(boolean b) { bordered = b; }
    public void setHint(Component h) { hint = h; }
    public void moveCursorToEnd(boolean select) { cursor = value.length(); if (!select) highlight = cursor; }
    public void setHighlightPos(int p) { highlight = Math.max(0, Math.min(value.length(), p)); }

    @Override public boolean charTyped(CharacterEvent e) {
        if (!isFocused() || value.length() >= maxLength) return false;
        // Always appends at the end, where Minecraft's box inserts at the cursor and replaces any
        // selection.
        setValue(value + e.codepointAsString());
        return true;
    }

    @Override public boolean keyPressed(KeyEvent e) {
        // Always deletes the last character, ignoring cursor and highlight, unlike Minecraft's
        // box, which edits at the cursor.
        if (isFocused() && e.key() == 42 && !value.isEmpty()) { setValue(value.substring(0, value.length() - 1)); return true; }
        return false;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, x, y, textColor, false);
        else g.text(font, value, x, y, textColor, false);
    }
}
