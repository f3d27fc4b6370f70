/*
 * Places a low stack of books that faces its placer and exists only on top of a sturdy upward
 * face. A null result from getStateForPlacement refuses the spot when the block below has no
 * sturdy top. The facing is the opposite of the player's horizontal direction. Once placed, only
 * updates coming from below are checked, and a failed check swaps the block for air.
 */
package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A small stack of books lying on a surface, turned toward the player who sets it down. It needs
 * sturdy ground and pops off when that goes.
 */
public class BooksBlock extends HorizontalDirectionalBlock {

    /**
     * Spans 3 to 13 sixteenths in x and z and rises 6, a centred 10 by 10 box under half a block
     * tall, used for every facing.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 6, 13);

    /**
     * simpleCodec builds the codec from the properties constructor alone;
     * HorizontalDirectionalBlock asks for it through codec().
     */
    public static final MapCodec<BooksBlock> CODEC = simpleCodec(BooksBlock::new);

    public BooksBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; placement always replaces it with a facing taken from the
        // player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<BooksBlock> codec() {
        return CODEC;
    }

    /**
     * Only the top face of the block directly below counts; the books' own cell is not consulted.
     */
    private static boolean grounded(LevelReader level, BlockPos pos) {
        BlockPos down = pos.below();
        return level.getBlockState(down).isFaceSturdy(level, down, Direction.UP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        if (!grounded(context.getLevel(), context.getClickedPos())) return null;
        // Example: a player looking north gets NORTH from getHorizontalDirection, so FACING
        // becomes SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Returning air removes the books, since only a change below can take away their support.
        return direction == Direction.DOWN && !grounded(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
