// Stand-in for Minecraft's SpreadingSnowyBlock: grass and mycelium blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * This stub has no snowy property and no spreading, unlike Minecraft's.
 */
public class SpreadingSnowyBlock extends Block {
    public SpreadingSnowyBlock(BlockBehaviour.Properties p) { super(p); }
}
