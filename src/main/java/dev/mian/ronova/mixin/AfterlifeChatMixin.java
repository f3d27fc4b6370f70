package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.AfterlifeChat;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chat from the afterlife and from holders goes through {@link AfterlifeChat}; when it has
 * delivered the line itself, the normal broadcast to every player is skipped.
 */
@Mixin(PlayerList.class)
abstract class AfterlifeChatMixin {

    @Inject(method = "broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;"
            + "Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/ChatType$Bound;)V",
            at = @At("HEAD"), cancellable = true)
    private void ronova$afterlifeChat(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound chatType,
                                      CallbackInfo ci) {
        if (AfterlifeChat.handle(message, sender, chatType)) ci.cancel();
    }
}
