/*
 * Places and keeps up a four-block statue whose cells share FACING and WEAR and differ only in
 * PART, which runs from 0 at the pedestal to 3 at the head. getStateForPlacement checks the column
 * and rolls the wear, and setPlacedBy fills parts 1 to 3 above. updateShape turns a part into air
 * once the part it expects above or below is gone, so losing one cell clears the rest of the
 * column. Breaking an upper part sends the drop through the pedestal.
 */
package dev.mian.ronova.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A statue four blocks tall: a pedestal at the bottom, two body parts
 * and a head on top. Each statue gets a random wear level
 * ({@link #WEAR}) when placed.
 */
public class StatueBlock extends HorizontalDirectionalBlock {
    /**
     * Has to stay equal to PART's upper bound plus one: the placement checks, the part loop and
     * the head test in getShape all depend on it.
     */
    public static final int HEIGHT = 4;
    /** 0 = pedestal, 1–2 = body, 3 = head. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    /** Wear level, 0 to 4, rolled on placement. */
    public static final IntegerProperty WEAR = IntegerProperty.create("wear", 0, 4);

    // The pedestal is a full cube, the body narrower; the head's height
    // comes from the constructor.
    private static final VoxelShape BASE = Block.box(0, 0, 0, 16, 16, 16);
    private static final VoxelShape BODY = Block.box(2, 0, 2, 14, 16, 14);
    private final VoxelShape top;
    /** The head height the statue was made with, for its codec. */
    private final int headHeight;

    public static final MapCodec<StatueBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(propertiesCodec(),
            Codec.INT.fieldOf("top").forGetter(b -> b.headHeight)).apply(i, StatueBlock::new));

    public StatueBlock(BlockBehaviour.Properties properties, int top) {
        super(properties);
        this.headHeight = top;
        // Clamped to at least one pixel so the head box is never empty, while headHeight keeps the
        // raw value for the codec. With top = 0 the head is 1 pixel tall but encodes as 0.
        this.top = Block.box(3, 0, 3, 13, Math.max(1, top), 13);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0)
                .setValue(WEAR, 0));
    }

    @Override
    protected MapCodec<StatueBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int p = state.getValue(PART);
        return p == 0 ? BASE : p == HEIGHT - 1 ? top : BODY;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The head cell sits HEIGHT - 1 above the pedestal. With a maximum Y of 319, a click at Y
        // 317 needs Y 320 and is refused, while a click at 316 fits.
        if (pos.getY() + HEIGHT - 1 > level.getMaxY()) return null;
        for (int k = 1; k < HEIGHT; k++) {
            if (!level.getBlockState(pos.above(k)).canBeReplaced(context)) return null;
        }
        // One statue in four is unworn; the rest get a wear of 1 to 4.
        int wear = level.getRandom().nextFloat() < 0.25f ? 0 : 1 + level.getRandom().nextInt(4);
        // FACING is the opposite of the player's heading, so the statue faces whoever places it.
        // Each worn level from 1 to 4 comes up about 18.75% of the time.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WEAR, wear);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            for (int k = 1; k < HEIGHT; k++) {
                // Each upper part copies the pedestal's FACING and WEAR and differs only in PART.
                level.setBlock(pos.above(k), state.setValue(PART, k), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        int p = state.getValue(PART);
        // A part checks only the neighbours it depends on: every part below the head needs part p
        // + 1 above it, and every part above the pedestal needs part p - 1 below it.
        boolean needUp = direction == Direction.UP && p < HEIGHT - 1;
        boolean needDown = direction == Direction.DOWN && p > 0;
        if ((needUp || needDown)
                && !(neighbour.is(this) && neighbour.getValue(PART) == p + (needUp ? 1 : -1))) {
            // A missing or mismatched neighbour turns this part into air, which updates the next
            // part in turn, so the collapse runs along the whole column. Removing part 1 clears
            // the pedestal below it and parts 2 and 3 above it.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        int p = state.getValue(PART);
        if (!level.isClientSide() && p != 0) {
            // Breaking an upper part breaks the pedestal, which gives the drop.
            BlockPos base = pos.below(p);
            BlockState bs = level.getBlockState(base);
            // The pedestal drops only when the player allows drops and has the right tool, and its
            // removal then clears the remaining parts through updateShape. Breaking the pedestal
            // itself skips this branch and relies on that same chain.
            if (bs.is(this)) level.destroyBlock(base, !player.preventsBlockDrops() && player.hasCorrectToolForDrops(bs), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent builder is not called, so FACING is registered here along with PART and WEAR.
        builder.add(FACING, PART, WEAR);
    }
}
