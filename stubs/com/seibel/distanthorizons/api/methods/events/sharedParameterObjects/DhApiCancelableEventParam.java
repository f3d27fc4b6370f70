// Stand-in for Distant Horizons' cancelable event parameter.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> {
    public final T value;
    private boolean cancelled;
    public DhApiCancelableEventParam(T value) { this.value = value; }
    public void cancelEvent() { cancelled = true; }
    public boolean isEventCancelled() { return cancelled; }
}
