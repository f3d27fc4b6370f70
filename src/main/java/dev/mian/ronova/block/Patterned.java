package dev.mian.ronova.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A block whose pattern {@code part} is derived from where it stands, as a pure function of the position.
 */
public interface Patterned {
  /** Wear level 0..3. */
  IntegerProperty WEAR = IntegerProperty.create("wear", 0, 3);

  /** The state a position gets, pattern properties included. */
  BlockState at(int x, int y, int z);

  /**
   * {@code base} with this position's part; by default just the state {@link #at} that position.
   */
  default BlockState withPart(BlockState base, int x, int y, int z) {
    // Ignores base entirely. Implementers whose states carry other properties must override this
    // method to keep them.
    return at(x, y, z);
  }
}
