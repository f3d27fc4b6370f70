// Stand-in for NeoForge's mod loading, for the start: finds the @Mod class of the mod id in META-INF/neoforge.mods.toml,
// constructs it with its mod bus (the real net.neoforged:bus) and container, posts the mod bus and game bus events,
// and carries the mod's payloads between the start's server and client.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class NeoForgeHost implements Loader {
    static {
        // The bus logs through log4j-api; without log4j-core this picks its plain console logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private IEventBus modBus;
    private ModContainer container;
    private boolean loggedIn;

    private static <E extends Event> E post(E event) { return NeoForge.EVENT_BUS.post(event); }

    private static <E extends Event & ICancellableEvent> boolean allowed(E event) { return !post(event).isCanceled(); }

    @Override
    public void load() {
        String modId = Loader.tomlModId("META-INF/neoforge.mods.toml");
        FMLEnvironment.dist = Client.present() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.setup(Game.dir);
        ModList.get().add(modId);
        OptionalMods.ids().forEach(ModList.get()::add);
        Events.allowDamage = (e, s, a) -> allowed(new LivingIncomingDamageEvent(e, s, a));
        Events.allowDeath = (e, s, a) -> allowed(new LivingDeathEvent(e, s));
        Events.entityLoad = (e, l) -> post(new EntityJoinLevelEvent(e, l));
        // The event gets only the player and drops the from and to dimensions, unlike NeoForge's
        // PlayerChangedDimensionEvent, which carries both the dimension left and the one entered.
        Events.changeLevel = (p, from, to) -> post(new PlayerEvent.PlayerChangedDimensionEvent(p));
        Events.respawn = (o, n, alive) -> post(new PlayerEvent.PlayerRespawnEvent(n));
        NetworkRegistry.link = new Link();

        modBus = BusBuilder.builder().build();
        container = new ModContainer(modId);
        construct(modClass(modId));
        // One RegisterEvent per registry: blocks first, then items (block items name their block), then the rest.
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        for (var f : BuiltInRegistries.class.getFields())
            if (Modifier.isStatic(f.getModifiers()) && Registry.class.isAssignableFrom(f.getType())) {
                try {
                    Registry<?> r = (Registry<?>) f.get(null);
                    if (!registries.contains(r)) registries.add(r);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        for (Registry<?> r : registries) modBus.post(new RegisterEvent(r));
        modBus.post(new RegisterPayloadHandlersEvent());
    }


    /** The class in the mod's jar annotated @Mod(modId), found by reading each class file as NeoForge's scan does. */
    static String modClass(String modId) {
        String desc = "L" + Mod.class.getName().replace('.', '/') + ";";
        List<String> found = new ArrayList<>();
        Path root = Start.modRoot();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                    String name;
                    @Override public void visit(int v, int a, String n, String s, String sup, String[] i) { name = n; }
                    @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) {
                        return !d.equals(desc) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String key, Object value) {
                                if (key.equals("value") && modId.equals(value)) found.add(name.replace('/', '.'));
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This demands exactly one @Mod class for the id and never reads its dist value, unlike
        // NeoForge, which can construct several @Mod classes for one mod id, each filtered by the
        // dist it names.
        if (found.size() != 1) throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + found);
        return found.get(0);
    }

    /** Constructs the mod class, passing the mod bus, the container and the dist by parameter type. */
    private void construct(String name) {
        try {
            Class<?> main = Class.forName(name, true, Game.class.getClassLoader());
            Constructor<?>[] ctors = main.getConstructors();
            if (ctors.length != 1) throw new IllegalStateException(name + " needs exactly one public constructor");
            Class<?>[] types = ctors[0].getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.getDist();
                else throw new IllegalStateException(name + ": cannot pass a " + types[i].getName() + " to its constructor");
            }
            ctors[0].newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + name, e);
        }
    }

    @Override
    public void loadClient() {
        Minecraft mc = Minecraft.getInstance();
        modBus.post(new RegisterKeyMappingsEvent());
        // Layer definitions are baked into the client's model set before any renderer is built from it.
        EntityRenderDispatcher renderers = mc.getEntityRenderDispatcher();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions()).layers()
                .forEach((loc, def) -> renderers.getModelSet().register(loc, def.get()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // The stand-in client has one player renderer, the wide one.
        modBus.post(new EntityRenderersEvent.AddLayers(Map.of(PlayerModelType.WIDE, renderers.getPlayerRenderer()), renderers.getModelSet()));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new RegisterGuiLayersEvent());
    }

    /** The mod's config screen over {@code parent} (as NeoForge's mods list opens it), or null when it has none. */
    @Override
    public Screen configScreen(Screen parent) {
        return container == null ? null
                : container.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(container, parent)).orElse(null);
    }

    @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) { post(new RegisterCommandsEvent(d)); }
    /**
     * The body is empty, so no ServerStartingEvent reaches the game bus, unlike NeoForge, which
     * fires one while the server starts.
     */
    @Override public void serverStarting(MinecraftServer s) { }
    @Override public void serverStarted(MinecraftServer s) { post(new ServerStartedEvent(s)); }

    @Override
    public void serverTick(MinecraftServer s, Runnable tick) {
        post(new ServerTickEvent.Pre(s));
        tick.run();
        post(new ServerTickEvent.Post(s));
    }

    @Override public void serverStopping(MinecraftServer s) { post(new ServerStoppingEvent(s)); }

    @Override
    public void serverStopped(MinecraftServer s) {
        logOut();
        post(new ServerStoppedEvent(s));
    }

    @Override public void join(ServerPlayer p) { post(new PlayerEvent.PlayerLoggedInEvent(p)); }

    @Override
    public void leave(ServerPlayer p) {
        if (p == Game.dev) logOut();
        post(new PlayerEvent.PlayerLoggedOutEvent(p));
    }

    @Override
    public void clientTick(Runnable tick) {
        Minecraft mc = Game.client();
        if (!loggedIn && mc != null && mc.player != null && mc.getConnection() != null && Game.dev != null) {
            // The channels both sides registered are agreed on before the client counts as logged in.
            NetworkRegistry.channels().forEach(mc.getConnection()::addChannel);
            loggedIn = true;
            post(new ClientPlayerNetworkEvent.LoggingIn());
        }
        post(new ClientTickEvent.Pre());
        tick.run();
        post(new ClientTickEvent.Post());
    }

    private void logOut() {
        if (!loggedIn) return;
        loggedIn = false;
        post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** The start's connection: Dev's client is the one client; payloads cross through Game.wire. */
    private static final class Link implements NetworkRegistry.Link {
        @Override public boolean hasClient(ServerPlayer player) { return player != null && player == Game.dev; }
        @Override public ServerPlayer clientSender() { return Game.dev; }

        @Override
        public Player clientPlayer() {
            Minecraft mc = Game.client();
            return mc == null ? null : mc.player;
        }

        @Override
        public CustomPacketPayload carry(String direction, CustomPacketPayload payload,
                StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec) {
            return Game.wire(direction.equals("clientbound") ? "s2c" : "c2s", payload, codec);
        }

        @Override
        public void arrive(boolean onClient, Runnable handling) {
            if (onClient) Game.toClient(handling);
            else Game.toServer(handling);
        }
    }
}
