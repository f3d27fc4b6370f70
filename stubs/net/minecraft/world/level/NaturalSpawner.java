// Stand-in for Minecraft's NaturalSpawner: the natural pass on the chunks near players; its one mob here is the zombie,
// spawned in packs around a random spot of each chunk where the spot and the spawn rules allow, under a cap.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public final class NaturalSpawner {
    /** At most this many monsters live in a level (the game's cap for the chunks near one player). */
    private static final int MONSTER_CAP = 70;

    private NaturalSpawner() {}
    public static boolean isValidEmptySpawnBlock(BlockGetter level, BlockPos pos, BlockState state, FluidState fluid, EntityType<?> type) {
        return !state.isCollisionShapeFullBlock(level, pos) && fluid.isEmpty() && !state.blocksMotion();
    }

    /** The server's pass each tick (the game's chunk cache runs it): every chunk within 8 of a player, while the cap allows. */
    public static void spawnNearPlayers(ServerLevel level) {
        SpawnState state = new SpawnState();
        for (Entity e : level.getAllEntities()) if (!e.isRemoved() && e.getType().getCategory() == MobCategory.MONSTER) state.monsters++;
        for (LevelChunk c : level.chunksNearPlayers()) spawnForChunk(level, c, state, List.of(MobCategory.MONSTER));
    }

    /**
     * A spot at random in the chunk, below the top of its column; unless it is inside a full block, three packs of four tries
     * wander from it at its height, and a zombie spawns at each try whose place is fit, up to four in all.
     */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        if (!categories.contains(MobCategory.MONSTER) || state.monsters >= MONSTER_CAP) return;
        var random = level.getRandom();
        int x0 = chunk.getPos().getMinBlockX() + random.nextInt(16), z0 = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        int y = level.getMinY() + random.nextInt(level.getHeight(Heightmap.Types.WORLD_SURFACE, x0, z0) - level.getMinY() + 1);
        BlockPos start = new BlockPos(x0, y, z0);
        if (level.getBlockState(start).isCollisionShapeFullBlock(level, start)) return;
        int spawned = 0;
        for (int pack = 0; pack < 3; pack++) {
            int x = x0, z = z0;
            for (int i = 0; i < 4; i++) {
                x += random.nextInt(6) - random.nextInt(6);
                z += random.nextInt(6) - random.nextInt(6);
                BlockPos pos = new BlockPos(x, y, z);
                if (!fit(level, pos)) continue;
                var zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
                zombie.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0);
                level.addFreshEntity(zombie);
                state.monsters++;
                if (++spawned >= 4) return;
            }
        }
    }

    /**
     * A zombie's place: more than 24 blocks from the nearest player (not a spectator) and the level's spawn point, and within
     * 128 of that player; room for it on a full block; the spawn rules allow it.
     */
    private static boolean fit(ServerLevel level, BlockPos pos) {
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        var player = level.getNearestPlayer(x, y, z, -1, e -> !e.isSpectator());
        BlockPos spawn = level.getRespawnData().pos();
        if (player == null || player.distanceToSqr(x, y, z) <= 24 * 24 || player.distanceToSqr(x, y, z) > 128 * 128
                || net.minecraft.world.phys.Vec3.atCenterOf(spawn).distanceToSqr(x, y, z) < 24 * 24) return false;
        BlockPos below = pos.below(), above = pos.above();
        return level.getBlockState(below).isCollisionShapeFullBlock(level, below)
                && isValidEmptySpawnBlock(level, pos, level.getBlockState(pos), level.getFluidState(pos), EntityType.ZOMBIE)
                && isValidEmptySpawnBlock(level, above, level.getBlockState(above), level.getFluidState(above), EntityType.ZOMBIE)
                && SpawnPlacements.checkSpawnRules(EntityType.ZOMBIE, level, EntitySpawnReason.NATURAL, pos, level.getRandom());
    }

    /** How many monsters live in the level, counted at the start of the pass and as they spawn. */
    public static class SpawnState { int monsters; }
}
