// Stand-in for Minecraft's SpawnerBlockEntity: holds a BaseSpawner and ticks it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
    public BaseSpawner getSpawner() { return spawner; }
    @Override public net.minecraft.nbt.CompoundTag saveCustomOnly() { return spawner.save(new net.minecraft.nbt.CompoundTag()); }
    /**
     * Minecraft ticks spawners through static serverTick and clientTick helpers from the block's
     * ticker, not through an instance tick.
     */
    @Override public void tick(Level level) {
        if (level instanceof ServerLevel sl) spawner.serverTick(sl, worldPosition); else spawner.clientTick(level, worldPosition);
    }
}
