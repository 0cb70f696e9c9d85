/*
 * Keeps one dig-start streak per player, bound to one block. Each call either restarts the streak
 * or folds the new gap into running sums, and once enough starts exist it judges regularity by the
 * gaps' coefficient of variation.
 */
package org.braretec.goatanticheat.check.world.fastbreak;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks repeated dig starts on the same block at near-constant cadence.
 * A coefficient of variation of the gaps at or below the consistency
 * maximum marks the loop as ready.
 */
public final class RestartLoopTracker {
    private record LoopState(String world, int x, int y, int z, int count, long firstMs, long lastMs, double sumGap, double sumGap2) {}
    public record Readiness(boolean ready, int count, double meanGap, double cov) {}
    private static final Readiness NOT_READY = new Readiness(false, 0, 0D, 0D);

    private final Map<UUID, LoopState> loopStates = new ConcurrentHashMap<>();

    public Readiness advance(UUID id, String world, int x, int y, int z, long now,
                             long maxGapMs, long minGapMsForCycle, int minStarts, double maxCov) {
        LoopState st = loopStates.get(id);
        // Another world or block, or a pause longer than maxGapMs, starts a new streak with count
        // 1 and no gaps.
        if (st == null || !st.world().equals(world) || st.x() != x || st.y() != y || st.z() != z
                || (now - st.lastMs()) > maxGapMs) {
            loopStates.put(id, new LoopState(world, x, y, z, 1, now, now, 0, 0));
            return NOT_READY;
        }
        long gap = now - st.lastMs();
        // Starts closer than minGapMsForCycle are dropped without updating lastMs, so the next gap
        // is measured from the last accepted start.
        if (gap < minGapMsForCycle) return NOT_READY;
        LoopState ns = new LoopState(world, x, y, z, st.count() + 1, st.firstMs(), now,
                st.sumGap() + gap, st.sumGap2() + (double) gap * (double) gap);
        loopStates.put(id, ns);
        if (ns.count() < minStarts) return NOT_READY;
        int gaps = ns.count() - 1;
        double mean = ns.sumGap() / gaps;
        // Variance is mean of squares minus squared mean, clamped at zero against rounding; e.g.
        // gaps 100 and 120 give mean 110, variance 100, cov about 0.091.
        double var = Math.max(0, (ns.sumGap2() / gaps) - (mean * mean));
        double cov = mean > 0D ? Math.sqrt(var) / mean : 1D;
        if (cov > maxCov) return NOT_READY;
        return new Readiness(true, ns.count(), mean, cov);
    }

    public void clear(UUID id) { loopStates.remove(id); }
    public void remove(UUID id) { loopStates.remove(id); }
}
