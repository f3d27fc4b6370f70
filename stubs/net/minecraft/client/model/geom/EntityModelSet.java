// Stand-in for Minecraft's EntityModelSet: baked roots for registered layer definitions.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();
    public void register(ModelLayerLocation loc, LayerDefinition def) { layers.put(loc, def); }
}
