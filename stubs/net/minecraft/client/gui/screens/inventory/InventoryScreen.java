// Stand-in for Minecraft's InventoryScreen: the survival inventory, each stack with its name and count.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatableWithFallback("container.crafting", "Crafting"));
        this.player = player;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        g.text(font, Component.translatableWithFallback("container.inventory", "Inventory"), 8, 72, 0xFF404040);
        int y = 72;
        // Lists item names as text, without Minecraft's slot grid, crafting grid or player model.
        for (ItemStack s : player.getInventory().getNonEquipmentItems())
            if (!s.isEmpty()) g.text(font, s.getHoverName().getString() + " x" + s.getCount(), 8, y += 10, 0xFFFFFFFF);
    }
}
