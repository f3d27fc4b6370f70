// Stand-in for Fabric API's ModelLayerRegistry: the mod's model layer definitions, baked by the host's model set.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> LAYERS = new LinkedHashMap<>();

    private ModelLayerRegistry() { }

    public static synchronized void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        if (LAYERS.putIfAbsent(location, provider) != null)
            throw new IllegalArgumentException("Model layer " + location + " is already registered");
    }

    /** Host side: every registered layer. */
    public static synchronized Map<ModelLayerLocation, TexturedLayerDefinitionProvider> getAll() { return new LinkedHashMap<>(LAYERS); }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createModelData();
    }
}
