// Stand-in for the Paper/Bukkit API (org.bukkit.event.HandlerList): per-event-class listener list ordered LOWEST..MONITOR.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
        ALL.add(this);
    }

    /**
     * Adds the listener even when it is already in that priority slot, unlike Bukkit, which throws
     * IllegalStateException for a duplicate registration.
     */
    public synchronized void register(RegisteredListener listener) {
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> l : slots.values()) l.removeIf(r -> r.getPlugin() == plugin);
        baked = null;
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] b = baked;
        if (b != null) return b;
        synchronized (this) {
            List<RegisteredListener> all = new ArrayList<>();
            for (EventPriority p : EventPriority.values()) all.addAll(slots.get(p));
            return baked = all.toArray(new RegisteredListener[0]);
        }
    }

    public static void unregisterAll() {
        for (HandlerList h : ALL) synchronized (h) { for (List<RegisteredListener> l : h.slots.values()) l.clear(); h.baked = null; }
    }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
