/*
 * Keeps one process-wide registry holding the application and a map from Class to bound object.
 * The first install publishes its registry as the static instance through double-checked locking
 * on the class. Every later install keeps the existing instance and copies the new builder's
 * bindings into it; a later binding for the same Class replaces the earlier one, and the later
 * builder's application is discarded.
 */
package app.registry;

import android.app.Application;
import android.util.ArrayMap;

public class ServiceRegistry {

    /**
     * volatile so the unlocked first read in install sees a registry fully published by another
     * thread.
     */
    public static volatile ServiceRegistry instance;

    /**
     * Current application context;
     */
    public final Application application;
    /**
     * Keeps each Class and its binding;
     */
    public final ArrayMap<Class<?>, Object> bindings;

    /**
     * Installs the first registry; later calls merge their bindings into it;
     */
    public static void install(Builder builder) {
        ServiceRegistry currentRegistry;
        // The new registry is built before any locking and is kept only if no instance exists yet.
        ServiceRegistry newRegistry = new ServiceRegistry(builder);
        if ((currentRegistry = instance) == null) {
            synchronized (ServiceRegistry.class) {
                if ((currentRegistry = instance) == null) {
                    instance = newRegistry;
                    return;
                }
            }
        }
        // The merge holds the current registry's lock so concurrent installs do not interleave
        // puts into its ArrayMap, which has no locking of its own.
        if (newRegistry.bindings.size() > 0) {
            ArrayMap<Class<?>, Object> bindings = newRegistry.bindings;
            synchronized (currentRegistry) {
                for (int i = 0; i < bindings.size(); i++) {
                    currentRegistry.bindings.put(bindings.keyAt(i), bindings.valueAt(i));
                }
            }
        }
    }

    public ServiceRegistry(Builder builder) {
        this.application = Builder.getApplication(builder);
        // Shares the builder's map instead of copying it, so bindings added to the builder
        // afterwards appear in this registry too.
        this.bindings = Builder.getBindings(builder);
    }

    public static class Builder {

        /**
         * Current application context;
         */
        public final Application application;
        /**
         * Keeps each Class and its binding;
         */
        public final ArrayMap<Class<?>, Object> bindings = new ArrayMap<>();

        public Builder(Application application) {
            this.application = application;
        }

        public static Application getApplication(Builder builder) {
            return builder.application;
        }

        public static ArrayMap<Class<?>, Object> getBindings(Builder builder) {
            return builder.bindings;
        }
    }
}
