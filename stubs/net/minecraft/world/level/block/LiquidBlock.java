// Stand-in for Minecraft's LiquidBlock: water and lava.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LiquidBlock extends Block {
    /**
     * Takes no fluid and has no LEVEL property, unlike Minecraft's.
     */
    public LiquidBlock(BlockBehaviour.Properties p) { super(p); }
}
