// Stand-in for Minecraft's RenderPipelines: the named vanilla pipelines and snippets the mod builds on.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    private static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    private static final RenderPipeline.Snippet ENTITY_SNIPPET =
            RenderPipeline.builder(GLOBALS_SNIPPET).withVertexShader("core/entity").withFragmentShader("core/entity").buildSnippet();
    private static final RenderPipeline.Snippet PARTICLE_SNIPPET =
            RenderPipeline.builder(GLOBALS_SNIPPET).withVertexShader("core/particle").withFragmentShader("core/particle").buildSnippet();

    /**
     * The pipeline gets only a location, the snippet's shaders and, when translucent, a
     * translucent blend; the game's pipelines also set the vertex format, samplers and depth
     * state.
     */
    private static RenderPipeline named(RenderPipeline.Snippet s, String path, boolean translucent) {
        RenderPipeline.Builder b = RenderPipeline.builder(s).withLocation(Identifier.withDefaultNamespace("pipeline/" + path));
        if (translucent) b.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
        return b.build();
    }

    public static final RenderPipeline GUI_TEXTURED = named(GLOBALS_SNIPPET, "gui_textured", true);
    public static final RenderPipeline END_PORTAL = named(GLOBALS_SNIPPET, "end_portal", false);
    public static final RenderPipeline ENTITY_TRANSLUCENT = named(ENTITY_SNIPPET, "entity_translucent", true);
    public static final RenderPipeline ENTITY_TRANSLUCENT_CULL = named(ENTITY_SNIPPET, "entity_translucent_cull", true);
    public static final RenderPipeline ENTITY_CUTOUT = named(ENTITY_SNIPPET, "entity_cutout", false);
    public static final RenderPipeline EYES = named(ENTITY_SNIPPET, "eyes", true);
    public static final RenderPipeline ENERGY_SWIRL = named(ENTITY_SNIPPET, "energy_swirl", true);
    public static final RenderPipeline TRANSLUCENT_PARTICLE = named(PARTICLE_SNIPPET, "translucent_particle", true);
    public static final OitPipelineSet OIT_ENTITY = new OitPipelineSet(ENTITY_TRANSLUCENT);
    public static final OitPipelineSet OIT_ENTITY_CULL = new OitPipelineSet(ENTITY_TRANSLUCENT_CULL);
    public static final OitPipelineSet OIT_PARTICLE = new OitPipelineSet(TRANSLUCENT_PARTICLE);
}
