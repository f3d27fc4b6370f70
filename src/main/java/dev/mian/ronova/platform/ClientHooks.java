/*
 * Declares the client-side hooks a loader implementation supplies, which Services exposes as
 * Services.Client.HOOKS. The on-methods take listeners that each receive the Minecraft client
 * instance. The add and register methods pass HUD layers, keybindings, model layers, player render
 * layers, entity renderers and particle providers on to the loader. The two nested functional
 * interfaces let callers supply HUD drawing and player layers as lambdas.
 */
package dev.mian.ronova.platform;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.EntityModelSet;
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

/**
 * Client events and registrations: HUD layers, keybindings, model layers, entity renderers and
 * particle providers.
 */
public interface ClientHooks {

    void onClientTick(Consumer<Minecraft> listener);

    void onClientJoin(Consumer<Minecraft> listener);

    void onClientDisconnect(Consumer<Minecraft> listener);

    /**
     * The identifier names the layer, and each render call gets the graphics extractor plus the
     * delta tracker for frame timing.
     */
    void addHudLayer(Identifier id, HudLayer layer);

    void registerKeyCategory(KeyMapping.Category category);

    /** Registers a keybinding and returns it. */
    KeyMapping registerKey(KeyMapping mapping);

    /** Registers a custom model layer definition. */
    void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> factory);

    /** Adds a render layer to the player model. */
    void addAvatarLayer(AvatarLayerFactory factory);

    <T extends Entity> void registerEntityRenderer(Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> provider);

    /**
     * The function receives the type's SpriteSet and returns the provider that creates particles
     * of that type.
     */
    void registerParticleProvider(SimpleParticleType type,
            Function<SpriteSet, ParticleProvider<SimpleParticleType>> provider);

    @FunctionalInterface
    interface HudLayer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    @FunctionalInterface
    interface AvatarLayerFactory {
        /**
         * Receives the player renderer the layer attaches to, and the model set from which its
         * model parts can be built.
         */
        RenderLayer<?, ?> create(AvatarRenderer<?> renderer, EntityModelSet modelSet);
    }
}
