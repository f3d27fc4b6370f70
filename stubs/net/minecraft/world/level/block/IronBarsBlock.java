// Stand-in for Minecraft's IronBarsBlock: bars joining to neighbouring bars and solid blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class IronBarsBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north"), EAST = BooleanProperty.create("east"),
            SOUTH = BooleanProperty.create("south"), WEST = BooleanProperty.create("west");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public IronBarsBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }
    public static BooleanProperty side(Direction d) { return switch (d) { case NORTH -> NORTH; case EAST -> EAST; case SOUTH -> SOUTH; case WEST -> WEST; default -> null; }; }
    /**
     * Joins only bars and full-collision blocks, while Minecraft checks that the facing side is
     * sturdy and also joins walls.
     */
    protected boolean attachsTo(BlockGetter level, BlockPos pos, BlockState s) { return s.getBlock() instanceof IronBarsBlock || s.isCollisionShapeFullBlock(level, pos); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }
    /**
     * WATERLOGGED stays false here, while Minecraft sets it from the fluid at the clicked
     * position.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
        BlockState s = defaultBlockState();
        for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos n = c.getClickedPos().relative(d); s = s.setValue(side(d), attachsTo(c.getLevel(), n, c.getLevel().getBlockState(n))); }
        return s;
    }
    @Override protected BlockState updateShape(BlockState s, LevelReader level, ScheduledTickAccess t, BlockPos pos, Direction d, BlockPos np, BlockState ns, RandomSource r) {
        return d.getAxis() == Direction.Axis.Y ? s : s.setValue(side(d), attachsTo(level, np, ns));
    }
}
