package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A building block whose part is selected by where in the world it stands, so the pattern repeats with
 * no seam: floors index by {@code (x, z)}, walls alternate by row ({@code y}).
 */
public class PatternBlock extends Block implements Patterned {

  /** Floor: 0..3 over the 2×2 tile cell. Wall: 0 on odd rows, 1 on even rows. */
  public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

  private final boolean floor;

  public PatternBlock(BlockBehaviour.Properties properties, boolean floor) {
    super(properties);
    this.floor = floor;
    // WEAR starts at 0, and at() builds on this state, so placed blocks always have wear 0.
    registerDefaultState(stateDefinition.any().setValue(PART, 0).setValue(WEAR, 0));
  }

  public int partAt(int x, int y, int z) {
    return partOf(floor, x, y, z);
  }

  /** The shared part rule, also used by the patterned stairs and slabs. */
  public static int partOf(boolean floor, int x, int y, int z) {
    // Uses & 1 rather than % 2 so negative coordinates still give 0 or 1. For example, x = -3, z =
    // 2 gives part 1. Walls use only parts 0 and 1 of the 0..3 range.
    return floor ? (x & 1) + 2 * (z & 1) : (y & 1) == 1 ? 0 : 1;
  }

  @Override
  public BlockState at(int x, int y, int z) {
    // Depends only on position, so the same coordinates always give the same part, whatever the
    // neighbours.
    return defaultBlockState().setValue(PART, partAt(x, y, z));
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    BlockPos p = context.getClickedPos();
    return at(p.getX(), p.getY(), p.getZ());
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // PART and WEAR must both be added here, or setValue on them throws.
    builder.add(PART, WEAR);
  }
}
