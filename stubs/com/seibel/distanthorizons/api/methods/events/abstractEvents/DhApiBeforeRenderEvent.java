// Stand-in for Distant Horizons' before-render event handler.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeRenderEvent {
    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event);
}
