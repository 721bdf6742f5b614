package se.pelrabex.extender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.store.MTStore;

/**
 * Holds the store and the services that the program's parts register for each other.
 */
public class ExtensionFramework {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static volatile MTStore store;

    /**
     * Starts the framework with the store; a second start replaces the store and the services.
     */
    public static void start(MTStore store) {
        services.clear();
        ExtensionFramework.store = store;
    }

    public static boolean isStarted() {
        return store != null;
    }

    public static MTStore getStore() {
        return store;
    }

    public static <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * The service registered for the type, or null.
     */
    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
