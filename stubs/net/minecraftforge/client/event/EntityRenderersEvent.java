// Stand-in for Forge's EntityRenderersEvent: model layer definitions, entity renderers and player render layers are collected.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityRenderersEvent {
    private EntityRenderersEvent() { }

    public static final class RegisterLayerDefinitions {
        public static final EventBus<RegisterLayerDefinitions> BUS = EventBus.create(RegisterLayerDefinitions.class);
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            if (layers.putIfAbsent(location, definition) != null) throw new IllegalArgumentException("Model layer " + location + " is already registered");
        }

        /** Host side: every registered definition. */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() { return new LinkedHashMap<>(layers); }
    }

    public static final class RegisterRenderers {
        public static final EventBus<RegisterRenderers> BUS = EventBus.create(RegisterRenderers.class);

        /** Goes straight to the game's renderer providers. */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }
    }

    /** Render layers may be added to the built renderers; the host passes its player renderers and model set. */
    public static final class AddLayers {
        public static final EventBus<AddLayers> BUS = EventBus.create(AddLayers.class);
        private final Map<PlayerModelType, AvatarRenderer<?>> playerRenderers;
        private final EntityModelSet models;

        public AddLayers(Map<PlayerModelType, AvatarRenderer<?>> playerRenderers, EntityModelSet models) {
            this.playerRenderers = playerRenderers;
            this.models = models;
        }

        public Set<PlayerModelType> getModelTypes() { return playerRenderers.keySet(); }
        public AvatarRenderer<?> getPlayerRenderer(PlayerModelType type) { return playerRenderers.get(type); }
        public EntityModelSet getEntityModels() { return models; }
    }
}
