// Stand-in for Minecraft's Util: clock and background executor.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker"); t.setDaemon(true); return t;
    });
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService ioPool() { return IO; }
}
