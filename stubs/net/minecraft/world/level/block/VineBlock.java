// Stand-in for Minecraft's VineBlock: vines.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks the face properties and spreading of Minecraft's vines.
 */
public class VineBlock extends Block {
    public VineBlock(BlockBehaviour.Properties p) { super(p); }
}
