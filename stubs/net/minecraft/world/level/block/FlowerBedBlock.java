// Stand-in for Minecraft's FlowerBedBlock: pink petals and wildflowers in 1-4 pieces.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerBedBlock extends VegetationBlock implements SegmentableBlock {
    /**
     * Registers no default state, unlike Minecraft's, which defaults to facing north and AMOUNT 1.
     */
    public FlowerBedBlock(BlockBehaviour.Properties p) { super(p); }
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty AMOUNT = SegmentableBlock.AMOUNT;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, AMOUNT); }
}
