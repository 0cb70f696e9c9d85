package org.braretec.goatanticheat.check.movement.fly;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player airborne streak, peak Y, and recent-peak buffer — the three pieces of
 * state behind the hover-plateau detector. A player is hovering when, past their
 * jump arc, their peak altitude stops advancing while they sit near it.
 */
public final class HoverStreakTracker {

    private final Map<UUID, Integer> airborneTicks = new ConcurrentHashMap<>();
    private final Map<UUID, Double> peakYThisStreak = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Double>> recentPeaksByPlayer = new ConcurrentHashMap<>();

    /** Reset on landing: the airborne streak is over. */
    public void resetStreak(UUID id) {
        // The recent-peak buffer is left in place; only clear drops it.
        airborneTicks.remove(id);
        peakYThisStreak.remove(id);
    }

    /**
     * Result of a streak advance: {@code hoverViolation} is the composite flag,
     * {@code ticks}/{@code peak} the live streak state, and
     * {@code peakStoppedAdvancing} the plateau sub-criterion.
     */
    public record Result(boolean hoverViolation, int ticks, double peak, boolean peakStoppedAdvancing) {}

    /**
     * Advance the airborne streak one tick and report the hover verdict. The buffer
     * window ({@code hoverPlateauCheckTicks}) and tolerances are passed in by the caller.
     *
     * <p>The sub-criterion fires only when the peak has advanced less than
     * {@code hoverToleranceBlocks} across the whole recent buffer; a violation also
     * needs the player within that tolerance of the peak right now.
     */
    public Result advanceAirborne(UUID id, double currentY, int jumpArcGraceTicks, int jbLevel,
                                  double hoverToleranceBlocks, int hoverPlateauCheckTicks) {
        // The first airborne tick yields 1.
        int ticks = airborneTicks.merge(id, 1, Integer::sum);
        double peak = peakYThisStreak.merge(id, currentY, Math::max);

        // The capacity hint comes from the window size given on the player's first call.
        Deque<Double> recentPeaks = recentPeaksByPlayer.computeIfAbsent(id, k -> new ArrayDeque<>(hoverPlateauCheckTicks));
        if (recentPeaks.size() >= hoverPlateauCheckTicks) {
            recentPeaks.pollFirst();
        }
        // The buffer holds the streak peak per tick, not the raw Y, so within one streak it can
        // only stay flat or rise.
        recentPeaks.addLast(peak);
        /* Judged only once the buffer is full: oldest buffered peak vs the current one. */
        boolean peakStoppedAdvancing = recentPeaks.size() >= hoverPlateauCheckTicks
                && (peak - recentPeaks.peekFirst()) < hoverToleranceBlocks;
        /* The jump-arc grace grows by 10 ticks per Jump Boost level. */
        boolean hoverViolation = ticks > jumpArcGraceTicks + 10 * jbLevel && peakStoppedAdvancing
                && (peak - currentY) < hoverToleranceBlocks;
        // Example: window 10 and tolerance 0.1, a peak flat at 70.4 for 10 ticks with Y at 70.35
        // flags once ticks pass the grace; grace 12 with Jump Boost 1 needs 23 ticks.
        return new Result(hoverViolation, ticks, peak, peakStoppedAdvancing);
    }

    public int airborneTicksOrZero(UUID id) {
        return airborneTicks.getOrDefault(id, 0);
    }

    public double peakOrDefault(UUID id, double def) {
        return peakYThisStreak.getOrDefault(id, def);
    }

    /** Drop a player's streak and buffer state. */
    public void clear(UUID id) {
        airborneTicks.remove(id);
        peakYThisStreak.remove(id);
        recentPeaksByPlayer.remove(id);
    }
}
