// Stand-in for Minecraft's BookViewScreen: a written book's title and its pages.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen {
    private final WrittenBookContent book;

    public BookViewScreen(WrittenBookContent book) {
        super(Component.literal(book.title().raw()));
        this.book = book;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        int y = 0;
        // Draws every page at once, where Minecraft shows one page at a time.
        for (Filterable<Component> page : book.pages()) g.text(font, page.raw(), 0, y += 12, 0xFF000000);
    }
}
