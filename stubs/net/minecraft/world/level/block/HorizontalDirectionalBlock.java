// Stand-in for Minecraft's HorizontalDirectionalBlock: a block facing one of four sides (subclasses add FACING).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class HorizontalDirectionalBlock extends Block {
    public HorizontalDirectionalBlock(BlockBehaviour.Properties p) { super(p); }
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
}
