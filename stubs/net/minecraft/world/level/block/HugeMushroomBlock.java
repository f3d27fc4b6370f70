// Stand-in for Minecraft's HugeMushroomBlock: a huge mushroom block.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class HugeMushroomBlock extends Block {
    /**
     * Has no side properties, unlike Minecraft's six per-face booleans.
     */
    public HugeMushroomBlock(BlockBehaviour.Properties p) { super(p); }
}
