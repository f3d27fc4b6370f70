/*
 * Cancels a mob's despawn check at its head when the mob carries the ronova_doomed tag, so the
 * vanilla despawn logic never runs for it.
 */
package dev.mian.ronova.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mobs tagged {@code "ronova_doomed"} never despawn. */
@Mixin(Mob.class)
abstract class HeldNoDespawnMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void ronova$heldStays(CallbackInfo ci) {
        // The tag is read on every checkDespawn call, so removing it restores normal despawning at
        // the next check.
        if (((Mob) (Object) this).entityTags().contains("ronova_doomed")) ci.cancel();
    }
}
