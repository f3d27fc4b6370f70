/*
 * Binds the shared networking code to NeoForge in two parts: attach registers every payload type
 * with its codec and handler while the mod bus runs RegisterPayloadHandlersEvent, and the Network
 * methods send payloads once registration is done. Server-bound handlers accept only packets whose
 * context player is a ServerPlayer and pass them to server-side logic; client-bound handlers pass
 * straight to client code. Sending to a player first checks that their connection has the
 * payload's channel, so clients without the mod are skipped and not sent unknown packets.
 */
package dev.mian.ronova.neoforge;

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

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge networking. All payloads are registered on the mod bus under one protocol version;
 * sends to a player whose client lacks the channel are skipped and logged once per payload.
 */
public final class NeoForgeNetwork implements Network {

    /**
     * The single version string handed to the registrar for every payload in this file.
     */
    private static final String PROTOCOL = "1";

    static void attach(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            Ronova.LOGGER.info("ronova: registering payloads (neoforge)");
            PayloadRegistrar r = event.registrar(PROTOCOL);
            r.playToServer(AbilityRequestPayload.TYPE, AbilityRequestPayload.CODEC, (p, ctx) -> {
                // Packets whose context player is not a ServerPlayer are dropped silently, here
                // and in the other server-bound handlers.
                if (ctx.player() instanceof ServerPlayer sp) RonovaNetworking.handleAbilityRequest(sp, p);
            });
            r.playToServer(RealmTargetPayload.TYPE, RealmTargetPayload.CODEC, (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) RonovaNetworking.handleRealmTarget(sp, p);
            });
            // Client-bound handlers ignore the context and pass the decoded payload on; some also
            // receive the Minecraft singleton.
            r.playToClient(AbilityFxPayload.TYPE, AbilityFxPayload.CODEC, (p, ctx) -> ClientFx.handle(Minecraft.getInstance(), p));
            r.playToClient(RonovaStatusPayload.TYPE, RonovaStatusPayload.CODEC, (p, ctx) -> ClientRonovaStatus.handle(p));
            r.playToClient(RealmSoulsPayload.TYPE, RealmSoulsPayload.CODEC, (p, ctx) -> RealmSoulsFx.handle(p));
            r.playToClient(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC, (p, ctx) -> ClientConfig.onSync(p));
            r.playToClient(AimInfoPayload.TYPE, AimInfoPayload.CODEC, (p, ctx) -> AimAssist.onInfo(p));
            r.playToClient(DoppelPayload.TYPE, DoppelPayload.CODEC, (p, ctx) -> Doppel.onPayload(p));
            r.playToClient(AfterlifeRestorePayload.TYPE, AfterlifeRestorePayload.CODEC, (p, ctx) -> AfterlifeStrikeFx.onRestore(Minecraft.getInstance(), p));
            r.playToServer(ConfigEditPayload.TYPE, ConfigEditPayload.CODEC, (p, ctx) -> {
                // Only the key and value fields of the edit reach the config code, together with
                // the sending player.
                if (ctx.player() instanceof ServerPlayer sp) RonovaConfig.handleEdit(sp, p.key(), p.value());
            });
        });
    }

    /**
     * Concurrent set of payload ids already warned about; add returns true only the first time, so
     * each id is logged once for the life of the class across all players.
     */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();

    @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Without this check the send would go to a connection that never registered the channel;
        // the guard returns early and drops the payload instead.
        if (!NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
            if (WARNED.add(payload.type().id())) {
                Ronova.LOGGER.warn("ronova: client {} has no channel {}, not sending (logged once per payload)",
                        player.getScoreboardName(), payload.type().id());
            }
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override public void sendToServer(CustomPacketPayload payload) { ClientPacketDistributor.sendToServer(payload); }

    @Override public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        var mc = Minecraft.getInstance();
        // With no connection, as on the title screen, this returns false instead of throwing;
        // otherwise it reports whether the server negotiated the given channel.
        return mc.getConnection() != null && mc.getConnection().hasChannel(type);
    }
}
