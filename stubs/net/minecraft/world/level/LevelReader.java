// Stand-in for Minecraft's LevelReader: a readable level (blocks, chunks, heights).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    int getHeight(Heightmap.Types type, int x, int z);
    /**
     * Always true here; Minecraft checks chunk loading.
     */
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunkAt(int x, int z) { return true; }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
