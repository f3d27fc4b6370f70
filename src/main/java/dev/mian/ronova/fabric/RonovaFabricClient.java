/*
 * Registers a client receiver for each clientbound payload type the common entrypoint registers,
 * routing each to its client-side handler. It then runs the shared client initializer. The effects
 * and afterlife handlers also get the client instance from the receiver context; the others get
 * only the payload.
 */
package dev.mian.ronova.fabric;

import dev.mian.ronova.Dev;
import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.RonovaClient;
import dev.mian.ronova.client.config.ClientConfig;
import dev.mian.ronova.client.fx.AfterlifeStrikeFx;
import dev.mian.ronova.client.fx.ClientFx;
import dev.mian.ronova.client.fx.RealmSoulsFx;
import dev.mian.ronova.client.look.Doppel;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AfterlifeRestorePayload;
import dev.mian.ronova.net.AimInfoPayload;
import dev.mian.ronova.net.ConfigSyncPayload;
import dev.mian.ronova.net.DoppelPayload;
import dev.mian.ronova.net.RealmSoulsPayload;
import dev.mian.ronova.net.RonovaStatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Fabric client entrypoint. Shared logic lives in the loader-agnostic
 * {@link RonovaClient}; this class wires the networking receivers and hands off.
 */
public final class RonovaFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // These receivers depend on the payload types registered by the common entrypoint, which
        // Fabric runs before client entrypoints.
        ClientPlayNetworking.registerGlobalReceiver(AbilityFxPayload.TYPE,
                (payload, context) -> ClientFx.handle(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(RonovaStatusPayload.TYPE,
                (payload, context) -> ClientRonovaStatus.handle(payload));
        ClientPlayNetworking.registerGlobalReceiver(RealmSoulsPayload.TYPE,
                (payload, context) -> RealmSoulsFx.handle(payload));
        ClientPlayNetworking.registerGlobalReceiver(ConfigSyncPayload.TYPE,
                (payload, context) -> ClientConfig.onSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(AimInfoPayload.TYPE,
                (payload, context) -> AimAssist.onInfo(payload));
        ClientPlayNetworking.registerGlobalReceiver(DoppelPayload.TYPE,
                (payload, context) -> Doppel.onPayload(payload));
        ClientPlayNetworking.registerGlobalReceiver(AfterlifeRestorePayload.TYPE,
                (payload, context) -> AfterlifeStrikeFx.onRestore(context.client(), payload));

        // Shared client setup runs only after every receiver is wired.
        RonovaClient.init();

        // Dev-only perf command, registered by class name.
        Dev.register("dev.mian.ronova.fabric.FabricPerfCommand");
    }
}
