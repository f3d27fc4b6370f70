package dev.mian.ronova.forge;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.RonovaClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/// Forge entrypoint, run at mod construction: registration plumbing
/// and the networking channels are set up before {@link Ronova#init()}.
@Mod("ronova")
public final class RonovaForge {

    public RonovaForge(FMLJavaModLoadingContext context) {
        BusGroup modBus = context.getModBusGroup();
        // The RegisterEvent listener must be on the mod bus before Ronova.init buffers its
        // registrations.
        ForgePlatform.attach(modBus);
        // Channels are built before Ronova.init, so any send or presence check it sets up finds
        // them.
        ForgeNetwork.init();
        Ronova.init();
        // ~ client side only: the client wiring touches client-only
        //   classes that must stay unloaded on a dedicated server
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientHooks.attach();
            ForgeClientHooks.configScreen(context);
            RonovaClient.init();
        }
    }
}
