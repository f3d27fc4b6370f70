// Stand-in for Fabric API's EntityRendererRegistry: the mod's entity renderer providers, read by the host's render dispatcher.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRendererRegistry() { }

    public static synchronized <E extends Entity> void register(EntityType<? extends E> entityType,
                                                                EntityRendererProvider<E> provider) {
        PROVIDERS.put(entityType, provider);
    }

    /** Host side: every registered provider by entity type. */
    public static synchronized Map<EntityType<?>, EntityRendererProvider<?>> getAll() { return new LinkedHashMap<>(PROVIDERS); }
}
