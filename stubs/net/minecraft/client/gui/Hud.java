// Stand-in for Minecraft's Hud: hidden flag, the hearts row and the registered HUD layers, extracted once a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class Hud {
    /** HUD layers the loaders' HUD hooks add; drawn in order after the vanilla parts. */
    public static final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> LAYERS = new ArrayList<>();
    private boolean hidden;

    public enum HeartType { CONTAINER, NORMAL }

    public boolean isHidden() { return hidden; }
    public void toggle() { hidden = !hidden; }

    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Player p = Minecraft.getInstance().player;
        if (!hidden && p != null) {
            int hp = (int) Math.ceil(p.getHealth());
            // Old health is passed equal to current health and absorption as zero here, so no
            // lost-health flash or absorption hearts appear.
            extractHearts(g, p, g.guiWidth() / 2 - 91, g.guiHeight() - 39, 10, -1, p.getMaxHealth(), hp, hp, 0, false);
        }
        if (!hidden) for (var l : LAYERS) l.accept(g, delta);
    }

    protected void extractHearts(GuiGraphicsExtractor g, Player player, int xLeft, int yLineBase, int healthRowHeight,
                                 int heartOffsetIndex, float maxHealth, int currentHealth, int oldHealth, int absorption, boolean blink) {
        int containers = (int) Math.ceil(maxHealth / 2.0);
        for (int i = containers - 1; i >= 0; i--) {
            int x = xLeft + i % 10 * 8, y = yLineBase - i / 10 * healthRowHeight;
            extractHeart(g, HeartType.CONTAINER, x, y, false, blink, false);
            if (i * 2 < currentHealth) extractHeart(g, HeartType.NORMAL, x, y, false, blink, i * 2 + 1 == currentHealth);
        }
    }

    private void extractHeart(GuiGraphicsExtractor g, HeartType type, int x, int y, boolean hardcore, boolean blink, boolean half) {
        // Fills a plain square, where Minecraft blits a heart sprite, so half, hardcore and
        // blinking hearts look alike here.
        g.fill(x, y, x + 9, y + 9, type == HeartType.CONTAINER ? 0xFF000000 : 0xFFFF0000);
    }
}
