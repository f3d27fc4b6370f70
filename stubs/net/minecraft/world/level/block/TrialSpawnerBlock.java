// Stand-in for Minecraft's TrialSpawnerBlock: carries a TrialSpawnerBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this stub has no trial spawner state or ominous properties.
 */
public class TrialSpawnerBlock extends Block implements EntityBlock {
    public TrialSpawnerBlock(BlockBehaviour.Properties p) { super(p); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TrialSpawnerBlockEntity(pos, state); }
}
