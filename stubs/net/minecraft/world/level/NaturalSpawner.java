// Stand-in for Minecraft's NaturalSpawner: the per-chunk natural spawn pass (no mob tables here: it only checks spots).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

public final class NaturalSpawner {
    /** Chunk passes run and valid spots found (for inspection). */
    public static int passes, validSpots;

    private NaturalSpawner() {}
    public static boolean isValidEmptySpawnBlock(BlockGetter level, BlockPos pos, BlockState state, FluidState fluid, EntityType<?> type) {
        return !state.isCollisionShapeFullBlock(level, pos) && fluid.isEmpty() && !state.blocksMotion();
    }
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        passes++;
        int x = chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16), z = chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16);
        BlockPos p = new BlockPos(x, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z), z);
        if (isValidEmptySpawnBlock(level, p, level.getBlockState(p), level.getFluidState(p), EntityType.ARMOR_STAND)) validSpots++;
    }

    public static class SpawnState {}
}
