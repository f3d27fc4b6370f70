/*
 * Fills the whole window with one solid color and dismisses itself on the first render-state pass
 * after the show time has passed, while the game keeps running underneath.
 */
package dev.mian.ronova.client.stage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-screen single-color flash used as a sync mark; closes itself after SHOW_NS.
 */
public final class MarkScreen extends Screen {

    public static final int COLOR = 0xFFFF00FF; // magenta

    private static final long SHOW_NS = 100_000_000L; // ~100 ms, then closes itself

    /**
     * The show window counts from construction, not from when the screen is first drawn.
     */
    private final long t0 = System.nanoTime();

    public MarkScreen() {
        super(Component.literal("sync mark"));
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, COLOR);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);

        // The check only runs when a frame is extracted, so the screen closes on the first frame
        // after 100 ms, not at exactly 100 ms.
        if (System.nanoTime() - t0 > SHOW_NS) {
            onClose();
        }
    }

    /**
     * False keeps the game from pausing while the flash is up.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
