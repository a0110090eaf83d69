// Stand-in for the Paper API: the loaded plugins and event dispatch to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, long order) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

    /** Host: adds a loaded (not yet enabled) plugin. */
    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public synchronized Plugin getPlugin(String name) {
        Plugin plugin = plugins.get(name);
        if (plugin != null) return plugin;
        for (Plugin candidate : plugins.values()) if (candidate.getName().equalsIgnoreCase(name)) return candidate;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // This throws IllegalStateException here. Bukkit throws IllegalPluginAccessException when
        // a disabled plugin registers a listener.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods())
                if (method.isAnnotationPresent(EventHandler.class) && !method.isBridge() && !method.isSynthetic() && seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) methods.add(method);
        for (Method method : methods) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            synchronized (this) {
                handlers.add(new Handler(plugin, listener, method, parameters[0], annotation.priority(), annotation.ignoreCancelled(), registrations++));
            }
        }
    }

    public void callEvent(Event event) {
        // There is no thread check here. Bukkit throws IllegalStateException when a synchronous
        // event is fired off the main thread or an asynchronous one is fired on it.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.type().isInstance(event)) matching.add(handler);
        matching.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
