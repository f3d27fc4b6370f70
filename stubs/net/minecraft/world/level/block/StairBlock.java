// Stand-in for Minecraft's StairBlock: stairs with facing, half, shape, waterlogging.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    protected final BlockState baseState;

    protected StairBlock(BlockState base, BlockBehaviour.Properties p) { super(p); baseState = base; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, HALF, SHAPE, WATERLOGGED); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
        boolean top = c.getClickedFace() == Direction.DOWN || (c.getClickedFace() != Direction.UP && c.getClickLocation().y - c.getClickedPos().getY() > 0.5);
        // Unlike Minecraft's, shape is not worked out from neighbouring stairs and waterlogged is
        // not set from the fluid at the spot, so both keep their default values.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection()).setValue(HALF, top ? Half.TOP : Half.BOTTOM);
    }
}
