// Stand-in for Minecraft's player Inventory: 36 slots; add() fills stacks then empty slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public int selected;

    public Inventory(Player p) { player = p; }
    public ItemStack getItem(int i) { return items.get(i); }
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    /** Adds as much of the stack as fits; true if all of it went in. */
    public boolean add(ItemStack s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < items.size() && !s.isEmpty(); i++) {
            ItemStack t = items.get(i);
            if (!t.isEmpty() && ItemStack.isSameItemSameComponents(t, s) && t.getCount() < t.getMaxStackSize()) {
                int n = Math.min(s.getCount(), t.getMaxStackSize() - t.getCount()); t.grow(n); s.shrink(n);
            }
        }
        for (int i = 0; i < items.size() && !s.isEmpty(); i++) if (items.get(i).isEmpty()) { items.set(i, s.copy()); s.setCount(0); }
        return s.isEmpty();
    }
    public boolean contains(ItemStack s) { return items.stream().anyMatch(t -> ItemStack.isSameItem(t, s)); }
}
