// Stand-in for Entity Model Features' EMFAnimationApi: registered animation hooks (EMF is never loaded here).
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.List;
import traben.entity_model_features.models.animation.state.EMFState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;

public final class EMFAnimationApi {
    public static final List<EMFAnimationHook> HOOKS = new ArrayList<>();
    private EMFAnimationApi() {}

    public static void registerAnimationHook(EMFAnimationHook hook) { HOOKS.add(hook); }

    public interface EMFAnimationHook {
        void onAnimationEnd(AnimationContext ctx, boolean paused);

        record AnimationContext(EMFModelPartRoot animatingModelRoot, EMFState activeState) {}
    }
}
