package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.SpawnerSeal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The trial spawner version of the seal: the server tick is skipped, and on the client the
 *  previous spin is set to the current one so the spinner stands still. */
@Mixin(TrialSpawner.class)
abstract class TrialSpawnerSealMixin {
    @Inject(method = "tickServer", at = @At("HEAD"), cancellable = true)
    private void ronova$sealed(ServerLevel level, BlockPos pos, boolean ominous, CallbackInfo ci) {
        // The same server check as the plain spawner. The ominous flag makes no difference to the
        // seal.
        if (SpawnerSeal.sealedServer(level, pos)) ci.cancel();
    }

    @Inject(method = "tickClient", at = @At("HEAD"), cancellable = true)
    private void ronova$sealedClient(Level level, BlockPos pos, boolean ominous, CallbackInfo ci) {
        if (SpawnerSeal.sealedClient(pos)) {
            // A trial spawner keeps its spin in its state data, which has no setter for the
            // previous spin, so the accessor is used.
            TrialSpawnerStateData d = ((TrialSpawner) (Object) this).getStateData();
            ((TrialSpawnerStateDataAccessor) d).ronova$setOSpin(d.getSpin());
            // Cancelling after the write keeps the client tick from advancing the spin again.
            ci.cancel();
        }
    }
}
