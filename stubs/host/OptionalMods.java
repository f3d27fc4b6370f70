// Stand-in glue for the start option -Dhost.optionalMods=true: the loader lists Entity Model Features and Distant Horizons
// as present mods, and their stand-ins hook into the stand-in game where those mods do.
package host;

import com.seibel.distanthorizons.core.render.renderer.LodRenderer;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import traben.entity_model_features.EMFAnimationApi;

final class OptionalMods {
    private static final boolean ON = Boolean.getBoolean("host.optionalMods");

    private OptionalMods() {}

    /** The ids that the loader lists as loaded besides the mod. */
    static List<String> ids() { return ON ? List.of("entity_model_features", "distanthorizons") : List.of(); }

    /** EMF runs its animation hooks on each player model posed; DH renders in each level frame. */
    static void hook() {
        if (!ON) return;
        LivingEntityRenderer.POSED.add((model, state) -> {
            var player = state instanceof AvatarRenderState a ? Minecraft.getInstance().level.getEntity(a.id) : null;
            if (player != null) EMFAnimationApi.animated(model.root(), player.getUUID(), false);
        });
        LevelRenderer.ON_RENDER.add(LodRenderer::render);
    }
}
