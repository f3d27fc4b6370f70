// Stand-in for Forge's mod loading, for the start: constructs the @Mod class that META-INF/mods.toml names with its
// loading context, posts the mod bus and game bus events, and carries the mod's channel payloads between server and client.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.Channel;
import net.minecraftforge.registries.RegisterEvent;

public final class ForgeHost implements Loader {
    /** The mod's entry class; its @Mod value must equal the mod id in mods.toml. */
    static final String ENTRY = "dev.mian.ronova.forge.RonovaForge";

    /** The key mappings and HUD layers that the client events collected. */
    public static List<KeyMapping> keys = List.of();
    public static final ForgeLayeredDraw HUD = new ForgeLayeredDraw();

    private FMLJavaModLoadingContext context;
    private boolean loggedIn;

    @Override
    public void load() {
        String modId = Loader.tomlModId("META-INF/mods.toml");
        ModList.add(modId);
        OptionalMods.ids().forEach(ModList::add);
        FMLPaths.gameDir = Game.dir;
        // A client only when the jar holds the mod's client.
        FMLEnvironment.dist = Client.present() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Channel.wire = new Wire();
        Events.allowDamage = (e, s, a) -> !LivingAttackEvent.BUS.post(new LivingAttackEvent(e, s, a));
        Events.allowDeath = (e, s, a) -> !LivingDeathEvent.BUS.post(new LivingDeathEvent(e, s));
        Events.entityLoad = (e, l) -> EntityJoinLevelEvent.BUS.post(new EntityJoinLevelEvent(e, l));
        Events.changeLevel = (p, from, to) -> PlayerEvent.PlayerChangedDimensionEvent.BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p));
        // The respawn's alive flag (left the End) is dropped here, while Forge's
        // PlayerRespawnEvent reports it through isEndConquered().
        Events.respawn = (o, n, alive) -> PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(n));

        context = new FMLJavaModLoadingContext(modId, BusGroup.create(modId));
        try {
            // One fixed class is loaded by name here, while Forge finds every class annotated @Mod
            // in the mod's jars.
            Class<?> main = Class.forName(ENTRY, true, ForgeHost.class.getClassLoader());
            Mod mod = main.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId))
                throw new IllegalStateException(ENTRY + " is not annotated @Mod(\"" + modId + "\")");
            main.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + ENTRY, e);
        }
        // Blocks before items (block items name their block); creative tabs last (they list items).
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.CREATIVE_MODE_TAB))
            RegisterEvent.getBus(context.getModBusGroup()).post(new RegisterEvent(r));
    }


    /** The client events, posted as the client starts; what they collect goes into the stand-in client. */
    @Override
    public void loadClient() {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        RegisterKeyMappingsEvent.BUS.post(keyEvent);
        keys = keyEvent.mappings();

        var layerEvent = new EntityRenderersEvent.RegisterLayerDefinitions();
        EntityRenderersEvent.RegisterLayerDefinitions.BUS.post(layerEvent);
        layerEvent.layers().forEach((loc, def) -> dispatcher.getModelSet().register(loc, def.get()));

        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        // Layers go onto the player renderer when the dispatcher builds it (it builds one, of the wide model).
        EntityRenderDispatcher.ON_CREATE.add((type, renderer) -> {
            if (type == null && renderer instanceof AvatarRenderer<?> avatar)
                EntityRenderersEvent.AddLayers.BUS.post(new EntityRenderersEvent.AddLayers(
                        Map.of(PlayerModelType.WIDE, avatar), dispatcher.getModelSet()));
        });

        RegisterParticleProvidersEvent particleEvent = new RegisterParticleProvidersEvent();
        RegisterParticleProvidersEvent.BUS.post(particleEvent);
        particleEvent.providers().forEach((type, registration) -> {
            Function<SpriteSet, ParticleProvider<SimpleParticleType>> factory = registration::create;
            mc.particleEngine.register(type, factory);
        });

        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(HUD));
        Hud.LAYERS.add(HUD::render);
    }

    /** Host side: the mod's config screen over {@code parent}, or null when it registered none. */
    @Override
    public Screen configScreen(Screen parent) {
        var factory = context == null ? null : context.getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        return factory == null ? null : factory.screenFunction().apply(parent);
    }

    @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) { RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(d)); }
    /**
     * No ServerStartingEvent is posted in this stub, though Forge posts one as the server starts.
     */
    @Override public void serverStarting(MinecraftServer s) { }
    @Override public void serverStarted(MinecraftServer s) { ServerStartedEvent.BUS.post(new ServerStartedEvent(s)); }
    @Override
    public void serverTick(MinecraftServer s, Runnable tick) {
        tick.run();
        // Only the Post phase fires here, while Forge also posts TickEvent.ServerTickEvent.Pre
        // before the tick.
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(s));
    }
    @Override public void serverStopping(MinecraftServer s) { ServerStoppingEvent.BUS.post(new ServerStoppingEvent(s)); }

    @Override
    public void serverStopped(MinecraftServer s) {
        logOut();
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(s));
    }

    @Override
    public void join(ServerPlayer player) { PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)); }

    @Override
    public void leave(ServerPlayer player) {
        if (player == Game.dev) logOut();
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void clientTick(Runnable tick) {
        // The client's player has logged in by its first tick after Dev joined.
        if (!loggedIn && Game.dev != null) {
            loggedIn = true;
            ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
        tick.run();
        // As on the server side, only the Post phase fires, with no ClientTickEvent.Pre, which
        // Forge also posts.
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    private void logOut() {
        if (!loggedIn) return;
        loggedIn = false;
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** The link between the start's server and its one client, whose player is Dev. */
    private static final class Wire implements Channel.Wire {
        @Override
        public boolean present(Connection c, boolean clientbound) {
            ServerPlayer dev = Game.dev;
            return dev != null && c.isConnected() && (!clientbound || Client.running() && c == dev.connection.getConnection());
        }

        @Override
        public <P extends CustomPacketPayload> void carry(Connection c, boolean clientbound, P payload,
                                                          StreamCodec<RegistryFriendlyByteBuf, P> codec, BiConsumer<P, ServerPlayer> arrive) {
            if (!present(c, clientbound)) return;
            ServerPlayer from = Game.dev;
            P got = Game.wire(clientbound ? "s2c" : "c2s", payload, codec);
            if (clientbound) Game.toClient(() -> arrive.accept(got, null));
            else Game.toServer(() -> arrive.accept(got, from));
        }
    }
}
