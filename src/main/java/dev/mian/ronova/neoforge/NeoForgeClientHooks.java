/*
 * Collects client registrations in static lists and maps through the ClientHooks methods, then
 * hands them to NeoForge when the matching mod-bus events fire. attach only adds listeners; each
 * listener reads its collection at the moment its event fires, so anything added after that event
 * has fired is never registered. The tick, join and disconnect hooks are the exception: they add a
 * game-bus listener straight away. configScreen stands apart and only binds the config screen
 * factory to the mod container.
 */
package dev.mian.ronova.neoforge;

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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge client wiring: the config screen and every client mod-bus registration are collected here. */
public final class NeoForgeClientHooks implements ClientHooks {

    /**
     * Insertion-ordered so HUD layers reach the event in the order they were added; adding an id a
     * second time replaces its layer but keeps its first position.
     */
    private static final Map<Identifier, HudLayer> HUD = new LinkedHashMap<>();
    private static final List<KeyMapping.Category> KEY_CATEGORIES = new ArrayList<>();
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> MODEL_LAYERS = new LinkedHashMap<>();
    /**
     * Each factory is called once per player skin renderer when AddLayers fires, so it builds a
     * separate layer instance for each renderer.
     */
    private static final List<AvatarLayerFactory> AVATAR_LAYERS = new ArrayList<>();
    /**
     * Deferred renderer registrations, each a closure that calls the event when RegisterRenderers
     * fires.
     */
    private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS = new ArrayList<>();
    private static final List<Consumer<RegisterParticleProvidersEvent>> PARTICLES = new ArrayList<>();

    /** Registers the config screen as the mod's {@link IConfigScreenFactory}. */
    static void configScreen(ModContainer container) {
        // The factory ignores the container argument and builds a new screen with the given parent
        // on every call.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (c, parent) -> new RonovaConfigScreen(parent));
    }

    /** Called once from the NeoForge client bootstrap, after common init. */
    static void attach(IEventBus modBus) {
        // Each HUD layer is registered above all layers present at that moment, so later-added
        // entries stack on top of earlier ones.
        modBus.addListener((RegisterGuiLayersEvent e) -> HUD.forEach((id, layer) -> e.registerAboveAll(id, layer::render)));
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            // Categories go in before the key mappings so that keys referring to them find them
            // already registered.
            KEY_CATEGORIES.forEach(e::registerCategory);
            KEYS.forEach(e::register);
        });
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) ->
                MODEL_LAYERS.forEach((loc, def) -> e.registerLayerDefinition(loc, def::get)));
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
            // Walks every player model type the event offers; a type without a player renderer is
            // skipped instead of failing.
            for (PlayerModelType skin : e.getSkins()) {
                AvatarRenderer<?> renderer = e.getPlayerRenderer(skin);
                if (renderer == null) continue;
                for (AvatarLayerFactory f : AVATAR_LAYERS) addLayer(renderer, f.create(renderer, e.getEntityModels()));
            }
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> RENDERERS.forEach(r -> r.accept(e)));
        modBus.addListener((RegisterParticleProvidersEvent e) -> PARTICLES.forEach(r -> r.accept(e)));
    }

    /**
     * Raw types let a layer built for one renderer's generic parameters be added to the
     * wildcard-typed AvatarRenderer without a compile error.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayer(AvatarRenderer renderer, RenderLayer layer) {
        renderer.addLayer(layer);
    }

    /**
     * Runs on the Post phase, so the listener sees each client tick after it has completed, and
     * always gets the Minecraft singleton instead of event data.
     */
    @Override public void onClientTick(Consumer<Minecraft> listener) { NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> listener.accept(Minecraft.getInstance())); }
    @Override public void onClientJoin(Consumer<Minecraft> listener) { NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> listener.accept(Minecraft.getInstance())); }
    @Override public void onClientDisconnect(Consumer<Minecraft> listener) { NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> listener.accept(Minecraft.getInstance())); }

    @Override public void addHudLayer(Identifier id, HudLayer layer) { HUD.put(id, layer); }
    @Override public void registerKeyCategory(KeyMapping.Category category) { KEY_CATEGORIES.add(category); }
    @Override public KeyMapping registerKey(KeyMapping key) { KEYS.add(key); return key; }

    @Override public void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition) { MODEL_LAYERS.put(location, definition); }
    @Override public void addAvatarLayer(AvatarLayerFactory factory) { AVATAR_LAYERS.add(factory); }

    @Override public <T extends Entity> void registerEntityRenderer(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {
        // type.get() runs only inside the event, so the supplier may be a lazy registry handle
        // that cannot be read yet when this method is called.
        RENDERERS.add((Consumer<EntityRenderersEvent.RegisterRenderers>) e -> e.registerEntityRenderer(type.get(), provider));
    }

    @Override public void registerParticleProvider(SimpleParticleType type,
            Function<SpriteSet, ParticleProvider<SimpleParticleType>> provider) {
        // provider::apply adapts the plain Function to the sprite-set provider interface the event
        // expects; the SpriteSet is supplied by the event.
        PARTICLES.add((Consumer<RegisterParticleProvidersEvent>) e -> e.registerSpriteSet(type, provider::apply));
    }
}
