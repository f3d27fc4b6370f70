// Stand-in for Minecraft's Gui: the HUD and the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() { return screen; }

    /**
     * Minecraft opens screens through Minecraft.setScreen; Gui has no such method.
     */
    public void setScreen(Screen s) {
        if (screen != null && screen != s) screen.removed();
        screen = s;
        var w = Minecraft().getWindow();
        if (s != null) s.init(Minecraft(), w.getGuiScaledWidth(), w.getGuiScaledHeight());
    }

    private static net.minecraft.client.Minecraft Minecraft() { return net.minecraft.client.Minecraft.getInstance(); }
}
