// Stand-in for Entity Model Features' EMFState: the entity an animation runs for.
package traben.entity_model_features.models.animation.state;

import java.util.UUID;

public class EMFState {
    public static boolean isInHand;
    private final UUID uuid;
    private final boolean firstPersonHand;
    public EMFState(UUID uuid, boolean firstPersonHand) { this.uuid = uuid; this.firstPersonHand = firstPersonHand; }
    public UUID uuid() { return uuid; }
    public boolean isFirstPersonHand() { return firstPersonHand; }
}
