// Stand-in for Minecraft's TallGrassBlock: short grass and ferns.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * No bonemeal growth here, unlike Minecraft's tall grass.
 */
public class TallGrassBlock extends VegetationBlock {
    public TallGrassBlock(BlockBehaviour.Properties p) { super(p); }
}
