/*
 * Exposes three static pipeline snippets of the render pipelines class as static getters.
 */
package dev.mian.ronova.client.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the vanilla entity, globals and particle pipeline snippets.
 */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet ronova$entitySnippet() {
        // Mixin replaces this body when it applies the accessor; the throw is reached only if the
        // accessor was not applied.
        throw new AssertionError();
    }

    @Accessor("GLOBALS_SNIPPET")
    static RenderPipeline.Snippet ronova$globalsSnippet() {
        throw new AssertionError();
    }

    @Accessor("PARTICLE_SNIPPET")
    static RenderPipeline.Snippet ronova$particleSnippet() {
        throw new AssertionError();
    }
}
