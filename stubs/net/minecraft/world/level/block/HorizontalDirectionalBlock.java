// Stand-in for Minecraft's HorizontalDirectionalBlock: a block facing one of four sides (subclasses add FACING and name their codec).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class HorizontalDirectionalBlock extends Block {
    public HorizontalDirectionalBlock(BlockBehaviour.Properties p) { super(p); }
    protected abstract MapCodec<? extends HorizontalDirectionalBlock> codec();
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
}
