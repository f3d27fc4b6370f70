// Stand-in for Minecraft's LeavesBlock: leaves with distance and persistence.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    /**
     * Registers no default state, unlike Minecraft's, which sets distance 7, not persistent and
     * not waterlogged.
     */
    public LeavesBlock(BlockBehaviour.Properties p) { super(p); }
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(DISTANCE, PERSISTENT, WATERLOGGED); }
}
