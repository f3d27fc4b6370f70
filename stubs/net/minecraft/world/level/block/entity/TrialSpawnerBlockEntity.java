// Stand-in for Minecraft's TrialSpawnerBlockEntity: holds a TrialSpawner and ticks it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private final TrialSpawner trialSpawner = new TrialSpawner();

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
    public TrialSpawner getTrialSpawner() { return trialSpawner; }
    @Override public void tick(Level level) {
        // Always passes false for ominous, where Minecraft reads it from the block state.
        if (level instanceof ServerLevel sl) trialSpawner.tickServer(sl, worldPosition, false); else trialSpawner.tickClient(level, worldPosition, false);
    }
}
