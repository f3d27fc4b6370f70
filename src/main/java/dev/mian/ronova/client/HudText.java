/*
 * Forwards each text and centered-text call to the graphics object unchanged, but only when the
 * shared alpha test passes, so fully or nearly transparent colors draw nothing.
 */
package dev.mian.ronova.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Text that vanishes below an alpha floor: colors with an alpha under 4 are not
 * drawn at all.
 */
public final class HudText {

    private HudText() {}

    private static boolean hidden(int color) {
        // The unsigned shift leaves just the alpha byte, so 0x03FFFFFF gives 3 and is hidden while
        // 0x04000000 gives 4 and is drawn; a signed shift would turn alphas above 127 negative and
        // hide them.
        return color >>> 24 < 4;
    }

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color, boolean shadow) {
        if (!hidden(color)) g.text(font, s, x, y, color, shadow);
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component s, int x, int y, int color, boolean shadow) {
        if (!hidden(color)) g.text(font, s, x, y, color, shadow);
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component s, int x, int y, int color) {
        if (!hidden(color)) g.text(font, s, x, y, color);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, Component s, int x, int y, int color) {
        if (!hidden(color)) g.centeredText(font, s, x, y, color);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        if (!hidden(color)) g.centeredText(font, s, x, y, color);
    }
}
