package org.braretec.goatanticheat.check.world.autofish;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling fast-reaction window for the AutoFish check —
 * counts how many of the last N catches were under the reaction threshold.
 */
public final class FastReactionWindowTracker {

    /** {@code fastCount} of {@code size} recent catches under threshold. */
    public record Result(int fastCount, int size) {}

    private final Map<UUID, Deque<Boolean>> fastWindow = new ConcurrentHashMap<>();

    /**
     * Record a catch as fast-or-slow, bounded to {@code windowSize}.
     *
     * @param fast true if the reaction was under the check threshold
     */
    public Result recordReaction(UUID id, boolean fast, int windowSize) {
        Deque<Boolean> fw = fastWindow.computeIfAbsent(id, k -> new ArrayDeque<>());
        // The oldest entry is evicted before the add, so a full window stays at windowSize. Only
        // one entry is dropped per call.
        if (fw.size() >= windowSize) fw.pollFirst();
        fw.addLast(fast);
        int fastCount = 0;
        // The whole window is recounted on each call. For example, [true, false, true] gives
        // Result(2, 3).
        for (boolean b : fw) if (b) fastCount++;
        return new Result(fastCount, fw.size());
    }

    /** Clear the recent fast/slow tally. */
    public void clear(UUID id) {
        Deque<Boolean> fw = fastWindow.get(id);
        // The empty deque stays in the map. Only removeAll drops the entry.
        if (fw != null) fw.clear();
    }

    public void removeAll(UUID id) {
        fastWindow.remove(id);
    }
}
