// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    private final boolean blockPrefix;

    public BlockItem(Block block, Item.Properties p) { super(p); this.block = block; blockPrefix = p.blockPrefix; Block.BY_ITEM.put(block, this); }
    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return blockPrefix ? block.getDescriptionId() : super.getDescriptionId(); }
}
