package org.braretec.goatanticheat.alert;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate limit for staff alerts and webhooks: at most one alert per (player, check, type) within the
 * configured interval. Flags arrive from packet threads, so the claim is an atomic map update.
 */
public final class AlertDispatcher {

    private static final AlertDispatcher INSTANCE = new AlertDispatcher();

    /** player → ("check|type" → epoch ms of the last alert sent). */
    private final Map<UUID, Map<String, Long>> lastAlertMs = new ConcurrentHashMap<>();

    private AlertDispatcher() {
    }

    public static AlertDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * True (and stamps now) when no alert for this key was sent within {@code intervalMs}.
     * An interval of 0 or less never blocks. {@code type} may be null.
     */
    public boolean claim(UUID player, String checkName, String type, long intervalMs) {
        if (intervalMs <= 0) return true;
        long now = System.currentTimeMillis();
        String key = checkName + "|" + (type == null ? "" : type);
        boolean[] claimed = new boolean[1];
        // compute runs atomically per key, so two threads can't both claim the same window.
        lastAlertMs.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).compute(key, (k, last) -> {
            if (last != null && now - last < intervalMs) return last;
            claimed[0] = true;
            return now;
        });
        return claimed[0];
    }

    /** Drop every stamp of the player (on quit / clearAll). */
    public void clear(UUID player) {
        lastAlertMs.remove(player);
    }
}
