package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.DeathWaveFx;
import dev.mian.ronova.client.fx.DoomFreeze;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * RMB (travel) and LMB (gaze confirm / block) are server abilities; the item
 * NEVER activates. Blocking the input stops the swing/use animation too.
 * <p>
 * The gate is SPEAR MODE, not ability access. Ordinary
 * Ronova-strangers keep their vanilla RMB eating.
 */
@Mixin(Minecraft.class)
abstract class UseItemMixin {
    /**
     * Injecting at HEAD and cancelling stops the item use and its hand swing before vanilla runs
     * any of it.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void ronova$rmbIsTravel(CallbackInfo ci) {
        // The mixin targets Minecraft, so this cast always holds at runtime.
        Minecraft mc = (Minecraft) (Object) this;
        // A doomed player does NOTHING.
        if (mc.player != null && DoomFreeze.isDoomed(mc.player)) {
            // The doom check comes before the status check, so it freezes every player, not only
            // Ronova ones.
            ci.cancel();
            return;
        }
        // The spear appearance alone must not hijack a plain RMB.
        if (mc.player != null && ClientRonovaStatus.is(mc.player)) {
            // The barrage owns the right button — RMB is NOT the travel then.
            if (DeathAuthorityFx.hasOwnRift(mc.player.getId())
                    || DeathWaveFx.holding())
                ci.cancel();
            else if (RonovaKeys.spearMode(mc)) {
                // In spear mode, RMB only asks for the gaze. The held item is never used.
                ci.cancel();
                RonovaKeys.requestGaze();
            }
        }
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void ronova$lmbIsConfirm(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.player != null && DoomFreeze.isDoomed(mc.player)) {
            // Returning false both cancels and reports that no attack started.
            cir.setReturnValue(false);
            return;
        }
        // Releasing the barrage swallows the LMB swing too (no block attack).
        // Spear mode records/releases the gaze hold — never a swing/mining.
        if (mc.player != null && ClientRonovaStatus.is(mc.player) && (DeathWaveFx.holding() || RonovaKeys.spearMode(mc)))
            cir.setReturnValue(false);
    }

    /**
     * This runs every tick while LMB is held. Without it, held LMB would keep mining even though
     * startAttack was blocked.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void ronova$noMiningWhileHolding(boolean down, CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.player != null && DoomFreeze.isDoomed(mc.player)) {
            ci.cancel();
            return;
        }
        if (mc.player != null && ClientRonovaStatus.is(mc.player) && (DeathWaveFx.holding() || RonovaKeys.spearMode(mc)))
            ci.cancel();
    }
}
