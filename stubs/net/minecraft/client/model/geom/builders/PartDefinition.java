// Stand-in for Minecraft's PartDefinition: a part's cubes, pose and children, before baking.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) { this.cubes = new ArrayList<>(cubes); this.pose = pose; }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition p = new PartDefinition(cubes.cubes, pose);
        PartDefinition old = children.put(name, p);
        if (old != null) p.children.putAll(old.children);
        return p;
    }
    public PartDefinition getChild(String name) { return children.get(name); }
    public boolean hasChild(String name) { return children.containsKey(name); }

    /** Drops the cubes of this part and all its children (children stay). */
    public PartDefinition clearRecursively() {
        cubes.clear();
        children.values().forEach(PartDefinition::clearRecursively);
        return this;
    }

    /**
     * The texW and texH arguments are ignored because the cubes are already baked; Minecraft's
     * PartDefinition holds cube definitions and uses the texture size to work out each cube's UVs
     * when it bakes them.
     */
    public ModelPart bake(int texW, int texH) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((n, c) -> baked.put(n, c.bake(texW, texH)));
        ModelPart part = new ModelPart(List.copyOf(cubes), baked);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
