/*
 * Gives each ashlar block a PART value taken from its world position, so neighbouring blocks cycle
 * through 64 variants in a repeating 4x4x4 pattern. Placement goes through at, and the default
 * state sets WEAR to 0.
 */
package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Breccia ashlar. 64 part variants chosen from the block's position (a 4x4x4 tiling),
 * combined with the WEAR stage from {@link Patterned}.
 */
public class AshlarBlock extends Block implements Patterned {

    public static final int P = 4;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 63);

    @Override
    public BlockState at(int x, int y, int z) {
        // floorMod keeps each term in 0..3 for negative coordinates too, so the sum stays within
        // PART's range of 0 to 63. For example, x=5, y=-1, z=2 gives 1 + 4*2 + 16*3 = 57.
        return defaultBlockState().setValue(PART,
                Math.floorMod(x, P) + P * Math.floorMod(z, P) + P * P * Math.floorMod(y, P));
    }

    public AshlarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0).setValue(WEAR, 0));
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
