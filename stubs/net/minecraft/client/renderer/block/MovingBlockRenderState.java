// Stand-in for Minecraft's MovingBlockRenderState: a block drawn away from the grid.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class MovingBlockRenderState {
    public BlockPos blockPos, randomSeedPos;
    public BlockState blockState;
    public Holder<Biome> biome;
    public Object lightEngine, cardinalLighting;
}
