package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.RonovaVoiceHud;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link RonovaVoiceHud} intercept subtitle packets; packets it takes are
 * cancelled before vanilla shows them as a subtitle.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientVoiceMixin {
    @Inject(method = "setSubtitleText", at = @At("HEAD"), cancellable = true)
    private void ronova$voice(ClientboundSetSubtitleTextPacket packet, CallbackInfo ci) {
        // At HEAD, a true result means the voice HUD took the text, and cancelling stops vanilla
        // from showing it as a subtitle.
        if (RonovaVoiceHud.intercept(packet.text())) ci.cancel();
    }
}
