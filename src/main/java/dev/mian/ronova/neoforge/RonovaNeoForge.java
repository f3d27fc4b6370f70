package dev.mian.ronova.neoforge;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.RonovaClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * NeoForge entry point. {@link Mod} makes it a mod; {@link IEventBus} is the mod event bus for
 * every registry binding, hook, and payload registration below.
 */
@Mod("ronova")
public final class RonovaNeoForge {

    public RonovaNeoForge(IEventBus modBus, ModContainer container) {
        // Bind the platform first: nothing below may register a thing or touch the network before
        // these are in place.
        NeoForgePlatform.attach(modBus);
        // Payload registration is attached before Ronova.init, so its listener is in place before
        // anything sends.
        NeoForgeNetwork.attach(modBus);
        // Runs after both attaches, so the registrations it makes are queued before any
        // RegisterEvent fires.
        Ronova.init();
        // Client hooks and the config screen are only wired up on the client dist.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClientHooks.attach(modBus);
            NeoForgeClientHooks.configScreen(container);
            // Runs after the client hooks are attached, so its HUD, key and renderer registrations
            // are collected before their events fire.
            RonovaClient.init();
        }
    }
}
