// Stand-in for Distant Horizons' DhApi: its event bus.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;

public final class DhApi {
    public static final IDhApiEventInjector events = new IDhApiEventInjector();
    private DhApi() {}
}
