package dev.mian.ronova.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A gold brazier hung on chains from the block above; it hangs and falls like
 * {@link HangingLanternBlock}, with a wide bowl below the chains.
 */
public class HangingBrazierBlock extends HangingLanternBlock {

    /** The bowl and the chains that gather above it. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 2, 1, 15, 8, 15),
            Block.box(6, 8, 6, 10, 16, 10));

    public HangingBrazierBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }
}
