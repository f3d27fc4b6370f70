// Stand-in for Minecraft's CreativeModeInventoryScreen: every creative tab's title and the names of its display items.
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends Screen {
    private final Map<CreativeModeTab, List<ItemStack>> contents = new LinkedHashMap<>();

    public CreativeModeInventoryScreen() { super(Component.translatableWithFallback("container.creative", "Creative Inventory")); }

    /** Builds each tab's contents through its display-items generator. */
    @Override protected void init() {
        contents.clear();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) contents.put(tab, tab.getDisplayItems());
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        int y = 0;
        // Lists every tab's items together, where Minecraft shows only the selected tab.
        for (var e : contents.entrySet()) {
            g.text(font, e.getKey().getDisplayName(), 0, y += 12, 0xFFFFFFFF);
            for (ItemStack s : e.getValue()) g.text(font, s.getHoverName(), 8, y += 10, 0xFFFFFFFF);
        }
    }
}
