package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A stone water spout: a channel running through the block along {@link #FACING}, its mouth
 * toward the player who placed it. The client pours a waterfall from the mouth
 * (AfterlifeWaterfallFx); the block itself holds no water.
 */
public class SpoutBlock extends HorizontalDirectionalBlock {

    /** The channel along z (north/south) and along x (east/west). */
    private static final VoxelShape ALONG_Z = Block.box(4, 6, 0, 12, 12, 16);
    private static final VoxelShape ALONG_X = Block.box(0, 6, 4, 16, 12, 12);

    public static final MapCodec<SpoutBlock> CODEC = simpleCodec(SpoutBlock::new);

    public SpoutBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<SpoutBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction d = state.getValue(FACING);
        return d == Direction.NORTH || d == Direction.SOUTH ? ALONG_Z : ALONG_X;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
