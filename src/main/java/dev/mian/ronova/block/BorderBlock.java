package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The frieze. A band of stone whose motif alternates block by block along the wall, taken from the
 * position like {@link PatternBlock}, so a run of border reads as one unbroken frieze whichever
 * way the wall runs.
 */
public class BorderBlock extends Block implements Patterned {

    /** 0 and 1 alternate along x and along z. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 1);

    public BorderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0).setValue(WEAR, 0));
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // & 1 keeps the parity right for negative coordinates: x = -3, z = 0 gives 1. A wall along
        // x steps x only and a wall along z steps z only, so either way the parts alternate.
        return defaultBlockState().setValue(PART, (x + z) & 1);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos p = context.getClickedPos();
        return at(p.getX(), p.getY(), p.getZ());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, WEAR);
    }
}
