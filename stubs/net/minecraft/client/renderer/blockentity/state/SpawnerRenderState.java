// Stand-in for Minecraft's SpawnerRenderState: spawner block position and its spinning display entity.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;

public class SpawnerRenderState {
    public BlockPos blockPos;
    public EntityRenderState displayEntity;
    public float spin;
}
