package org.braretec.goatanticheat.check.movement.safewalk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: keeps a rolling window of the player's recent (x, z) samples and reports whether the
 * whole window collapsed into a tight stationary cluster.
 */
public final class PositionHistoryTracker {

    private static final int POSITION_HISTORY_SIZE = 8;
    private static final double STALL_THRESHOLD_BLOCKS = 0.08;

    private final Map<UUID, Deque<double[]>> positionHistory = new ConcurrentHashMap<>();

    public record Sample(int size, boolean stalled) {}

    /**
     * Pushes {@code (x, z)} onto the player's history window and reports whether the window is now full
     * AND collapsed into a tight stationary cluster (oldest ⇄ newest sample within the stall threshold).
     */
    public Sample recordAndEvaluate(final UUID id, final double x, final double z) {
        Deque<double[]> history = positionHistory.computeIfAbsent(id, k -> new ArrayDeque<>(POSITION_HISTORY_SIZE));
        // Evicting before appending keeps at most 8 samples.
        if (history.size() >= POSITION_HISTORY_SIZE) history.pollFirst();
        history.addLast(new double[]{x, z});
        // Stall is judged only once the window is full, so the first 7 samples never report
        // stalled.
        boolean stalled = history.size() >= POSITION_HISTORY_SIZE && isStalled(history);
        return new Sample(history.size(), stalled);
    }

    /**
     * Only the oldest and newest samples are compared, so leaving and returning within the window
     * also counts as stalled. (0, 0) to (0.05, 0.06) is about 0.078, within 0.08.
     */
    private static boolean isStalled(final Deque<double[]> history) {
        double[] oldest = history.peekFirst();
        double[] newest = history.peekLast();
        double dx = newest[0] - oldest[0];
        double dz = newest[1] - oldest[1];
        return Math.hypot(dx, dz) <= STALL_THRESHOLD_BLOCKS;
    }

    public void remove(final UUID id) {
        positionHistory.remove(id);
    }
}
