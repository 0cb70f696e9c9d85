/*
 * Keeps, for each player id, a sliding window of the last six aim-lock outcomes and, after each
 * new outcome, reports how many are in the window and how many of them were matches. Each player's
 * deque is its own lock, so record and clearWindow calls for the same id cannot interleave.
 * clearWindow empties the window but keeps its entry, while remove drops the entry entirely.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AimLockSampleTracker {

    private static final int WINDOW = 6;

    private final Map<UUID, Deque<Boolean>> aimLockSamples = new ConcurrentHashMap<>();

    public record Result(int total, int matches) {}

    public Result record(UUID id, boolean match) {
        Deque<Boolean> samples = aimLockSamples.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW));
        synchronized (samples) {
            // The oldest outcome is dropped before the new one is added, so after a seventh call
            // total stays at 6 and only the newest six outcomes are counted.
            if (samples.size() >= WINDOW) {
                samples.pollFirst();
            }
            samples.addLast(match);
            int total = samples.size();
            int matches = (int) samples.stream().filter(Boolean::booleanValue).count();
            return new Result(total, matches);
        }
    }

    public void clearWindow(UUID id) {
        Deque<Boolean> samples = aimLockSamples.get(id);
        if (samples == null) return;
        synchronized (samples) {
            samples.clear();
        }
    }

    public void remove(UUID id) {
        aimLockSamples.remove(id);
    }
}
