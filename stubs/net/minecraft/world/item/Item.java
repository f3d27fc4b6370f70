// Stand-in for Minecraft's Item: an item kind with its stack size and default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements net.minecraft.world.level.ItemLike {
    private final Properties properties;

    public Item(Properties p) { properties = p; }
    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return properties.maxStack; }
    public Map<DataComponentType<?>, Object> defaultComponents() { return properties.components; }
    /**
     * Always false in this stub; Minecraft checks the stack's tool component against the block.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState s) { return false; }
    public String getDescriptionId() {
        if (properties.descriptionId != null) return properties.descriptionId;
        var id = properties.id != null ? properties.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unknown" : id.toLanguageKey("item");
    }
    public Component getName(ItemStack s) { return Component.translatable(getDescriptionId()); }
    /** Used in the air; an item without a use of its own passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /** Used on a block; an item without a use of its own there passes. */
    public InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) { return InteractionResult.PASS; }
    @Override public String toString() { var id = BuiltInRegistries.ITEM.getKey(this); return id == null ? "Item" : id.toString(); }

    public static class Properties {
        ResourceKey<Item> id;
        int maxStack = 64;
        String descriptionId;
        boolean blockPrefix;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> k) { id = k; return this; }
        /**
         * Only recorded as a field here; Minecraft stores it as the max-stack-size component,
         * which stack.get then sees.
         */
        public Properties stacksTo(int n) { maxStack = n; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public <T> Properties component(DataComponentType<T> t, T v) { components.put(t, v); return this; }
    }
}
