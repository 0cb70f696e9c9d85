// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.SimplePluginManager): plug-in registry and reflective @EventHandler dispatch.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimplePluginManager implements PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();

    public SimplePluginManager(Server server) { this.server = server; }

    /** Presents a loaded plug-in (the server calls this after constructing and initialising it). */
    public void addPlugin(Plugin plugin) {
        String key = plugin.getName().replace(' ', '_');
        if (lookupNames.containsKey(key)) throw new IllegalArgumentException("A plugin named " + key + " is already loaded");
        plugins.add(plugin);
        lookupNames.put(key, plugin);
    }

    public Plugin getPlugin(String name) { return lookupNames.get(name.replace(' ', '_')); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public void enablePlugin(Plugin plugin) {
        // Bukkit also registers the plug-in's commands and fires a PluginEnableEvent when
        // enabling, but this stub only switches the plug-in on.
        if (plugin.isEnabled()) return;
        try {
            if (plugin instanceof JavaPlugin jp) jp.setEnabled(true);
            else plugin.onEnable();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + fullName(plugin) + " (Is it up to date?)", ex);
        }
    }

    public void disablePlugin(Plugin plugin) {
        // Bukkit also fires a PluginDisableEvent while disabling, but this stub fires no event.
        if (!plugin.isEnabled()) return;
        try {
            if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
            else plugin.onDisable();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + fullName(plugin), ex);
        }
        try { server.getScheduler().cancelTasks(plugin); } catch (Throwable ignored) { }
        try { server.getGlobalRegionScheduler().cancelTasks(plugin); } catch (Throwable ignored) { }
        try { server.getMessenger().unregisterIncomingPluginChannel(plugin); } catch (Throwable ignored) { }
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /** Forgets every plug-in and handler (used when a server stops). */
    public void clearPlugins() {
        disablePlugins();
        HandlerList.unregisterAll();
        plugins.clear();
        lookupNames.clear();
    }

    /**
     * Bukkit throws IllegalStateException when an asynchronous event is called on the main thread,
     * or a synchronous one from another thread. This stub makes no thread check and dispatches on
     * whatever thread calls it.
     */
    public void callEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + fullName(registration.getPlugin()), cause);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, but this stub throws a plain
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(fullName(plugin) + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registerEvent(eventClass, listener, eh.priority(), executor, plugin, eh.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        getEventListeners(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList getEventListeners(Class<? extends Event> type) {
        try {
            Method method = getRegistrationClass(type).getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Error while registering listener for event type " + type, e);
        }
    }

    /** The class that declares the static getHandlerList(), walking up from the handler's event type. */
    private static Class<? extends Event> getRegistrationClass(Class<? extends Event> clazz) {
        for (Class<?> c = clazz; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("getHandlerList");
                return c.asSubclass(Event.class);
            } catch (NoSuchMethodException ignored) {
                // try the parent
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + clazz.getName() + ". Static getHandlerList method required!");
    }

    private static String fullName(Plugin plugin) {
        PluginDescriptionFile d = plugin.getDescription();
        return d != null ? d.getFullName() : plugin.getName();
    }
}
