// Stand-in for Minecraft's RenderTypes: the vanilla entity render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private RenderTypes() {}

    private static RenderType make(String name, RenderPipeline p, Identifier tex) {
        return CACHE.computeIfAbsent(name + "/" + tex, k -> RenderType.of(name,
                RenderSetup.builder(p).withTexture("Sampler0", tex).useLightmap().useOverlay().createRenderSetup()));
    }

    public static RenderType entityCutout(Identifier t) { return make("entity_cutout", RenderPipelines.ENTITY_CUTOUT, t); }
    /**
     * Uses the entity cutout pipeline, not Minecraft's own armour cutout no-cull pipeline.
     */
    public static RenderType armorCutoutNoCull(Identifier t) { return make("armor_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT, t); }
    public static RenderType entityTranslucent(Identifier t) { return make("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, t); }
    public static RenderType entityTranslucentCull(Identifier t) { return make("entity_translucent_cull", RenderPipelines.ENTITY_TRANSLUCENT_CULL, t); }
    public static RenderType entityTranslucentEmissive(Identifier t) { return make("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT, t); }
    public static RenderType eyes(Identifier t) { return make("eyes", RenderPipelines.EYES, t); }
    /**
     * u and v only change the cache key here; Minecraft scrolls the texture by them.
     */
    public static RenderType energySwirl(Identifier t, float u, float v) { return make("energy_swirl_" + u + "_" + v, RenderPipelines.ENERGY_SWIRL, t); }
}
