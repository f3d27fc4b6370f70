// Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon and a list of items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator g) { this.title = title; this.icon = icon; generator = g; }
    /**
     * Row and column are ignored in this stub, unlike Minecraft, which keeps them as the tab's
     * place in the creative menu.
     */
    public static Builder builder(Row row, int column) { return new Builder(); }
    public Component getDisplayName() { return title; }
    /** Runs the generator and returns the items it lists. */
    public List<ItemStack> getDisplayItems() { List<ItemStack> out = new ArrayList<>(); generator.accept(new ItemDisplayParameters(), out::add); return out; }

    public enum Row { TOP, BOTTOM }
    public record ItemDisplayParameters() {}
    public interface Output { void accept(ItemStack stack); }
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters params, Output out); }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator gen = (p, o) -> {};
        public Builder title(Component c) { title = c; return this; }
        public Builder icon(Supplier<ItemStack> s) { icon = s; return this; }
        public Builder displayItems(DisplayItemsGenerator g) { gen = g; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, gen); }
    }
}
