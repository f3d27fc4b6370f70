// Stand-in for Fabric Loader's launch of the mod: reads fabric.mod.json, calls its main then its client
// entrypoints, and fires Fabric API's events when the stand-in game reaches each step.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadDelivery;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

public final class FabricHost implements Loader {
    private JsonObject meta;

    /** Fabric API's client command tree: a typed command it knows runs on the client. */
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    /** The entrypoints of one kind that fabric.mod.json names, constructed. */
    private List<Object> entrypoints(String kind) throws Exception {
        List<Object> out = new ArrayList<>();
        var list = meta.getAsJsonObject("entrypoints").getAsJsonArray(kind);
        if (list == null) return out;
        for (JsonElement e : list) {
            // Only a class name with a public no-argument constructor works here, and an object
            // entry's "adapter" is ignored, while Fabric Loader's default adapter also accepts
            // Class::field and Class::method references and honours other adapters.
            String name = e.isJsonPrimitive() ? e.getAsString() : e.getAsJsonObject().get("value").getAsString();
            out.add(Class.forName(name, true, Game.class.getClassLoader()).getConstructor().newInstance());
        }
        return out;
    }

    @Override
    public void load() {
        try (var in = Game.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            meta = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
            FabricLoader.getInstance().setup(Game.dir, EnvType.CLIENT);
            FabricLoader.getInstance().addMod(meta.get("id").getAsString());
            OptionalMods.ids().forEach(FabricLoader.getInstance()::addMod);
            Events.allowDamage = (e, s, a) -> ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(e, s, a);
            Events.allowDeath = (e, s, a) -> ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(e, s, a);
            Events.deathBeforeTotem = true;
            Events.entityLoad = (e, l) -> ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, l);
            Events.changeLevel = (p, from, to) -> ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(p, from, to);
            Events.respawn = (o, n, alive) -> ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(o, n, alive);
            PayloadDelivery.hasClient = p -> p == Game.dev;
            PayloadDelivery.toClient = (p, payload) -> {
                var decoded = Game.wire("s2c", payload, PayloadTypeRegistry.clientboundPlay().get(payload.type().id()).codec());
                Game.toClient(() -> ClientPlayNetworking.receive(Game.client(), decoded));
            };
            PayloadDelivery.toServer = payload -> {
                var decoded = Game.wire("c2s", payload, PayloadTypeRegistry.serverboundPlay().get(payload.type().id()).codec());
                Game.toServer(() -> ServerPlayNetworking.receive(Game.dev, decoded));
            };
            for (Object o : entrypoints("main")) if (o instanceof ModInitializer m) m.onInitialize();
        } catch (Exception e) {
            throw new IllegalStateException("fabric: cannot load the mod", e);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadClient() {
        try {
            for (Object o : entrypoints("client")) if (o instanceof ClientModInitializer c) c.onInitializeClient();
        } catch (Exception e) {
            throw new IllegalStateException("fabric: cannot load the mod's client", e);
        }
        // What Fabric API's registries hold reaches the client as its own hooks would take it.
        Minecraft mc = Game.client();
        Hud.LAYERS.add(HudElementRegistry::render);
        EntityRendererRegistry.getAll().forEach((type, provider) -> EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider));
        ModelLayerRegistry.getAll().forEach((loc, def) -> mc.getEntityRenderDispatcher().getModelSet().register(loc, def.createModelData()));
        ParticleProviderRegistry.getInstance().getAll().forEach((type, provider) -> mc.particleEngine.register(type, provider::create));
        EntityRenderDispatcher.ON_CREATE.add((type, renderer) -> {
            if (renderer instanceof LivingEntityRenderer living)
                LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(type == null ? EntityType.PLAYER : (EntityType) type,
                        living, living::addLayer, mc.getEntityRenderDispatcher().context());
        });
        // The second argument is null in this stub, while Fabric API hands the callback a
        // CommandBuildContext, so a command that builds registry-backed arguments from it gets
        // nothing to build them from.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
    }

    /** As Fabric API does: a command whose first word the client's tree knows runs there, its replies in the client's chat. */
    @Override
    public boolean clientCommand(String command) {
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        Minecraft mc = Game.client();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override public void sendFeedback(Component message) { mc.getConnection().display.accept("chat: " + message.getString()); }
            // Errors show here exactly as feedback does, while Fabric API's client source shows
            // them styled red.
            @Override public void sendError(Component message) { sendFeedback(message); }
            @Override public Minecraft getClient() { return mc; }
        };
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }

    /** As Mod Menu's mod list does: the mod's "modmenu" entrypoint gives the config screen over the list. */
    @Override
    public Screen configScreen(Screen parent) {
        try {
            for (Object o : entrypoints("modmenu")) if (o instanceof ModMenuApi api) return api.getModConfigScreenFactory().create(parent);
        } catch (Exception e) {
            throw new IllegalStateException("fabric: cannot load the mod's modmenu entrypoint", e);
        }
        return null;
    }

    @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        // The build context is null and the selection is always INTEGRATED here, even when no
        // client runs, while Fabric API passes the server's registry context and DEDICATED on a
        // dedicated server.
        CommandRegistrationCallback.EVENT.invoker().register(d, null, Commands.CommandSelection.INTEGRATED);
    }
    @Override public void serverStarting(MinecraftServer s) { ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(s); }
    @Override public void serverStarted(MinecraftServer s) { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(s); }
    @Override public void serverTick(MinecraftServer s, Runnable tick) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(s);
        tick.run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(s);
    }
    @Override public void serverStopping(MinecraftServer s) {
        Minecraft mc = Game.client();
        if (joined) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(s);
    }
    @Override public void serverStopped(MinecraftServer s) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(s); }
    /**
     * The packet sender is null here, unlike Fabric API, which passes one for sending payloads
     * back to the joining player.
     */
    @Override public void join(ServerPlayer p) { ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, null, p.level().getServer()); }
    @Override public void leave(ServerPlayer p) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, p.level().getServer()); }
    private boolean joined;

    @Override public void clientTick(Runnable tick) {
        Minecraft mc = Game.client();
        if (!joined && mc.player != null) {
            joined = true;
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), ClientPlayNetworking::send, mc);
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(Game.client());
        tick.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Game.client());
    }
}
