// Stand-in for NeoForge's EntityRenderersEvent: posted on the mod bus; model layers, entity renderers and player layers.
package net.neoforged.neoforge.client.event;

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
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            if (layers.putIfAbsent(location, definition) != null) throw new IllegalArgumentException("Model layer " + location + " is already registered");
        }

        /** Loader side: every registered definition. */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() { return new LinkedHashMap<>(layers); }
    }

    /** Providers go into the game's own table of entity renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * NeoForge's event also registers block entity renderers; this stub handles entity types
         * only.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }
    }

    /** The loader passes the player renderers it built, by skin, and the baked model set. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerModelType, AvatarRenderer<?>> players;
        private final EntityModelSet models;

        /**
         * Unlike NeoForge's, this gives no renderer context and no renderers for non-player entity
         * types.
         */
        public AddLayers(Map<PlayerModelType, AvatarRenderer<?>> players, EntityModelSet models) { this.players = players; this.models = models; }

        public Set<PlayerModelType> getSkins() { return players.keySet(); }
        public AvatarRenderer<?> getPlayerRenderer(PlayerModelType skin) { return players.get(skin); }
        public EntityModelSet getEntityModels() { return models; }
    }
}
