/*
 * Lets the client swap the skin a player's body is drawn with. The game's own skin lookup runs
 * first, and its result is handed to RonovaSkin.replace, which can offer a different one.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.look.RonovaSkin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The body skin a player is drawn with passes through {@link RonovaSkin#replace}
 * (heads go through {@link PlayerSkinRenderCacheMixin}).
 */
@Mixin(AbstractClientPlayer.class)
abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void ronova$bodySkin(CallbackInfoReturnable<PlayerSkin> cir) {
        PlayerSkin skin = RonovaSkin.replace((AbstractClientPlayer) (Object) this, cir.getReturnValue());
        // A null from RonovaSkin.replace keeps the game's skin. Any other value overrides the
        // return, which the cancellable RETURN injection permits.
        if (skin != null) cir.setReturnValue(skin);
    }
}
