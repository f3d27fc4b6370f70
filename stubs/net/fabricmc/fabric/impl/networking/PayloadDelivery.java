// Stand-in for Fabric API's networking internals: the hooks through which the host's connection carries payloads.
package net.fabricmc.fabric.impl.networking;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Set by the host (the start). Sending goes through these; arrival comes back through
 * ServerPlayNetworking.receive and ClientPlayNetworking.receive.
 */
public final class PayloadDelivery {
    /** Carries a clientbound payload to the player's client; null while no client is connected. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> toClient;
    /** Carries a serverbound payload from the local client to the server; null while not connected. */
    public static volatile Consumer<CustomPacketPayload> toServer;
    /** Whether a player has a client at the other end (a bot or a client-less player has none). */
    public static volatile Predicate<ServerPlayer> hasClient = p -> true;

    private PayloadDelivery() { }
}
