// Stand-in for Minecraft's SpawnPlacements: whether a mob may spawn at a spot, by the one rule here, a monster's.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpawnPlacements {
    private SpawnPlacements() {}
    /** A monster's spawn rule: a spawner's spawn needs nothing more; any other needs a dark spot and a block below that allows spawning this type. */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (reason == EntitySpawnReason.SPAWNER) return true;
        var below = level.getBlockState(pos.below());
        return dark(level.getLevel(), pos) && below.getBlock().properties().isValidSpawn.test(below, level, pos.below(), type);
    }

    /**
     * Light 0, which a monster needs: here, a block above that the sky's light can't pass (no light spreads sideways, no block
     * gives light, and the open sky is never that dark).
     */
    private static boolean dark(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY() + 1;
    }
}
