/*
 * Registers every custom payload type with Fabric in both directions. It then attaches server
 * receivers for the three serverbound types, which forward the sending player and payload to
 * shared handlers, and hands off to the shared initializer. The order matters: types first,
 * because Fabric rejects a receiver for an unregistered payload type, then receivers, then
 * Ronova.init.
 */
package dev.mian.ronova.fabric;

import dev.mian.ronova.Ronova;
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

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Fabric entrypoint. The mod logic lives in the loader-agnostic {@link Ronova};
 * this class only registers the networking channels and hands off to it.
 */
public final class RonovaFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Payload types for both directions.
        PayloadTypeRegistry.serverboundPlay().register(AbilityRequestPayload.TYPE, AbilityRequestPayload.CODEC);
        // The serverbound types let the server decode what clients send, and the clientbound ones
        // let it encode what it sends.
        PayloadTypeRegistry.serverboundPlay().register(RealmTargetPayload.TYPE, RealmTargetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AbilityFxPayload.TYPE, AbilityFxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RonovaStatusPayload.TYPE, RonovaStatusPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RealmSoulsPayload.TYPE, RealmSoulsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AimInfoPayload.TYPE, AimInfoPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DoppelPayload.TYPE, DoppelPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AfterlifeRestorePayload.TYPE, AfterlifeRestorePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ConfigEditPayload.TYPE, ConfigEditPayload.CODEC);
        // Server-side receivers hand off to the shared handlers.
        ServerPlayNetworking.registerGlobalReceiver(ConfigEditPayload.TYPE, (payload, context) ->
                RonovaConfig.handleEdit(context.player(), payload.key(), payload.value()));
        // Each receiver takes the sending player from the context and passes it with the payload,
        // so the handler acts on the player who sent it.
        ServerPlayNetworking.registerGlobalReceiver(RealmTargetPayload.TYPE, (payload, context) ->
                RonovaNetworking.handleRealmTarget(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(AbilityRequestPayload.TYPE, (payload, context) ->
                RonovaNetworking.handleAbilityRequest(context.player(), payload));

        // Runs last, after every payload type and receiver is in place.
        Ronova.init();
    }
}
