// Stand-in for Minecraft's LightBlock: the invisible light block; its light is its LEVEL.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LightBlock extends Block {
    /**
     * WATERLOGGED is not set here, while Minecraft's default also sets it false.
     */
    public LightBlock(BlockBehaviour.Properties p) { super(p.lightLevel(s -> s.getValue(LEVEL))); registerDefaultState(defaultBlockState().setValue(LEVEL, 15)); }
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LEVEL, WATERLOGGED); }
}
