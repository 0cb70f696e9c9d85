package org.braretec.goatanticheat.check.movement.jesus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accumulates per-player on-surface walk time in milliseconds. Gaps between
 * ticks are clamped to a maximum provided by the caller.
 */
public final class StreakTracker {

    public record Streak(long accumulatedMs, long lastTickMs, long lastSuspiciousAtMs) {}

    private final Map<UUID, Streak> streaks = new ConcurrentHashMap<>();

    /**
     * Updates the streak for {@code id}. Returns the new accumulated totalMs.
     * The accumulation window grows by the gap between the last qualified
     * tick and this one, capped at {@code tickCapMs}.
     */
    public long recordQualifyingTick(UUID id, long now, long tickCapMs) {
        Streak prev = streaks.get(id);
        // The first tick adds 0, a backward clock adds 0, and long gaps are capped. For example, a
        // 400 ms gap with a cap of 250 adds 250.
        long delta = prev == null ? 0 : Math.max(0, Math.min(now - prev.lastTickMs(), tickCapMs));
        long accumulated = (prev == null ? 0 : prev.accumulatedMs()) + delta;
        // Each qualifying tick also refreshes lastSuspiciousAtMs, so the grace period counts from
        // the last qualifying tick.
        streaks.put(id, new Streak(accumulated, now, now));
        return accumulated;
    }

    /**
     * If the streak has had no suspicion sample within {@code graceMs},
     * drop it; otherwise leave it untouched.
     */
    public void graceOrDiscard(UUID id, long now, long graceMs) {
        Streak s = streaks.get(id);
        if (s == null) return;
        // The comparison is strict: a gap of exactly graceMs keeps the streak.
        if (now - s.lastSuspiciousAtMs() > graceMs) {
            streaks.remove(id);
        }
    }

    public void resetTo(UUID id, long now, long accumulatedMs) {
        streaks.put(id, new Streak(accumulatedMs, now, now));
    }

    public void remove(UUID id) {
        streaks.remove(id);
    }
}
