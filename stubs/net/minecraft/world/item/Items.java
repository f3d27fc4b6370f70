// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = reg("air", new Item(new Item.Properties()));
    public static final Item ALLIUM = reg("allium", new BlockItem(Blocks.ALLIUM, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item AZALEA_LEAVES = reg("azalea_leaves", new BlockItem(Blocks.AZALEA_LEAVES, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item CORNFLOWER = reg("cornflower", new BlockItem(Blocks.CORNFLOWER, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item DEAD_BUSH = reg("dead_bush", new BlockItem(Blocks.DEAD_BUSH, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item FLOWERING_AZALEA_LEAVES = reg("flowering_azalea_leaves", new BlockItem(Blocks.FLOWERING_AZALEA_LEAVES, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item LEAF_LITTER = reg("leaf_litter", new BlockItem(Blocks.LEAF_LITTER, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item LILY_OF_THE_VALLEY = reg("lily_of_the_valley", new BlockItem(Blocks.LILY_OF_THE_VALLEY, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item LILY_PAD = reg("lily_pad", new BlockItem(Blocks.LILY_PAD, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item MOSS_CARPET = reg("moss_carpet", new BlockItem(Blocks.MOSS_CARPET, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item PINK_PETALS = reg("pink_petals", new BlockItem(Blocks.PINK_PETALS, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item SPORE_BLOSSOM = reg("spore_blossom", new BlockItem(Blocks.SPORE_BLOSSOM, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item VINE = reg("vine", new BlockItem(Blocks.VINE, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item STONE = reg("stone", new BlockItem(Blocks.STONE, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item DIRT = reg("dirt", new BlockItem(Blocks.DIRT, new Item.Properties().useBlockDescriptionPrefix()));
    public static final Item GRASS_BLOCK = reg("grass_block", new BlockItem(Blocks.GRASS_BLOCK, new Item.Properties().useBlockDescriptionPrefix()));
    /**
     * Azalea and flowering azalea are plain items here and place nothing, unlike Minecraft, where
     * they are block items.
     */
    public static final Item AZALEA = reg("azalea", new Item(new Item.Properties()));
    public static final Item FLOWERING_AZALEA = reg("flowering_azalea", new Item(new Item.Properties()));
    public static final Item BONE = reg("bone", new Item(new Item.Properties()));
    public static final Item BOOK = reg("book", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = reg("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = reg("gold_nugget", new Item(new Item.Properties()));
    /**
     * A plain item here, so it places no skull block, unlike Minecraft's skull item.
     */
    public static final Item SKELETON_SKULL = reg("skeleton_skull", new Item(new Item.Properties()));
    public static final Item STICK = reg("stick", new Item(new Item.Properties()));
    public static final Item ZOMBIE_SPAWN_EGG = reg("zombie_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityType.ZOMBIE, new Item.Properties()));
    public static final Item TOTEM_OF_UNDYING = reg("totem_of_undying", new Item(new Item.Properties().stacksTo(1).component(DataComponents.DEATH_PROTECTION, new DeathProtection())));
    public static final Item WRITTEN_BOOK = reg("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    private Items() {}
    private static Item reg(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item); }
}
