/*
 * Two Distant Horizons event listeners cancel LOD rendering while the shared flag hide is set.
 * install binds one listener to the before-render event and a nested one to the
 * before-apply-shader event. Each listener reads the flag on every call and cancels the event when
 * it is true. The flag is volatile, so a write from another thread is seen by these callbacks.
 */
package dev.mian.ronova.client.fx;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

/**
 * Cancels Distant Horizons LOD rendering while {@link #hide} is set.
 */
final class DhLodHide extends DhApiBeforeRenderEvent {
    /** When set, DH's render and shader-apply passes are cancelled. */
    static volatile boolean hide;

    static void install() {
        DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhLodHide());
        // the shader-apply pass is cancelled separately
        DhApi.events.bind(DhApiBeforeApplyShaderRenderEvent.class, new Apply());
    }

    private static final class Apply extends DhApiBeforeApplyShaderRenderEvent {
        @Override
        public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
            if (hide) {
                event.cancelEvent();
            }
        }
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        if (hide) {
            event.cancelEvent();
        }
    }
}
