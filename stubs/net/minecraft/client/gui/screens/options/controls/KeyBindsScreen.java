// Stand-in for Minecraft's KeyBindsScreen: lists the key mappings.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    public final Screen lastScreen;
    public KeyBindsScreen(Screen lastScreen, Options options) { super(Component.literal("Key Binds")); this.lastScreen = lastScreen; }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Lists names only, without Minecraft's categories or binding buttons.
        int y = 20;
        for (KeyMapping k : KeyMapping.ALL.values()) g.text(font, k.getName(), 10, y += 10, 0xFFFFFFFF);
    }
    @Override public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
