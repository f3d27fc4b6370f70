// Stand-in for Minecraft's GrowingPlantBlock: kelp, vines and other growing plants.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class GrowingPlantBlock extends Block {
    public GrowingPlantBlock(BlockBehaviour.Properties p) { super(p); }
}
