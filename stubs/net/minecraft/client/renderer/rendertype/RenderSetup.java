// Stand-in for Minecraft's RenderSetup: pipeline, textures and flags of a render type.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    final RenderPipeline pipeline;
    private final OitPipelineSet oitPipelineSet;
    final Map<String, Identifier> textures;
    final boolean lightmap, overlay, sortOnUpload, crumbling, outline;

    private RenderSetup(Builder b) {
        pipeline = b.pipeline; oitPipelineSet = b.oit; textures = b.textures; lightmap = b.lightmap; overlay = b.overlay;
        sortOnUpload = b.sort; crumbling = b.crumbling; outline = b.outline;
    }

    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, Identifier> textures() { return textures; }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private OitPipelineSet oit;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean lightmap, overlay, sort, crumbling, outline;
        Builder(RenderPipeline p) { pipeline = p; }
        public Builder setOitPipelines(OitPipelineSet s) { oit = s; return this; }
        public Builder withTexture(String sampler, Identifier tex) { textures.put(sampler, tex); return this; }
        public Builder useLightmap() { lightmap = true; return this; }
        public Builder useOverlay() { overlay = true; return this; }
        public Builder sortOnUpload() { sort = true; return this; }
        public Builder affectsCrumbling() { crumbling = true; return this; }
        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
