package dev.mian.ronova.block;

import dev.mian.ronova.ability.AfterlifeBells;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bell rope: a column of rope blocks hanging from a ceiling, drawn by the client (BellRopeFx)
 * with its handle at the lowest block. Pulling the handle rings the bell; tugging the rope higher
 * up only sways it. Both go through {@link AfterlifeBells#ring}.
 */
public class BellRopeBlock extends Block {

    /** True on the rope's lowest block, the one carrying the handle. */
    public static final BooleanProperty END = BooleanProperty.create("end");

    private static final VoxelShape SHAPE = Block.box(7, 0, 7, 9, 16, 9);

    public BellRopeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(END, true));
    }

    private boolean rope(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).is(this);
    }

    /** Hangs from more rope or from a sturdy underside. */
    private boolean hangs(LevelReader level, BlockPos pos) {
        BlockPos up = pos.above();
        return rope(level, up) || level.getBlockState(up).isFaceSturdy(level, up, Direction.DOWN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        if (!hangs(context.getLevel(), pos)) return null;
        return defaultBlockState().setValue(END, !rope(context.getLevel(), pos.below()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Cutting the rope drops everything below the cut, block by block.
        if (direction == Direction.UP && !hangs(level, pos)) return Blocks.AIR.defaultBlockState();
        // The handle moves to whichever block is now lowest.
        if (direction == Direction.DOWN) return state.setValue(END, !neighbour.is(this));
        return state;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server rings; the client only reports success.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            AfterlifeBells.ring(sl, pos, sp, state.getValue(END));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // the rope and handle are drawn by BellRopeFx
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(END);
    }
}
