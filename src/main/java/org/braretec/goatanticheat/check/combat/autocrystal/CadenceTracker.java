/*
 * Detects a steady rhythm of events per player. Timestamps fill a window of fixed length, and once
 * it is full the gaps between them are compared against their median. record returns that median
 * when enough gaps lie within tolerance of it and then restarts the window; otherwise it returns
 * -1. Each player's deque is locked for the whole computation.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CadenceTracker {

    private final int window;
    private final int minMatching;
    private final long minGapMs;
    private final long maxGapMs;
    private final long toleranceMs;

    private final Map<UUID, Deque<Long>> times = new ConcurrentHashMap<>();

    public CadenceTracker(int window, int minMatching, long minGapMs, long maxGapMs, long toleranceMs) {
        // At least four timestamps are kept, so there are always at least three gaps to take a
        // median from.
        this.window = Math.max(4, window);
        this.minMatching = minMatching;
        this.minGapMs = minGapMs;
        this.maxGapMs = maxGapMs;
        this.toleranceMs = toleranceMs;
    }

    // Returns the median gap once enough recent gaps sit within tolerance of it, otherwise -1.
    public long record(UUID id, long nowMs) {
        Deque<Long> d = times.computeIfAbsent(id, k -> new ArrayDeque<>());
        synchronized (d) {
            Long last = d.peekLast();
            if (last != null) {
                long gap = nowMs - last;
                // An event arriving faster than the minimum gap is ignored entirely and is not
                // stored.
                if (gap < minGapMs) {
                    return -1L;
                }
                // A gap longer than the maximum breaks the rhythm, so the window restarts with
                // this event alone.
                if (gap > maxGapMs) {
                    d.clear();
                }
            }
            d.addLast(nowMs);
            while (d.size() > window) {
                d.pollFirst();
            }
            if (d.size() < window) {
                return -1L;
            }

            long[] gaps = new long[window - 1];
            int i = 0;
            Long prev = null;
            for (long t : d) {
                if (prev != null) {
                    gaps[i++] = t - prev;
                }
                prev = t;
            }
            long[] sorted = gaps.clone();
            Arrays.sort(sorted);
            // With an even number of gaps, this takes the upper middle; for window 5 and gaps 100,
            // 102, 98, 300, the sorted values give 102. With a tolerance of 5, the three gaps 100,
            // 102 and 98 then match.
            long median = sorted[sorted.length / 2];
            if (median < minGapMs || median > maxGapMs) {
                return -1L;
            }
            int matching = 0;
            for (long g : gaps) {
                if (Math.abs(g - median) <= toleranceMs) matching++;
            }
            if (matching >= minMatching) {
                // After a detection the window is emptied, so the next detection needs a full
                // window of fresh events.
                d.clear();
                return median;
            }
            return -1L;
        }
    }

    public void clear(UUID id) {
        times.remove(id);
    }
}
