package dev.mian.ronova.client.fx;

/** Shared effect clock: seconds since the client fx were first used, one origin for every effect. */
public final class FxClock {
    private static final long T0 = System.nanoTime();

    private FxClock() {}

    /** Seconds now; monotonic and the same for every effect in a frame. */
    public static float sec() { return sec(System.nanoTime()); }

    /** The clock at the given {@link System#nanoTime()} value. */
    public static float sec(long nanoTime) { return (nanoTime - T0) / 1e9f; }
}
