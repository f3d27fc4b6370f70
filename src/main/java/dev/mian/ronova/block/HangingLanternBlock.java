package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A gold lantern hanging from the block above. It needs something to hang from: placed only under
 * a block, it falls when that block goes. Its random tick catches lanterns left hanging from
 * nothing by changes that skipped the neighbour updates.
 */
public class HangingLanternBlock extends Block {

    /** The lantern body and its short chain up to the ceiling. */
    private static final VoxelShape SHAPE = Block.box(4, 2, 4, 12, 16, 12);

    private final VoxelShape shape;

    public HangingLanternBlock(BlockBehaviour.Properties properties) {
        this(properties, SHAPE);
    }

    protected HangingLanternBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    /** Whether the block above can carry it: anything with a sturdy underside. */
    protected static boolean hangs(LevelReader level, BlockPos pos) {
        BlockPos up = pos.above();
        return level.getBlockState(up).isFaceSturdy(level, up, Direction.DOWN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Null refuses the placement when there is nothing to hang from.
        return hangs(context.getLevel(), context.getClickedPos()) ? defaultBlockState() : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only the block above matters; losing it drops the lantern.
        return direction == Direction.UP && !hangs(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rnd) {
        // Only blocks whose properties ask for random ticks get here (the lantern, not the brazier).
        if (!hangs(level, pos)) level.destroyBlock(pos, true);
    }
}
