package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.SpawnerSeal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sealed spawners don't tick: the server tick is skipped, and on the client the spin is held
 *  still by keeping the previous spin equal to the current one. */
@Mixin(BaseSpawner.class)
abstract class SpawnerSealMixin {
    @Shadow private double spin;
    @Shadow private double oSpin;

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private void ronova$sealed(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole server tick, so the spawner neither counts down nor
        // spawns.
        if (SpawnerSeal.sealedServer(level, pos)) ci.cancel();
    }

    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private void ronova$sealedClient(Level level, BlockPos pos, CallbackInfo ci) {
        if (SpawnerSeal.sealedClient(pos)) {
            // Rendering blends between oSpin and spin. Equal values leave no motion to draw, so
            // the spinner stands still.
            oSpin = spin;
            ci.cancel();
        }
    }
}
