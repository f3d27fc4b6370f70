// Stand-in for Minecraft's VegetationBlock: a plant on the ground (no collision).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class VegetationBlock extends Block {
    public VegetationBlock(BlockBehaviour.Properties p) { super(p); }
}
