package org.braretec.goatanticheat.check.combat.autoanchor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks how tightly successive anchor interactions cycle: a cycle faster than
 * {@code minHumanInteractMs} is a fast-cycle event, and more than
 * {@code burstCycleLimit} cycles within {@code burstWindowMs} is a burst.
 */
public final class BurstCycleTracker {

    /** Result of evaluating one anchor.interact cycle. */
    public record Result(boolean fastCycle, int burstSize, boolean burstExceeded) {}

    private final Map<UUID, Long> lastAnchorInteract = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> cycleTimestamps = new ConcurrentHashMap<>();

    /**
     * Records one anchor interact and returns the cycle/burst classification.
     *
     * @param now                 current server time (ms)
     * @param minHumanInteractMs  a cycle faster than this is a fast-cycle event
     * @param burstWindowMs       how far back cycles count toward the burst
     * @param burstCycleLimit     the burst size above which burstExceeded is true
     */
    public Result evaluate(UUID id, long now, long minHumanInteractMs, long burstWindowMs, int burstCycleLimit) {
        // A stored 0 means there was no earlier interact, so the first interact is never a fast
        // cycle.
        long last = lastAnchorInteract.getOrDefault(id, 0L);
        lastAnchorInteract.put(id, now);
        boolean fastCycle = last != 0L && now - last < minHumanInteractMs;

        Deque<Long> cycles = cycleTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        cycles.addLast(now);
        while (!cycles.isEmpty() && now - cycles.peekFirst() > burstWindowMs) cycles.pollFirst();
        // The current interact is included in the count.
        boolean burstExceeded = cycles.size() > burstCycleLimit;

        return new Result(fastCycle, cycles.size(), burstExceeded);
    }

    public void clear(UUID id) {
        lastAnchorInteract.remove(id);
        cycleTimestamps.remove(id);
    }
}
