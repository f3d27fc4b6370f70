// Stand-in for Minecraft's BaseSpawner: a mob spawner's countdown (server), which spawns its type on top of it where the spawn rules allow, and spin (client).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;

public class BaseSpawner {
    private double spin, oSpin;
    private int spawnDelay = 20;
    /** What it spawns (none by default; a spawn egg used on it sets it) and how many it has spawned. */
    public EntityType<?> spawnType;
    public int spawned;

    public double getSpin() { return spin; }
    public double getOSpin() { return oSpin; }
    public void serverTick(ServerLevel level, BlockPos pos) {
        if (--spawnDelay > 0) return;
        spawnDelay = 200;
        if (spawnType == null) return;
        BlockPos at = pos.above();
        if (!SpawnPlacements.checkSpawnRules(spawnType, level, EntitySpawnReason.SPAWNER, at, level.getRandom())) return;
        var e = spawnType.create(level, EntitySpawnReason.SPAWNER);
        if (e == null) return;
        e.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        if (level.addFreshEntity(e)) spawned++;
    }
    /** Its countdown, as the spawner's block data. */
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag) {
        tag.putShort("Delay", (short) spawnDelay);
        return tag;
    }
    public void clientTick(Level level, BlockPos pos) { oSpin = spin; spin = (spin + 1000f / (spawnDelay + 200f)) % 360.0; }
}
