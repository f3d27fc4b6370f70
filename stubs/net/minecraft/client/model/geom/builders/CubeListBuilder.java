// Stand-in for Minecraft's CubeListBuilder: collects boxes for a part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean m) { mirror = m; return this; }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation g) {
        // Texture offset and mirror never reach the cube here; Minecraft's builder uses them for
        // the box's texture.
        cubes.add(new ModelPart.Cube(x - g.grow, y - g.grow, z - g.grow, x + w + g.grow, y + h + g.grow, z + d + g.grow));
        return this;
    }
}
