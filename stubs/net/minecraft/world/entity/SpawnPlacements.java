// Stand-in for Minecraft's SpawnPlacements: whether a mob may spawn at a spot.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private SpawnPlacements() {}
    /** Spawn rules: the block below must allow spawning this type. */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        var below = level.getBlockState(pos.below());
        return below.getBlock().properties().isValidSpawn.test(below, level, pos.below(), type);
    }
}
