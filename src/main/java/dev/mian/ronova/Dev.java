package dev.mian.ronova;

/**
 * Dev-only hooks that do nothing unless dev sources are present.
 */
public final class Dev {
    /**
     * True only when the client stage class is on the classpath, which marks a
     * build with dev sources compiled in.
     */
    public static final boolean BUILD =
            Dev.class.getResource("/dev/mian/ronova/client/stage/Stage.class") != null;

    private Dev() {
    }

    /**
     * Calls a dev-only class's {@code register()}. The class may not exist, so
     * the lookup is reflective.
     */
    public static void register(String className) {
        // With BUILD false this returns before any class lookup, so a build without dev sources
        // never tries to load the named class.
        if (!BUILD) {
            return;
        }
        try {
            // An exception thrown inside register() arrives wrapped in InvocationTargetException
            // and is logged below, not rethrown.
            Class.forName(className).getMethod("register").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A dev class that fails to register should be visible in the log.
            Ronova.LOGGER.warn("dev: {} not registered: {}", className, e.toString());
        }
    }
}
