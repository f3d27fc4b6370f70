// Stand-in for Minecraft's PlayerFaceExtractor: draws a skin's face (a blit).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) { g.blits++; }
}
