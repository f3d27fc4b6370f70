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
     * gives light, and the open sky is never that dark). Read from the chunk's sections, skipping those of air alone.
     */
    private static boolean dark(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        var chunk = level.getChunkAt(pos);
        for (int y = pos.getY() + 1; y <= level.getMaxY(); y++) {
            var section = chunk.getSection(chunk.getSectionIndex(y));
            if (section.hasOnlyAir()) y |= 15;
            else if (Heightmap.Types.MOTION_BLOCKING.isOpaque().test(section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15))) return true;
        }
        return false;
    }
}
