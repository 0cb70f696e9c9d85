/*
 * Lets staff watch a player so that messages about that player are forwarded to them. Each watcher
 * has one target. broadcast scans every entry and delivers the message to each online watcher of
 * the given target. clearForQuit removes a leaving player both as a watcher and as a target.
 */
package org.braretec.goatanticheat.debug;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

public final class WatchManager {

    private static final Map<UUID, UUID> watchers = new ConcurrentHashMap<>();

    private WatchManager() {}

    public static void watch(UUID watcherId, UUID targetId) {
        watchers.put(watcherId, targetId);
    }

    public static void unwatch(UUID watcherId) {
        watchers.remove(watcherId);
    }

    public static UUID getWatchTarget(UUID watcherId) {
        return watchers.get(watcherId);
    }

    public static boolean isWatched(UUID targetId) {
        // The isEmpty test is a cheap shortcut before containsValue, which scans every value.
        return !watchers.isEmpty() && watchers.containsValue(targetId);
    }

    public static void clearForQuit(UUID uuid) {
        watchers.remove(uuid);
        watchers.values().removeIf(target -> target.equals(uuid));
    }

    public static void broadcast(UUID targetPlayerId, String message) {
        if (watchers.isEmpty()) return;
        for (Map.Entry<UUID, UUID> e : watchers.entrySet()) {
            if (!e.getValue().equals(targetPlayerId)) continue;
            final Player watcher = Bukkit.getPlayer(e.getKey());
            if (watcher == null) continue;
            // Delivery runs as a zero-delay entity task on the watcher, one task per matching
            // watcher.
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), watcher,
                    () -> watcher.sendMessage(message), null, 0L);
        }
    }
}
