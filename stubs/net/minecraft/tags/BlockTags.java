// Stand-in for Minecraft's BlockTags: the block tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * Each tag holds only the ids listed here, fixed in code rather than loaded from data packs;
     * SAPLINGS, for instance, lacks birch_sapling.
     */
    public static final TagKey<Block> FLOWERS = create("flowers").add("allium", "cornflower", "lily_of_the_valley", "wither_rose", "poppy", "dandelion", "pink_petals", "wildflowers", "spore_blossom", "flowering_azalea_leaves");
    public static final TagKey<Block> SAPLINGS = create("saplings").add("oak_sapling", "bamboo_sapling");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks").add("nether_wart_block", "warped_wart_block");
    public static final TagKey<Block> LEAVES = create("leaves").add("oak_leaves", "azalea_leaves", "flowering_azalea_leaves", "cherry_leaves");

    private BlockTags() {}
    private static TagKey<Block> create(String n) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(n)); }
}
