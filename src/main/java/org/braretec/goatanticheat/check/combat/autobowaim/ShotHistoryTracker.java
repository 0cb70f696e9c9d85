/*
 * Keeps the last twelve shots per player and rates how often long-range shots hit. record appends
 * a shot and returns the player's live deque, which evaluate then scans. A shot counts as
 * long-range when its release distance is at least 8.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShotHistoryTracker {

    private static final int WINDOW_SIZE = 12;

    private final Map<UUID, Deque<ShotRecord>> shotHistory = new ConcurrentHashMap<>();

    public Deque<ShotRecord> record(UUID id, ShotRecord shot) {
        Deque<ShotRecord> history = shotHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest shot is evicted first, so the history never holds more than twelve entries.
        if (history.size() >= WINDOW_SIZE) {
            history.pollFirst();
        }
        history.addLast(shot);
        return history;
    }

    public record HitRate(long longRangeShots, long longRangeHits, double hitRate) {}

    public static HitRate evaluate(Deque<ShotRecord> history) {
        long longRangeShots = history.stream().filter(s -> s.distanceAtRelease() >= 8.0d).count();
        long longRangeHits = history.stream()
                .filter(s -> s.distanceAtRelease() >= 8.0d && s.hitLivingTarget())
                .count();
        // With no long-range shots, the rate is 0 rather than a division by zero; for example, 4
        // hits out of 5 long-range shots gives 0.8.
        double hitRate = longRangeShots == 0 ? 0.0d : (double) longRangeHits / longRangeShots;
        return new HitRate(longRangeShots, longRangeHits, hitRate);
    }

    public void clear(UUID id) {
        shotHistory.remove(id);
    }
}
