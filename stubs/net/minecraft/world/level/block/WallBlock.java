// Stand-in for Minecraft's WallBlock: a wall with per-side heights.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike Minecraft's, side heights and the post are never worked out from neighbours here.
 */
public class WallBlock extends Block {
    public WallBlock(BlockBehaviour.Properties p) { super(p); }
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> NORTH = BlockStateProperties.NORTH_WALL, EAST = BlockStateProperties.EAST_WALL, SOUTH = BlockStateProperties.SOUTH_WALL, WEST = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(UP, NORTH, EAST, SOUTH, WEST, WATERLOGGED); }
}
