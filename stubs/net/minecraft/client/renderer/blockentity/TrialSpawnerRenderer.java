// Stand-in for Minecraft's TrialSpawnerRenderer: fills the spawner render state (mixin target extractSpawnerData).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.SpawnerRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class TrialSpawnerRenderer {
    public static void extractSpawnerData(SpawnerRenderState state, float partialTick, Entity entity,
                                          EntityRenderDispatcher dispatcher, double oSpin, double spin) {
        if (entity == null) { state.displayEntity = null; return; }
        EntityRenderState s = dispatcher.extractEntity(entity, partialTick);
        state.displayEntity = s;
        state.spin = (float) (oSpin + (spin - oSpin) * partialTick);
    }
}
