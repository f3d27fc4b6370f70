/*
 * Base for mural blocks that share a horizontal FACING and differ in which integer tile property
 * selects the mural piece. Each subclass supplies its property and default tile through tile and
 * defaultTile, and adds both TILE and FACING to its state definition. piece builds any tile and
 * facing combination from the default state. Placement uses it with the default tile and the
 * direction opposite the placer's horizontal view, so the carved face looks back at them.
 */
package dev.mian.ronova.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A horizontally rotatable mural block: a tile index selects the piece of the mural, and
 * FACING is set opposite to the placer's view so the face looks back at them.
 */
public abstract class CarvedBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected CarvedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * piece reads this property, so it must be one this block registers in
     * createBlockStateDefinition.
     */
    protected abstract IntegerProperty tile();

    protected abstract int defaultTile();

    /**
     * k must lie inside tile()'s range (0-97 for Inscription, 0-161 for Relief). Otherwise
     * setValue rejects the value with an exception.
     */
    public BlockState piece(int k, Direction d) {
        return defaultBlockState().setValue(tile(), k).setValue(FACING, d);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return piece(defaultTile(), context.getHorizontalDirection().getOpposite());
    }

    /** Inscription mural, per-part tile 0-97. */
    public static final class Inscription extends CarvedBlock {

        public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 97);

        public Inscription(BlockBehaviour.Properties properties) {
            super(properties);
            // The default state's tile (58) matches defaultTile, so a fresh default state and a
            // placed block start on the same piece.
            registerDefaultState(stateDefinition.any().setValue(TILE, 58).setValue(FACING, Direction.NORTH));
        }

        @Override
        protected IntegerProperty tile() {
            return TILE;
        }

        @Override
        protected int defaultTile() {
            return 58;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(TILE, FACING);
        }
    }

    /** Relief mural, per-part tile 0-161. */
    public static final class Relief extends CarvedBlock {

        public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 161);

        public Relief(BlockBehaviour.Properties properties) {
            super(properties);
            // As with Inscription, the registered default tile (1) and defaultTile must stay in
            // step.
            registerDefaultState(stateDefinition.any().setValue(TILE, 1).setValue(FACING, Direction.NORTH));
        }

        @Override
        protected IntegerProperty tile() {
            return TILE;
        }

        @Override
        protected int defaultTile() {
            return 1;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(TILE, FACING);
        }
    }
}
