// Stand-in for Minecraft's TrialSpawner: counts server ticks and spins on the client.
package net.minecraft.world.level.block.entity.trialspawner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class TrialSpawner {
    private final TrialSpawnerStateData data = new TrialSpawnerStateData();
    /** Server ticks run so far (what a seal stops). */
    public int serverTicks;

    public TrialSpawnerStateData getStateData() { return data; }
    public void tickServer(ServerLevel level, BlockPos pos, boolean ominous) { serverTicks++; }
    public void tickClient(Level level, BlockPos pos, boolean ominous) { data.spinOnce(); }
}
