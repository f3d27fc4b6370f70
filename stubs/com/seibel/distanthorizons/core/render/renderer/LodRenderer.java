// Stand-in for Distant Horizons' render pass in each level frame: fires its before-render events, then draws the LODs
// beyond the game's render distance (unless a handler cancelled them) and its clouds; renders count what they draw.
package com.seibel.distanthorizons.core.render.renderer;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;

public final class LodRenderer {
    /** DH's own render distance, in chunks. */
    private static final int LOD_RADIUS = 64;
    private static CloudRenderHandler clouds;

    private LodRenderer() {}

    public static void render() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var lods = new DhApiCancelableEventParam<>(new DhApiRenderParam());
        for (Object h : DhApi.events.bound(DhApiBeforeRenderEvent.class)) ((DhApiBeforeRenderEvent) h).beforeRender(lods);
        if (!lods.isEventCancelled()) {
            // One quad per chunk column between the game's render distance and DH's.
            long near = 2L * mc.options.getEffectiveRenderDistance() + 1, far = 2L * LOD_RADIUS + 1;
            draw("DistantHorizons", (far * far - near * near) * 4);
            var apply = new DhApiCancelableEventParam<>(new DhApiRenderParam());
            for (Object h : DhApi.events.bound(DhApiBeforeApplyShaderRenderEvent.class)) ((DhApiBeforeApplyShaderRenderEvent) h).beforeRender(apply);
            // the shader pass draws one quad over the screen
            if (!apply.isEventCancelled()) draw("DistantHorizons", 4);
        }
        if (clouds == null) clouds = new CloudRenderHandler();
        clouds.preRender();
        draw("DistantHorizonsClouds", clouds.render());
    }

    private static void draw(String what, long vertices) { CustomFeatureRenderer.DRAWN.merge(what, vertices, Long::sum); }
}
