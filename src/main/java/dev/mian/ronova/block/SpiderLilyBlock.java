/*
 * Ties a flower block to the sturdy top face of the block beneath it. Placement returns null,
 * refusing the spot, when that face is missing. updateShape turns the block into air once a
 * neighbour update from below finds the support gone. With no state properties, the default state
 * is its only state.
 */
package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * The red spider lily, the afterlife's flower. It grows on any sturdy ground and pops off when the
 * ground goes; the client finds it for its drifting motes (AfterlifeMotesFx).
 */
public class SpiderLilyBlock extends Block {

    /**
     * Spans 4 to 12 sixteenths in x and z and rises 13, a centred 8 by 8 box almost a full block
     * tall.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 13, 12);

    public SpiderLilyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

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
        return grounded(context.getLevel(), context.getClickedPos()) ? defaultBlockState() : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Changes above or beside the lily leave it untouched; only a failed check from below
        // replaces it with air.
        return direction == Direction.DOWN && !grounded(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
