/*
 * Creates one Forge channel per payload type, named by the type's id, and stores it in CHANNELS so
 * the send methods can find a payload's channel by its type id. init() has to run before anything
 * is sent: it builds three serverbound channels (ability request, realm target, config edit),
 * whose handlers act only when the sender is a ServerPlayer, and seven clientbound channels that
 * hand payloads to the client effect, status, config, aim and doppel code. mainThread wraps every
 * handler so the real work is queued with enqueueWork. When the remote side lacks a channel,
 * sending is skipped; on the server this is logged once per payload type.
 */
package dev.mian.ronova.forge;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.config.ClientConfig;
import dev.mian.ronova.client.fx.AfterlifeStrikeFx;
import dev.mian.ronova.client.fx.ClientFx;
import dev.mian.ronova.client.fx.RealmSoulsFx;
import dev.mian.ronova.client.look.Doppel;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.net.AfterlifeRestorePayload;
import dev.mian.ronova.net.AimInfoPayload;
import dev.mian.ronova.net.ConfigEditPayload;
import dev.mian.ronova.net.ConfigSyncPayload;
import dev.mian.ronova.net.DoppelPayload;
import dev.mian.ronova.net.RealmSoulsPayload;
import dev.mian.ronova.net.RealmTargetPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.net.RonovaStatusPayload;
import dev.mian.ronova.platform.Network;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;

/// Forge networking via ChannelBuilder: one optional channel per
/// payload type, registered at mod construction. All handlers are
/// enqueued onto the main thread.
public final class ForgeNetwork implements Network {

    /// Wire-format version of the payload channels.
    private static final int PROTOCOL = 1;

    /**
     * Keyed by payload type id and filled by init(); a second registration under the same id would
     * replace the earlier channel. The concurrent map lets lookups run without extra locking.
     */
    private static final Map<Identifier, Channel<CustomPacketPayload>> CHANNELS
            = new ConcurrentHashMap<>();
    /**
     * Payload ids that have already been warned about; Set.add returns true only the first time,
     * which limits the warning to one per id.
     */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Registers 3 serverbound and 7 clientbound channels; the log reports CHANNELS.size(), which
     * is 10 when every type id is distinct.
     */
    static void init() {
        serverbound(AbilityRequestPayload.TYPE, AbilityRequestPayload.CODEC,
                (payload, ctx) -> {
                    // The pattern match is false when the sender is null or not a ServerPlayer, so
                    // such requests are dropped without a reply.
                    if (ctx.getSender() instanceof ServerPlayer p) {
                        RonovaNetworking.handleAbilityRequest(p, payload);
                    }
                });
        serverbound(RealmTargetPayload.TYPE, RealmTargetPayload.CODEC,
                (payload, ctx) -> {
                    if (ctx.getSender() instanceof ServerPlayer p) {
                        RonovaNetworking.handleRealmTarget(p, payload);
                    }
                });
        // Minecraft.getInstance() is read when the queued work runs, not when the channel is
        // built.
        clientbound(AbilityFxPayload.TYPE, AbilityFxPayload.CODEC,
                (payload, ctx) -> ClientFx.handle(Minecraft.getInstance(), payload));
        clientbound(RonovaStatusPayload.TYPE, RonovaStatusPayload.CODEC,
                (payload, ctx) -> ClientRonovaStatus.handle(payload));
        clientbound(RealmSoulsPayload.TYPE, RealmSoulsPayload.CODEC,
                (payload, ctx) -> RealmSoulsFx.handle(payload));
        clientbound(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC,
                (payload, ctx) -> ClientConfig.onSync(payload));
        clientbound(AimInfoPayload.TYPE, AimInfoPayload.CODEC,
                (payload, ctx) -> AimAssist.onInfo(payload));
        clientbound(DoppelPayload.TYPE, DoppelPayload.CODEC,
                (payload, ctx) -> Doppel.onPayload(payload));
        clientbound(AfterlifeRestorePayload.TYPE, AfterlifeRestorePayload.CODEC,
                (payload, ctx) -> AfterlifeStrikeFx.onRestore(Minecraft.getInstance(), payload));
        serverbound(ConfigEditPayload.TYPE, ConfigEditPayload.CODEC,
                (payload, ctx) -> {
                    if (ctx.getSender() instanceof ServerPlayer p) {
                        // Only the key and value are passed on; RonovaConfig.handleEdit receives
                        // the sending player to act on.
                        RonovaConfig.handleEdit(p, payload.key(), payload.value());
                    }
                });
        Ronova.LOGGER.info("ronova: registered {} payload channels (forge)",
                CHANNELS.size());
    }

    private static <T extends CustomPacketPayload> void serverbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        // Each channel carries a single payload type in a single direction during the play phase,
        // tagged with PROTOCOL.
        CHANNELS.put(type.id(), ChannelBuilder.named(type.id())
                .networkProtocolVersion(PROTOCOL)
                .optional() // peers without the mod can still connect
                .payloadChannel()
                .play()
                .serverbound()
                .add(type, cast(codec), mainThread(handler))
                .build());
    }

    /**
     * Identical to serverbound except that the channel is built clientbound.
     */
    private static <T extends CustomPacketPayload> void clientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        CHANNELS.put(type.id(), ChannelBuilder.named(type.id())
                .networkProtocolVersion(PROTOCOL)
                .optional()
                .payloadChannel()
                .play()
                .clientbound()
                .add(type, cast(codec), mainThread(handler))
                .build());
    }

    // Narrows a codec over a buffer supertype to the exact buffer type
    // the channel expects; it only ever receives that buffer type.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> cast(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // The raw cast compiles because of type erasure and adds no runtime check; it holds
        // because the channel only passes RegistryFriendlyByteBuf buffers.
        return (StreamCodec) codec;
    }

    private static <T> BiConsumer<T, CustomPayloadEvent.Context> mainThread(
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        // The handler is queued onto the main thread, but setPacketHandled(true) runs at once,
        // before that work, so the packet is marked consumed even if the queued handler later
        // throws.
        return (payload, ctx) -> {
            ctx.enqueueWork(() -> handler.accept(payload, ctx));
            ctx.setPacketHandled(true);
        };
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The lookup uses the payload's own type id, so only payload types that init() registered
        // can be sent.
        Channel<CustomPacketPayload> channel = CHANNELS.get(payload.type().id());
        if (channel == null
                || !channel.isRemotePresent(player.connection.getConnection())) {
            // vanilla client or no payload channels: feature quietly
            // skipped. Logged once per payload type so a missing
            // channel doesn't spam
            if (WARNED.add(payload.type().id())) {
                Ronova.LOGGER.warn(
                        "ronova: client {} has no channel {}, not sending (logged once per payload)",
                        player.getScoreboardName(), payload.type().id());
            }
            return;
        }
        // PacketDistributor.PLAYER.with(player) sends to this one player's connection.
        channel.send(payload, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Null when the client has no active server connection; the payload is then dropped.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        Channel<CustomPacketPayload> channel = CHANNELS.get(payload.type().id());
        // A missing connection or channel drops the payload without a log. Unlike sendToPlayer,
        // this path does not check isRemotePresent, so callers can use canSendToServer first.
        if (connection != null && channel != null) {
            channel.send(payload, connection.getConnection());
        }
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        Channel<CustomPacketPayload> channel = CHANNELS.get(type.id());
        // True only when connected, the type was registered by init(), and the server reports the
        // same channel.
        return connection != null && channel != null
                && channel.isRemotePresent(connection.getConnection());
    }
}
