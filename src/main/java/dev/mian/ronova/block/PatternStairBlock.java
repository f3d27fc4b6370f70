/*
 * Stair and slab subclasses add PatternBlock.PART to their vanilla state and set it from the
 * clicked position through PatternBlock.partOf, so they match neighbouring full blocks with the
 * same floor flag. withPart keeps every other property of the given state and overwrites only the
 * part.
 */
package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Stair and slab variants of the patterned tile and slate. Their {@code part} follows the world position
 * like the full blocks.
 */
public final class PatternStairBlock {

  private PatternStairBlock() {
  }

  public static final class Stairs extends StairBlock implements Patterned {
    private final boolean floor;

    public Stairs(BlockState base, BlockBehaviour.Properties properties, boolean floor) {
      super(base, properties);
      this.floor = floor;
    }

    @Override
    public BlockState at(int x, int y, int z) {
      // Example for floor stairs at (5, 64, -2): (5&1) + 2×((-2)&1) = 1 + 0 = 1.
      return defaultBlockState().setValue(PatternBlock.PART, PatternBlock.partOf(floor, x, y, z));
    }

    @Override
    public BlockState withPart(BlockState s, int x, int y, int z) {
      // This overrides the interface default, which would discard facing, half and shape by
      // returning a fresh state.
      return s.setValue(PatternBlock.PART, PatternBlock.partOf(floor, x, y, z));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
      BlockState s = super.getStateForPlacement(context);
      BlockPos p = context.getClickedPos();
      // The vanilla stair state (facing, half, shape) is computed first, and the part is then
      // stamped on top of it. A null result passes through unchanged.
      return s == null ? null : withPart(s, p.getX(), p.getY(), p.getZ());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      // The super call must come first, so the vanilla stair properties are still declared before
      // PART is added.
      super.createBlockStateDefinition(builder);
      builder.add(PatternBlock.PART);
    }
  }

  /**
   * Mirrors Stairs: withPart keeps the slab type chosen by vanilla placement and sets only the
   * part.
   */
  public static final class Slab extends SlabBlock implements Patterned {
    private final boolean floor;

    public Slab(BlockBehaviour.Properties properties, boolean floor) {
      super(properties);
      this.floor = floor;
    }

    @Override
    public BlockState at(int x, int y, int z) {
      return defaultBlockState().setValue(PatternBlock.PART, PatternBlock.partOf(floor, x, y, z));
    }

    @Override
    public BlockState withPart(BlockState s, int x, int y, int z) {
      return s.setValue(PatternBlock.PART, PatternBlock.partOf(floor, x, y, z));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
      BlockState s = super.getStateForPlacement(context);
      BlockPos p = context.getClickedPos();
      return s == null ? null : withPart(s, p.getX(), p.getY(), p.getZ());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      super.createBlockStateDefinition(builder);
      builder.add(PatternBlock.PART);
    }
  }
}
