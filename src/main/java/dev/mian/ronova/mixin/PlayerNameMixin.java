package dev.mian.ronova.mixin;

import dev.mian.ronova.RonovaNames;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the player's display name with the one from {@link RonovaNames}
 * whenever it provides one.
 */
@Mixin(Player.class)
abstract class PlayerNameMixin {

    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void ronova$name(CallbackInfoReturnable<Component> cir) {
        // Runs at RETURN, so vanilla computes its name first; a null result keeps that name
        // unchanged.
        Component c = RonovaNames.display((Player) (Object) this);
        if (c != null) cir.setReturnValue(c);
    }
}
