// Stand-in for Minecraft's EntityRenderDispatcher: finds (and builds once) each entity's renderer; players get AvatarRenderer.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** Told of every renderer built (with its entity type, null for players), e.g. to add layers. */
    public static final List<BiConsumer<EntityType<?>, EntityRenderer<?, ?>>> ON_CREATE = new ArrayList<>();
    private final EntityModelSet modelSet = new EntityModelSet();
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, modelSet);
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private AvatarRenderer<AbstractClientPlayer> playerRenderer;

    public EntityModelSet getModelSet() { return modelSet; }
    public EntityRendererProvider.Context context() { return context; }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer() {
        if (playerRenderer == null) {
            // One player renderer with a fixed false flag serves every player, whereas the game
            // keeps separate renderers for the wide and slim skin models.
            playerRenderer = new AvatarRenderer<>(context, false);
            for (var l : ON_CREATE) l.accept(null, playerRenderer);
        }
        return playerRenderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T, ?>) (Object) getPlayerRenderer();
        // Renderers are built lazily on first request, and a type with no registered provider gets
        // a NoopRenderer; the game builds all renderers together when resources reload.
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), t -> {
            EntityRendererProvider<?> p = EntityRenderers.PROVIDERS.get(t);
            EntityRenderer<?, ?> r = p != null ? p.create(context) : new NoopRenderer<>(context);
            for (var l : ON_CREATE) l.accept(t, r);
            return r;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityRenderState extractEntity(Entity entity, float partialTicks) {
        EntityRenderer r = getRenderer(entity);
        return (EntityRenderState) r.createRenderState(entity, partialTicks);
    }
}
