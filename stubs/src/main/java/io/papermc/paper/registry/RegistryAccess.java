// Stand-in for the Paper API: gives the registry for a registry key.
package io.papermc.paper.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Registry;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<RegistryKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    private RegistryAccess() {}

    public static RegistryAccess registryAccess() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        // Made on the first request for a key, where Paper returns the server's own registry.
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>(key.type()));
    }
}
