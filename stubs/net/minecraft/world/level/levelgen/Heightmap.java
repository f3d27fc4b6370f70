// Stand-in for Minecraft's Heightmap: kinds of "highest block" columns.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /**
     * Minecraft also has WORLD_SURFACE_WG and OCEAN_FLOOR_WG; this stub lacks them.
     */
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()), MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock)),
        OCEAN_FLOOR(BlockState::blocksMotion);
        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> p) { opaque = p; }
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
