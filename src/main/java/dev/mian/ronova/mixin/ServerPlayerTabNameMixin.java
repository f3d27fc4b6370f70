/*
 * Shows the same name in the tab list that RonovaNames supplies for the player, replacing the
 * vanilla result after it is computed.
 */
package dev.mian.ronova.mixin;

import dev.mian.ronova.RonovaNames;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the {@link RonovaNames} display name to the tab list as well. */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerTabNameMixin {

    @Inject(method = "getTabListDisplayName", at = @At("RETURN"), cancellable = true)
    private void ronova$tabName(CallbackInfoReturnable<Component> cir) {
        Component c = RonovaNames.display((ServerPlayer) (Object) this);
        // A null from RonovaNames leaves the vanilla tab name as it was.
        if (c != null) cir.setReturnValue(c);
    }
}
