package org.braretec.goatanticheat.check.world.fastbreak;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks rapid back-to-back block breaks where the gap between consecutive
 * breaks falls inside the minimum-to-maximum break gap window and is flagged
 * after minimum gaps are observed.
 */
public final class ConsecutiveBreakTracker {
    public record Result(boolean ignored, boolean thresholdReached, long gap) {}

    private final Map<UUID, long[]> streamState = new ConcurrentHashMap<>();

    /**
     * @param gapMinMs   minimum break gap
     * @param gapMaxMs   maximum break gap
     * @param minGaps    number of in-window gaps needed to reach the threshold
     */
    public Result recordBreak(UUID id, long now, long gapMinMs, long gapMaxMs, int minGaps) {
        // st[0] is the last break time and st[1] is the count of in-window gaps. The first break
        // measures its gap from 0, so that gap is normally too large and resets the count.
        long[] st = streamState.computeIfAbsent(id, k -> new long[]{0L, 0L});
        long gap  = now - st[0];
        // The timestamp advances even for ignored gaps, so the next gap is measured from this
        // break.
        st[0] = now;
        if (gap >= gapMinMs && gap <= gapMaxMs) {
            st[1]++;
        } else if (gap < gapMinMs) {
            // Faster than gapMin → ignore gap.
            return new Result(true, false, gap);
        } else {
            // Gap is too large to be intended fast-break -> reset counter.
            st[1] = 0;
        }
        if (st[1] >= minGaps) {
            // Reaching the threshold resets the count, so another minGaps in-window gaps are
            // needed before it fires again.
            st[1] = 0;
            return new Result(false, true, gap);
        }
        return new Result(false, false, gap);
    }

    public void remove(UUID id) { streamState.remove(id); }
}
