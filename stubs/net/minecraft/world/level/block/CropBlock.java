// Stand-in for Minecraft's CropBlock: a crop with an age.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CropBlock extends VegetationBlock {
    /**
     * Registers no default state, unlike Minecraft's CropBlock, which sets AGE to 0 here.
     */
    public CropBlock(BlockBehaviour.Properties p) { super(p); }
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
}
