package dev.mian.ronova.block;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Plain stairs built on a base block's state. */
public class KhaenriahStairBlock extends StairBlock {
  /**
   * Exposes StairBlock's protected constructor to the registry lambdas.
   */
  public KhaenriahStairBlock(BlockState base, BlockBehaviour.Properties properties) {
    super(base, properties);
  }
}
