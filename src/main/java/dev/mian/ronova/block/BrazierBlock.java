package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A standing gold brazier: a bowl on a short foot.
 */
public class BrazierBlock extends Block {

    /** The foot and the wider bowl on it, in sixteenths of a block. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(5, 0, 5, 11, 8, 11),
            Block.box(1, 8, 1, 15, 14, 15));

    public BrazierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
