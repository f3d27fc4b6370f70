package dev.mian.ronova.client;

/**
 * Переключатель производительности для сравнения "до" и "после".
 */

public final class PerfMode {
    /**
     * Volatile, so a change on one thread is seen by readers on another. True means the new mode.
     */
    public static volatile boolean opt = true;

    private PerfMode() {
    }
}
