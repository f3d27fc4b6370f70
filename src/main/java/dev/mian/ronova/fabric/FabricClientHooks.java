/*
 * Adapts the shared client hook interface to Fabric. Each method forwards its listener, key, layer
 * or provider to one Fabric client event or registry, and drops the callback arguments the shared
 * signature does not carry. No state is kept. Apart from the key category no-op, each call
 * registers one more handler, so calling a method twice registers it twice.
 */
package dev.mian.ronova.fabric;

import dev.mian.ronova.platform.ClientHooks;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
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

/** Fabric implementation of the shared client seam: each method delegates to the
 *  matching Fabric client event / registry. */
public final class FabricClientHooks implements ClientHooks {
    @Override
    public void onClientTick(Consumer<Minecraft> listener) {
        // END_CLIENT_TICK fires after each client tick; the method reference adapts the Consumer
        // to Fabric's callback type.
        ClientTickEvents.END_CLIENT_TICK.register(listener::accept);
    }

    @Override
    public void onClientJoin(Consumer<Minecraft> listener) {
        // Fabric also passes the connection handler and packet sender; only the client instance
        // reaches the listener.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> listener.accept(client));
    }

    @Override
    public void onClientDisconnect(Consumer<Minecraft> listener) {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> listener.accept(client));
    }

    @Override
    public void addHudLayer(Identifier id, HudLayer layer) {
        // addLast places the element after the HUD elements already registered, so it is drawn
        // after them.
        HudElementRegistry.addLast(id, layer::render);
    }

    @Override
    public void registerKeyCategory(KeyMapping.Category category) {
        // Nothing to register on Fabric.
    }

    @Override
    public KeyMapping registerKey(KeyMapping key) {
        return KeyMappingHelper.registerKeyMapping(key);
    }

    @Override
    public void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        ModelLayerRegistry.registerModelLayer(location, definition::get);
    }

    @Override
    public void addAvatarLayer(AvatarLayerFactory factory) {
        // The callback runs for each living entity renderer Fabric builds. The pattern check
        // attaches the factory's layer only to avatar renderers and skips every other entity type.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register(
                (entityType, renderer, helper, context) -> {
                    if ((Object) renderer instanceof AvatarRenderer<?> avatarRenderer) {
                        // The raw RenderLayer type and the unchecked cast bridge the factory's
                        // layer type to the generic parameter that register expects.
                        helper.register((RenderLayer) cast(factory.create(avatarRenderer, context.getModelSet())));
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static <L> L cast(Object layer) {
        // Unchecked: L is inferred from the call site and, because of erasure, nothing is checked
        // at this point.
        return (L) layer;
    }

    @Override
    public <T extends Entity> void registerEntityRenderer(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {
        // type.get() runs now, at registration, so the entity type supplier must already resolve
        // when this is called.
        EntityRendererRegistry.register(type.get(), provider);
    }

    @Override
    public void registerParticleProvider(
            SimpleParticleType type, Function<SpriteSet, ParticleProvider<SimpleParticleType>> provider) {
        // Fabric hands in the sprite set; the function turns it into the particle provider.
        ParticleProviderRegistry.getInstance().register(type, provider::apply);
    }
}
