package dev.mian.ronova.platform;

import dev.mian.ronova.Ronova;

import java.util.ServiceLoader;

/**
 * Service registry. Implementations are discovered through ServiceLoader from
 * META-INF/services entries.
 */
public final class Services {

    /**
     * All three services are resolved together on first access to Services; if any implementation
     * is missing, the whole class fails to initialise.
     */
    public static final Platform PLATFORM = load(Platform.class);
    public static final ServerEvents SERVER = load(ServerEvents.class);
    public static final Network NETWORK = load(Network.class);

    private Services() {}

    // Nested holder so the client hooks are only loaded when this class is first accessed.
    public static final class Client {
        /**
         * Only touch this holder on the client; a server without a ClientHooks implementation
         * would throw here.
         */
        public static final ClientHooks HOOKS = Services.load(ClientHooks.class);

        private Client() {}
    }

    private static <T> T load(Class<T> service) {
        // findFirst keeps only the first provider found, so any further implementation on the
        // classpath is ignored.
        T impl = ServiceLoader.load(service)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no platform implementation for " + service.getName()));
        Ronova.LOGGER.debug("platform {} -> {}", service.getSimpleName(), impl.getClass().getName());
        return impl;
    }
}
