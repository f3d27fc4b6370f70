// Stand-in for Minecraft's SegmentableBlock: blocks made of 1-4 pieces (leaf litter, petals).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public interface SegmentableBlock {
    IntegerProperty AMOUNT = BlockStateProperties.SEGMENT_AMOUNT;
}
