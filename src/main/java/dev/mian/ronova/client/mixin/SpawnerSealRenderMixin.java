/*
 * After the trial spawner renderer fills its render state, this code scales both halves of the
 * displayed mob's packed light by (1 − k).
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.ability.SpawnerSeal;

import net.minecraft.client.renderer.blockentity.TrialSpawnerRenderer;
import net.minecraft.client.renderer.blockentity.state.SpawnerRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Darkens the mob displayed in a trial spawner by the seal's client-side
/// darkness at that position.
@Mixin(TrialSpawnerRenderer.class)
abstract class SpawnerSealRenderMixin {

    @Inject(method = "extractSpawnerData", at = @At("TAIL"))
    private static void ronova$darken(SpawnerRenderState state, float partialTick,
                                      Entity entity, EntityRenderDispatcher dispatcher,
                                      double oSpin, double spin, CallbackInfo ci) {
        // Without a display entity or a position there is nothing to dim.
        if (state.displayEntity == null || state.blockPos == null) return;
        float k = SpawnerSeal.clientDark(state.blockPos);
        // When k is zero or negative, the light stays as vanilla computed it.
        if (k <= 0f) return;
        int light = state.displayEntity.lightCoords;
        // For example, block light 15 with k = 0.4 gives round(15 × 0.6) = 9. With k = 1 it gives
        // 0.
        int block = Math.round(LightCoordsUtil.block(light) * (1f - k));
        int sky = Math.round(LightCoordsUtil.sky(light) * (1f - k));
        state.displayEntity.lightCoords = LightCoordsUtil.pack(block, sky);
    }
}
