// Stand-in for Entity Model Features' EMFAnimationApi: registered animation hooks, run after EMF animates a player model.
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.model.geom.ModelPart;
import traben.entity_model_features.models.animation.state.EMFState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;

public final class EMFAnimationApi {
    public static final List<EMFAnimationHook> HOOKS = new ArrayList<>();
    private EMFAnimationApi() {}

    public static void registerAnimationHook(EMFAnimationHook hook) { HOOKS.add(hook); }

    /** EMF's end of animating a player model: each hook gets the model's parts under EMF's root and the entity's state. */
    public static void animated(ModelPart model, UUID entity, boolean firstPersonHand) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg"))
            if (model.hasChild(name)) parts.put(name, model.getChild(name));
        var ctx = new EMFAnimationHook.AnimationContext(new EMFModelPartRoot(parts), new EMFState(entity, firstPersonHand));
        for (EMFAnimationHook h : HOOKS) h.onAnimationEnd(ctx, false);
    }

    public interface EMFAnimationHook {
        void onAnimationEnd(AnimationContext ctx, boolean paused);

        record AnimationContext(EMFModelPartRoot animatingModelRoot, EMFState activeState) {}
    }
}
