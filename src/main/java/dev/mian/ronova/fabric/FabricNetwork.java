package dev.mian.ronova.fabric;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric networking over the Fabric API. Payload types and receivers are registered by
 * {@link RonovaFabric} and {@link RonovaFabricClient}; sends to a player whose client lacks the
 * channel are skipped and logged once per payload.
 */
public final class FabricNetwork implements Network {

    /**
     * Keyed by payload id, not by player, so each id is warned about once for the whole run.
     */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();

    @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // A client without the mod (or without a receiver for this type) is skipped, so nothing is
        // sent that it cannot receive.
        if (!ServerPlayNetworking.canSend(player, payload.type())) {
            if (WARNED.add(payload.type().id())) {
                Ronova.LOGGER.warn("ronova: client {} has no channel {}, not sending (logged once per payload)",
                        player.getScoreboardName(), payload.type().id());
            }
            return;
        }
        ServerPlayNetworking.send(player, payload);
    }

    @Override public void sendToServer(CustomPacketPayload payload) {
        // Quietly a no-op when not connected or the server lacks the channel; Fabric would throw.
        if (ClientPlayNetworking.canSend(payload.type())) ClientPlayNetworking.send(payload);
    }

    @Override public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // False before joining a world or when the server has no receiver for this type.
        return ClientPlayNetworking.canSend(type);
    }
}
