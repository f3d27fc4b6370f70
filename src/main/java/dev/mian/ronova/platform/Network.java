package dev.mian.ronova.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface Network {

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Check canSendToServer first when the server might not accept this payload type.
     */
    void sendToServer(CustomPacketPayload payload);

    /** True when the current client connection will accept packets of this type. */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);
}
