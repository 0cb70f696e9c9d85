/*
 * Keeps three bounded per-player FIFO buffers keyed by UUID: recent rotation samples, recent
 * attack records and recent yaw errors. Each record method creates the player's deque on first
 * use, drops the oldest entry once the size cap is reached, then appends, so no buffer grows past
 * its constant. The getters return the live deque, or null before anything was recorded, and clear
 * drops all three buffers for one player.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable per-player rolling buffers.
 */
public final class KillAuraHistory {

    public static final int ROTATION_HISTORY_SIZE = 8;
    public static final int WINDOW_SIZE = 8;
    public static final int ACCURACY_WINDOW_SIZE = 25;

    private final Map<UUID, Deque<RotationSample>> rotationHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<AttackRecord>> attackHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Double>> recentErrorHistory = new ConcurrentHashMap<>();

    public void recordRotation(UUID id, RotationSample sample) {
        // Evicting before appending keeps the size at most 8: the ninth sample pushes out the
        // first one.
        Deque<RotationSample> history = rotationHistory.computeIfAbsent(id, k -> new ArrayDeque<>(ROTATION_HISTORY_SIZE));
        if (history.size() >= ROTATION_HISTORY_SIZE) {
            history.pollFirst();
        }
        history.addLast(sample);
    }

    /**
     * Returns the stored deque itself, so callers see later writes; this is null until a rotation
     * has been recorded for the id.
     */
    public Deque<RotationSample> rotations(UUID id) {
        return rotationHistory.get(id);
    }

    public void recordError(UUID id, double yawError) {
        // Holds the last 25 errors, which is more than the 12 that the G and L analyzers require
        // before they score.
        Deque<Double> errorHist = recentErrorHistory.computeIfAbsent(id, k -> new ArrayDeque<>(ACCURACY_WINDOW_SIZE));
        if (errorHist.size() >= ACCURACY_WINDOW_SIZE) {
            errorHist.pollFirst();
        }
        errorHist.addLast(yawError);
    }

    public Deque<Double> errors(UUID id) {
        return recentErrorHistory.get(id);
    }

    /** Returns the previous attack record (or {@code null}) and pushes {@code current}. */
    public AttackRecord recordAttackAndGetPrevious(UUID id, AttackRecord current) {
        Deque<AttackRecord> attacks = attackHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The peek happens before eviction, so the last attack is returned even when the buffer is
        // full; a player's first attack gets null.
        AttackRecord previous = attacks.peekLast();
        if (attacks.size() >= WINDOW_SIZE) {
            attacks.pollFirst();
        }
        attacks.addLast(current);
        return previous;
    }

    public void clear(UUID id) {
        rotationHistory.remove(id);
        attackHistory.remove(id);
        recentErrorHistory.remove(id);
    }
}
