// Stand-in for the game's OitPipelineSet: the order-independent-transparency variant of a pipeline.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record OitPipelineSet(RenderPipeline base) {}
