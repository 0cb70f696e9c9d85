package org.braretec.goatanticheat.check.combat.criticals;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lịch sử per-player cho Criticals: crit, spoof mismatch, độ rơi trước crit và số tick
 * từ lúc nhảy đến lúc đánh.
 */
public final class CriticalsState {

    /** Số mẫu tối đa giữ trong mỗi hàng đợi. */
    public static final int WINDOW_SIZE = 20;

    /** Độ rơi của các lần crit. */
    private final Map<UUID, Deque<Double>> critFallDistances = new ConcurrentHashMap<>();

    /** Lịch sử spoof mismatch. */
    private final Map<UUID, Deque<Boolean>> spoofHistory = new ConcurrentHashMap<>();

    /** Lịch sử đòn đánh có được tính là crit hay không. */
    private final Map<UUID, Deque<Boolean>> critHistory = new ConcurrentHashMap<>();

    /** Số tick ở trên không trước khi đánh. */
    private final Map<UUID, Deque<Long>> jumpToAttackTicks = new ConcurrentHashMap<>();

    public void recordMismatch(final UUID id, final boolean spoofMismatch) {
        final Deque<Boolean> mismatchHistory = spoofHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Each deque holds at most WINDOW_SIZE entries, and the oldest is dropped first.
        if (mismatchHistory.size() >= WINDOW_SIZE) {
            mismatchHistory.pollFirst();
        }
        mismatchHistory.addLast(spoofMismatch);
    }

    public Deque<Boolean> recordCrit(final UUID id, final boolean qualifiesAsCrit) {
        final Deque<Boolean> history = critHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        if (history.size() >= WINDOW_SIZE) {
            history.pollFirst();
        }
        history.addLast(qualifiesAsCrit);
        // This returns the stored deque itself, not a copy. Later records show up in it, and
        // changes made by the caller alter the state.
        return history;
    }

    public void recordFallBehindCrit(final UUID id, final double episodeFall) {
        final Deque<Double> falls = critFallDistances.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        if (falls.size() >= WINDOW_SIZE) {
            falls.pollFirst();
        }
        falls.addLast(episodeFall);
    }

    public void recordJumpToAttackTicks(final UUID id, final long airborneTicks) {
        final Deque<Long> timings = jumpToAttackTicks.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        if (timings.size() >= WINDOW_SIZE) {
            timings.pollFirst();
        }
        timings.addLast(airborneTicks);
    }

    // Các getter trả về null nếu chưa có dữ liệu cho người chơi.

    public Deque<Boolean> mismatches(final UUID id) {
        // This is null until the first record for that player, and again after clear.
        return spoofHistory.get(id);
    }

    public Deque<Double> fallsBehindCrit(final UUID id) {
        return critFallDistances.get(id);
    }

    public Deque<Long> jumpTimings(final UUID id) {
        return jumpToAttackTicks.get(id);
    }

    /**
     * All four histories are removed together, so a player restarts below MIN_SAMPLES on every
     * signal.
     */
    public void clear(final UUID id) {
        spoofHistory.remove(id);
        critFallDistances.remove(id);
        critHistory.remove(id);
        jumpToAttackTicks.remove(id);
    }
}
