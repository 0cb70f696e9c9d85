package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player ring of recent rotation samples, used to compute the pre-place
 * rotation delta.
 *
 * Holds the last {@value #ROTATION_RING_SIZE} samples; old entries roll off.
 */
public final class RotationPacketRing {

    /** A single recorded look-direction sample, paired with its arrival timestamp. */
    public record Sample(long timestamp, float yaw, float pitch) {}

    private static final int ROTATION_RING_SIZE = 40;

    private final Map<UUID, Deque<Sample>> ring = new ConcurrentHashMap<>();

    /** Append a sample. If the ring is full, drop the oldest first. */
    public void record(UUID id, long timestamp, float yaw, float pitch) {
        // ArrayDeque is not thread-safe: record and findBefore for one player must not overlap.
        Deque<Sample> r = ring.computeIfAbsent(id, k -> new ArrayDeque<>(ROTATION_RING_SIZE));
        if (r.size() >= ROTATION_RING_SIZE) r.pollFirst();
        r.addLast(new Sample(timestamp, yaw, pitch));
    }

    /**
     * Returns the most recent sample before {@code cutoffTimestamp}.
     * If no sample is old enough, returns the oldest one in the ring.
     * Returns {@code null} only when the ring is empty for this player.
     */
    public Sample findBefore(UUID playerId, long cutoffTimestamp) {
        Deque<Sample> r = ring.get(playerId);
        if (r == null || r.isEmpty()) return null;
        Sample oldestInWindow = null;
        // Relies on samples being in arrival order. With samples at 10, 20 and 30, cutoff 25 gives
        // 20, cutoff 5 gives 10 and cutoff 40 gives 30.
        for (Sample sample : r) {
            if (sample.timestamp() >= cutoffTimestamp) {
                return oldestInWindow != null ? oldestInWindow : sample;
            }
            oldestInWindow = sample;
        }
        return oldestInWindow;
    }

    /** Drop the ring for {@code playerId}. */
    public void clear(UUID playerId) {
        ring.remove(playerId);
    }
}
