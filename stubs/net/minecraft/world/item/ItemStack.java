// Stand-in for Minecraft's ItemStack: an item, a count and components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem(); this.count = count;
        if (this.item != null) components.putAll(this.item.defaultComponents());
    }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int c) { if (this != EMPTY) count = c; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { setCount(count - n); }
    /**
     * Without the component this falls back to the item's stacksTo value here; Minecraft reads
     * only the component, defaulting to 1.
     */
    public int getMaxStackSize() { Integer m = get(DataComponents.MAX_STACK_SIZE); return m != null ? m : item == null ? 64 : item.getDefaultMaxStackSize(); }
    /**
     * Always NONE in this stub; Minecraft asks the item, so food, bows and the like animate.
     */
    public ItemUseAnimation getUseAnimation() { return ItemUseAnimation.NONE; }
    public boolean is(Item i) { return getItem() == i; }
    public boolean isCorrectToolForDrops(BlockState s) { return !isEmpty() && item.isCorrectToolForDrops(this, s); }
    /** An empty stack has no components. */
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<T> t) { return isEmpty() ? null : (T) components.get(t); }
    public <T> T set(DataComponentType<T> t, T v) { @SuppressWarnings("unchecked") T old = (T) components.put(t, v); return old; }
    public boolean has(DataComponentType<?> t) { return !isEmpty() && components.containsKey(t); }
    public <T> T remove(DataComponentType<T> t) { @SuppressWarnings("unchecked") T old = (T) components.remove(t); return old; }
    public ItemStack copy() { if (isEmpty()) return EMPTY; ItemStack s = new ItemStack(item, count); s.components.clear(); s.components.putAll(components); return s; }
    public ItemStack copyWithCount(int n) { ItemStack s = copy(); s.setCount(n); return s; }
    public ItemStack split(int n) { int k = Math.min(n, getCount()); ItemStack s = copyWithCount(k); shrink(k); return s; }
    public Component getHoverName() { Component c = get(DataComponents.CUSTOM_NAME); return c != null ? c : getItem().getName(this); }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItem(a, b) && Objects.equals(a.components, b.components); }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
