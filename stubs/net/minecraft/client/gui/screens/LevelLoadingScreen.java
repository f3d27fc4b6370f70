// Stand-in for Minecraft's LevelLoadingScreen (mixin target extractRenderState).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() { super(Component.literal("Loading")); }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Draws only this label, without the loading progress Minecraft shows.
        g.centeredText(font, Component.literal("Loading terrain"), width / 2, height / 2, 0xFFFFFFFF);
    }
}
