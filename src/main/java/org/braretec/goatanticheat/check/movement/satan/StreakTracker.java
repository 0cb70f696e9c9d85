/*
 * Keeps a per-player running total of milliseconds in a qualifying state, in a concurrent map
 * keyed by UUID. recordQualifyingTick adds the gap since the previous tick, graceOrDiscard drops a
 * streak whose last suspicious tick is older than the grace period, and resetTo overwrites one.
 */
package org.braretec.goatanticheat.check.movement.satan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StreakTracker {

    public record Streak(long accumulatedMs, long lastTickMs, long lastSuspiciousAtMs) {}

    private final Map<UUID, Streak> streaks = new ConcurrentHashMap<>();

    public long recordQualifyingTick(UUID id, long now, long tickCapMs) {
        Streak prev = streaks.get(id);
        // The first tick adds 0, and later gaps are clamped to the range 0 to tickCapMs. For
        // example, a 400 ms gap with a 100 ms cap adds 100, and a clock that goes backwards adds
        // 0.
        long delta = prev == null ? 0L : Math.max(0L, Math.min(now - prev.lastTickMs(), tickCapMs));
        long accumulated = (prev == null ? 0L : prev.accumulatedMs()) + delta;
        streaks.put(id, new Streak(accumulated, now, now));
        return accumulated;
    }

    public void graceOrDiscard(UUID id, long now, long graceMs) {
        Streak streak = streaks.get(id);
        if (streak == null) return;
        if (now - streak.lastSuspiciousAtMs() > graceMs) streaks.remove(id);
    }

    public void resetTo(UUID id, long now, long accumulatedMs) {
        streaks.put(id, new Streak(accumulatedMs, now, now));
    }

    public void remove(UUID id) {
        streaks.remove(id);
    }
}
