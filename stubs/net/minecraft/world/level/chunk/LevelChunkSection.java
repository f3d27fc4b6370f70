// Stand-in for Minecraft's LevelChunkSection: one 16-high slice of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    /**
     * Only the non-air count is kept here, unlike the game's section, which also counts ticking
     * blocks and fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState s) {
        BlockState old = states.getAndSet(x, y, z, s);
        if (!old.isAir()) nonAir--;
        if (!s.isAir()) nonAir++;
        return old;
    }
    public boolean hasFluid() { return states.maybeHas(st -> !st.getFluidState().isEmpty()); }
    public boolean hasOnlyAir() { return nonAir == 0; }
    public PalettedContainer<BlockState> getStates() { return states; }
}
