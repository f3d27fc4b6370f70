/*
 * Implements the client hooks for Forge by collecting HUD layers, key mappings, model layer
 * definitions, avatar render layers, entity renderers and particle providers in static collections
 * as callers register them. attach() then adds one listener per matching Forge client event, and
 * each listener replays its collection when the event fires, so a registration made after an event
 * has fired is not seen by that firing. Tick, join and disconnect listeners are not buffered: they
 * subscribe straight away and are passed the Minecraft singleton. configScreen separately exposes
 * the mod's config screen through Forge's extension point.
 */
package dev.mian.ronova.forge;

import dev.mian.ronova.client.config.RonovaConfigScreen;
import dev.mian.ronova.platform.ClientHooks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/// Forge client wiring. Registrations are buffered and replayed
/// when the matching client events fire.
public final class ForgeClientHooks implements ClientHooks {

    /**
     * Keyed by layer id; the LinkedHashMap replays layers in registration order, and a second
     * addHudLayer with the same id replaces the earlier layer while keeping its original position.
     */
    private static final Map<Identifier, HudLayer> HUD = new LinkedHashMap<>();
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> MODEL_LAYERS
            = new LinkedHashMap<>();
    /**
     * Each factory is run once per player renderer in the AddLayers event, not once overall.
     */
    private static final List<AvatarLayerFactory> AVATAR_LAYERS = new ArrayList<>();
    private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS
            = new ArrayList<>();
    private static final List<Consumer<RegisterParticleProvidersEvent>> PARTICLES
            = new ArrayList<>();

    /**
     * Forge asks this factory for a screen, and the lambda builds a new RonovaConfigScreen with
     * the screen that opened it as parent.
     */
    static void configScreen(FMLJavaModLoadingContext context) {
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        parent -> new RonovaConfigScreen(parent)));
    }

    /// Attach the buffered registrations to their events.
    /// Runs once from {@link RonovaForge}.
    static void attach() {
        // Each entry is added to the layered draw under its own id, with layer::render as the draw
        // callback, in map order.
        AddGuiOverlayLayersEvent.BUS.addListener(e -> HUD.forEach((id, layer) ->
                e.getLayeredDraw().add(id, layer::render)));
        RegisterKeyMappingsEvent.BUS.addListener(e -> KEYS.forEach(e::register));
        EntityRenderersEvent.RegisterLayerDefinitions.BUS.addListener(
                e -> MODEL_LAYERS.forEach(e::registerLayerDefinition));
        // Every player model type that has a renderer gets one new layer from each factory; for
        // example, 2 model types and 3 factories add 6 layers.
        EntityRenderersEvent.AddLayers.BUS.addListener(e -> {
            for (PlayerModelType type : e.getModelTypes()) {
                AvatarRenderer<?> renderer = e.getPlayerRenderer(type);
                // A model type without a player renderer is skipped, so factories only ever
                // receive a non-null renderer.
                if (renderer == null) continue;
                for (AvatarLayerFactory f : AVATAR_LAYERS) {
                    addLayer(renderer, f.create(renderer, e.getEntityModels()));
                }
            }
        });
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(
                e -> RENDERERS.forEach(r -> r.accept(e)));
        RegisterParticleProvidersEvent.BUS.addListener(
                e -> PARTICLES.forEach(r -> r.accept(e)));
    }

    // Raw types: the factory's layer type isn't tied to the
    // renderer's type parameters.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addLayer(AvatarRenderer renderer, RenderLayer layer) {
        renderer.addLayer(layer);
    }

    @Override
    public void onClientTick(Consumer<Minecraft> listener) {
        // Post runs the listener after each client tick, passing the Minecraft singleton instead
        // of the event.
        TickEvent.ClientTickEvent.Post.BUS.addListener(
                e -> listener.accept(Minecraft.getInstance()));
    }

    @Override
    public void onClientJoin(Consumer<Minecraft> listener) {
        // Fires when the local player logs in to a server; the listener gets the Minecraft
        // singleton.
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(
                e -> listener.accept(Minecraft.getInstance()));
    }

    @Override
    public void onClientDisconnect(Consumer<Minecraft> listener) {
        // Fires when the local player logs out of a server.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(
                e -> listener.accept(Minecraft.getInstance()));
    }

    @Override
    public void addHudLayer(Identifier id, HudLayer layer) {
        HUD.put(id, layer);
    }

    @Override
    public void registerKeyCategory(KeyMapping.Category category) {
        // no-op on Forge: key mappings self-describe with their own category
    }

    @Override
    public KeyMapping registerKey(KeyMapping key) {
        // The same key is returned so callers can keep it in a field; Forge only sees it when
        // RegisterKeyMappingsEvent fires.
        KEYS.add(key);
        return key;
    }

    @Override
    public void registerModelLayer(ModelLayerLocation location,
                                   Supplier<LayerDefinition> definition) {
        // The definition supplier is passed to Forge unevaluated; a second call with the same
        // location replaces the earlier supplier.
        MODEL_LAYERS.put(location, definition);
    }

    @Override
    public void addAvatarLayer(AvatarLayerFactory factory) {
        AVATAR_LAYERS.add(factory);
    }

    @Override
    public <T extends Entity> void registerEntityRenderer(
            Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> provider) {
        // type.get() runs inside the event, not here, so a type that is only built during its
        // RegisterEvent (a ForgePlatform.registerLazy supplier throws before then) can still be
        // registered early.
        RENDERERS.add(e -> e.registerEntityRenderer(type.get(), provider));
    }

    @Override
    public void registerParticleProvider(
            SimpleParticleType type,
            Function<SpriteSet, ParticleProvider<SimpleParticleType>> provider) {
        // provider::apply adapts the Function to the provider factory Forge expects; Forge
        // supplies the sprite set for the particle type.
        PARTICLES.add(e -> e.registerSpriteSet(type, provider::apply));
    }
}
