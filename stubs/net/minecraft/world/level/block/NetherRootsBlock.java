// Stand-in for Minecraft's NetherRootsBlock: nether roots.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Adds nothing to VegetationBlock here, while Minecraft's limits the ground it may stand on.
 */
public class NetherRootsBlock extends VegetationBlock {
    public NetherRootsBlock(BlockBehaviour.Properties p) { super(p); }
}
